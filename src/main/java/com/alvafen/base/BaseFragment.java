/*
 * Base fragment that takes the host activity as its context and builds an inflater in onCreate. It
 * keeps an optional list of edit views and offers empty hooks that subclasses override: click,
 * refresh, result check and input-method handling. Its task helpers treat a null or idle
 * ApiAsyncTask as free to start, and cancel only tasks that are not idle, one at a time or across
 * a map's values or a list.
 */
package com.alvafen.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment基类
 */
public class BaseFragment extends Fragment implements
        View.OnClickListener {
	protected LayoutInflater inflater;
	public Context context;
	protected List<View> editList;

	/**
	 * 创建fragment
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// context and inflater stay null until onCreate runs, so helpers that use them must not be
		// called earlier.
		context = getActivity();
		// getLayoutInflater() is the support Fragment's own (final) method; the field holds the same.
		inflater = LayoutInflater.from(context);
	}

	/**
	 * 退出界面
	 */
	public void exit() {
		getActivity().finish();
	}

	/**
	 * 点击
	 */
	@Override
	public void onClick(View v) {
	}

	/**
	 * 通过id获取
	 */
	public View findViewById(int resId) {
		// getView() is null before onCreateView returns or after the view is destroyed, so calling
		// this then throws NullPointerException.
		return getView().findViewById(resId);
	}

	/**
	 * 刷新
	 */
	public void refresh(int type) {
	}

	/**
	 * 添加
	 */
	public void addEditListItem(EditText et) {
		// The list is created on the first add, so getEditList returns null until an EditText has
		// been added.
		if (editList == null)
			editList = new ArrayList<>();
		editList.add(et);
	}

	/**
	 * 删除
	 */
	public boolean removeEditListItem(EditText et) {
		if (editList != null)
			return editList.remove(et);
		return false;
	}

	/**
	 * 获取所有edittext对象
	 */
	public List<View> getEditList() {
		return editList;
	}

	/**
	 * 判断当前结果
	 */
	public boolean isOK() {
		return true;
	}

	public boolean deactivationInputMethod(MotionEvent ev) {
		return false;
	}

	/**
	 * 是否可以允许启动异步线程.
	 */
	public boolean canStartTask(ApiAsyncTask senderTask) {
		// A null task was never started, so a new one may start; a task that is not idle blocks
		// it.
		if (senderTask == null || senderTask.isIdle()) {
			return true;
		}

		return false;
	}

	/**
	 * 删除任务
	 */
	public void removeTask(ApiAsyncTask senderTask) {
		if (senderTask != null && !senderTask.isIdle()) {
			senderTask.cancel();
		}
	}

	/**
	 * 取消任务。
	 */
	public void removeTask(HashMap<?, ApiAsyncTask> taskContainer) {
		if (!CommonUtils.isNull(taskContainer)) {
			for (Map.Entry<?, ApiAsyncTask> item : taskContainer.entrySet()) {
				ApiAsyncTask task = item.getValue();
				removeTask(task);
			}
		}
	}

	/**
	 * 取消任务。
	 */
	public void removeTask(List<ApiAsyncTask> tasks) {
		// Each element goes through the single-task overload, so null or idle entries are skipped.
		if (!CommonUtils.isEmptyList(tasks)) {
			int length = tasks.size();
			for (int i = 0; i < length; i++) {
				removeTask(tasks.get(i));
			}
		}
	}

}
