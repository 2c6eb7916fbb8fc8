/*
 * Base fragment that keeps page data in a DataHolder, the host activity as context, a layout
 * inflater and an optional list of EditTexts, with helpers for toasts, dimensions, starting
 * activities and guarding SafeTasks. context and inflater are set in onCreate, so helpers that use
 * them need the fragment created first. onClick, refresh and the boolean hooks are defaults meant
 * for overriding.
 */
package com.cyrotor.cces.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class BaseFragment extends Fragment implements View.OnClickListener{

	public Context context;
	protected List<EditText> editList;
	protected LayoutInflater inflater;
	protected DataHolder bundle;

	public BaseFragment(){
		super();
		// The no-argument path starts with an empty holder, so getMyData is non-null unless null
		// was passed in.
		bundle = new DataHolder();
	}

	public BaseFragment(DataHolder bundle){
		super();
		this.bundle = bundle;
	}

	public void addEditListItem(EditText editText){
		// Created on first add, so getEditList returns null until then.
		if(editList == null)
			editList = new ArrayList<EditText>();
		editList.add(editText);
	}

	public boolean canStartTask(SafeTask task) {
		// A null task counts as startable; removeTask cancels only tasks this reports as not
		// executable.
		if(task == null || task.canExecute()){
			return true;
		}
		return false;
	}
	
	public boolean deactivationInputMethod(MotionEvent event) {
		return false;
	}

	public void exit(){
		getActivity().finish();
	}

	public View findViewById(int id) {
		 // getView() is null before onCreateView returns and after the view is destroyed.
		 return getView().findViewById(id);
	}

	public int getDimension(int resId){
		// Adding 0.5 before the cast rounds to nearest: 12.6 becomes 13 and 12.4 becomes 12.
		return (int) (getResources().getDimension(resId) + 0.5f);
	}

	public List<EditText> getEditList(){
		return editList;
	}

	public DataHolder getMyData(){
		return bundle;
	}

	public boolean isOK(){
		return true;
	}

	@Override
	public void onClick(View v){

	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		context = getActivity();
		// getLayoutInflater() is the support Fragment's own (final) method; the field holds the same.
		inflater = LayoutInflater.from(context);
	}

	public void refresh(int types){

	}

	public boolean removeEditListItem(EditText editText){
		return editList != null ? editList.remove(editText) : false;
	}

	public void removeTask(SafeTask task) {
		if(task != null && !task.canExecute()){
			task.cancel();
		}
	}

	public void setMyData(DataHolder bundle){
		this.bundle = bundle;
	}

	public void showToast(int resId){
		DialogUtils.showToast(context, getString(resId));
	}

	public void showToast(String text){
		DialogUtils.showToast(context, text);
	}

	public static boolean isEmpty(String value){
		return value == null || value.length() == 0;
	}

	public void toAct(Class<?> to, Bundle extras){
		Intent intent = new Intent(context, to);
		if(extras != null)
			intent.putExtras(extras);
		context.startActivity(intent);
	}


}
