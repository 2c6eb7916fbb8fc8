/*
 * Specializes BaseTask for XmlBuilder requests that yield a Result. Missing network is turned into
 * a Result.networkError() delivered through onPostExecute, so callers handle both outcomes in one
 * callback.
 */
package com.cyrotor.cces.async;

import android.content.Context;

import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.util.DialogUtils;

public abstract class SafeTask extends BaseTask<XmlBuilder, Integer, Result> {

	public SafeTask(Context context) {
		super(context);
	}

	public static void stopTask(SafeTask task) {
		// Cancels only while a task is running; null or an idle task is ignored.
		if (task != null && !task.canExecute()) {
			task.cancel();
		}
	}

	@Override
	public void onNetworkCannotAccess() {
		onPostExecute(Result.networkError());
	}

	@Override
	public void onProgressUpdate(Integer... progress) {
	}

	public void showToast(String text) {
		DialogUtils.showToast(context, text);
	}
}
