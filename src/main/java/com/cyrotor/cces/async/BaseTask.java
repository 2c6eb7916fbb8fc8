/*
 * Wraps an Android AsyncTask so a subclass supplies only the background work and the result
 * handling, while this class checks connectivity, shows an optional progress dialog and tracks the
 * running task. execute creates a fresh inner task, shows the dialog and runs it on the thread
 * pool. The inner task calls both doInBackground overloads on a worker thread, then
 * onPostExecuteBeforeCloseProgressDialog, closes the dialog, clears the task field and calls
 * onPostExecute on the UI thread. Cancelling the dialog or calling cancel stops the task and
 * clears the field, so canExecute returns true again. setProgressDialog must be called before
 * execute for a dialog to appear.
 */
package com.cyrotor.cces.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.cyrotor.cces.util.NetUtils;

public abstract class BaseTask<Params, Progress, Result> {

	protected Context context;
	private ProgressDialog progressDialog;

	/**
	 * The inner task currently running, or null when idle, which is what canExecute reports;
	 * cancel, dialog cancellation and onPostExecute all reset it.
	 */
	private BackgroundTask task;

	public BaseTask(Context context) {
		this.context = context;
		this.progressDialog = null;
	}

	public boolean canExecute() {
		return task == null;
	}

	private void createTask() {
		task = new BackgroundTask();
	}

	private void executeTask(Params... params) {
		if (task == null)
			createTask();

		// Uses the shared thread pool instead of the default serial executor, so separate tasks
		// can run at the same time.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	public void cancel() {
		closeProgressDialog();
		instantOffTask();
	}

	/**
	 * Optional no-argument hook, run on the worker thread just before the abstract
	 * doInBackground(params).
	 */
	public void doInBackground() {
	}

	public abstract Result doInBackground(Params... params);

	@SuppressWarnings("unchecked")
	public void execute(Params... params) {
		// Without a connection neither the dialog nor the task is started; only
		// onNetworkCannotAccess runs.
		if (NetUtils.isNetworkConnected(context)) {
			createTask();
			showProgressDialog();
			executeTask(params);
		} else {
			onNetworkCannotAccess();
		}
	}

	public void onNetworkCannotAccess() {
	}

	public abstract void onPostExecute(Result result);

	public void onPostExecuteBeforeCloseProgressDialog(Result result) {
	}

	public void onProgressDialogDismiss() {
	}

	public abstract void onProgressUpdate(Progress... progress);

	public void setProgressDialog(String message) {
		setProgressDialog(null, message, true);
	}

	public void setProgressDialog(String message, boolean cancelable) {
		setProgressDialog(null, message, cancelable);
	}

	public void setProgressDialog(String title, String message, boolean cancelable) {
		closeProgressDialog();
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(cancelable);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Clears the field only if it still points at this dialog, so an older dialog
				// dismissed after being replaced does not drop the new one.
				if (progressDialog == dialog)
					progressDialog = null;
			}
		});
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// A cancel by the back key or an outside touch also cancels the running task and
				// then fires the dismiss hook.
				progressDialog = null;
				instantOffTask();
				onProgressDialogDismiss();
			}
		});
	}

	private void instantOffTask() {
		// cancel(true) interrupts the worker thread; the field is cleared either way so a later
		// execute can start a new task.
		if (task != null && !task.isCancelled()) {
			task.cancel(true);
		}
		task = null;
	}

	protected void closeProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	protected void showProgressDialog() {
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	public void toPublishProgress(Progress... progress) {
		// Reads the field once so the null check and the publish call use the same reference even
		// if the field is reset in between.
		BackgroundTask current = task;
		if (current != null)
			current.publish(progress);
	}

	/** Forwards the AsyncTask callbacks to the enclosing task. */
	private class BackgroundTask extends AsyncTask<Params, Progress, Result> {

		public void publish(Progress... progress) {
			publishProgress(progress);
		}

		@Override
		protected Result doInBackground(Params... params) {
			BaseTask.this.doInBackground();
			return BaseTask.this.doInBackground(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			onPostExecuteBeforeCloseProgressDialog(result);
			// The identity check stops a task that a newer execute has replaced from closing the
			// newer run's dialog or clearing its field; onPostExecute is still delivered for it.
			if (BaseTask.this.task == this) {
				BaseTask.this.closeProgressDialog();
				BaseTask.this.task = null;
			}
			BaseTask.this.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Progress... progress) {
			BaseTask.this.onProgressUpdate(progress);
		}
	}

}
