/*
 * Wraps an AsyncTask so subclasses supply runInBackground, onResult and onProgressUpdate, while
 * the base class manages an optional ProgressDialog and the current task. execute checks the
 * network, creates a fresh InnerTask, shows any dialog built earlier by showDialog, then runs the
 * task on the thread pool. InnerTask forwards its callbacks back to the outer object. The task and
 * progressDialog fields are shared state: a finished, cancelled or replaced task clears task, and
 * isIdle reports whether one is current. showDialog only builds the dialog, so it must be called
 * before execute for a dialog to appear.
 */
package com.alvafen.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.alvafen.util.NetworkUtil;

/**
 * 异步任务基类，用于实现异步任务的执行，显示进度条等。
 */
public abstract class BaseAsyncTask<Params, Progress, Result> {

    /**
     * Each execute builds a new InnerTask because an AsyncTask instance can run only once.
     */
    private class InnerTask extends AsyncTask<Params, Progress, Result> {

        @Override
        protected Result doInBackground(Params... params) {
            // Runs on the worker thread, right before runInBackground and within the same call.
            BaseAsyncTask.this.onPreExecute();
            return runInBackground(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            onFinished(result);
            // Only the current task dismisses the dialog and clears the field. If execute started
            // a newer task meanwhile, this older result still reaches onFinished and onResult but
            // leaves the newer task's dialog and state alone.
            if (task == this) {
                dismissDialog();
                task = null;
            }
            onResult(result);
        }

        @Override
        protected void onProgressUpdate(Progress... values) {
            BaseAsyncTask.this.onProgressUpdate(values);
        }
    }

    //ProgressDialog实例
    private ProgressDialog progressDialog;
    //要执行的任务
    private InnerTask task;
    protected Context context;

    public BaseAsyncTask(Context context) {
        this.context = context;
    }

    @SuppressWarnings("unchecked")
    private void executeTask(Params... params) {
        // execute always creates the task first, so this only matters when no task exists yet.
        if (task == null) {
            createTask();
        }
        // THREAD_POOL_EXECUTOR lets several tasks run in parallel instead of queuing on the serial
        // default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * 创建任务
     */
    private void createTask() {
        task = new InnerTask();
    }

    @SuppressWarnings("unchecked")
    public abstract Result runInBackground(Params... params);

    /**
     * 隐藏对话框
     */
    protected void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // The field stays set when the dialog exists but is not showing, so showProgressDialog
            // can still show it later.
            progressDialog = null;
        }
    }

    /**
     * 当异步任务执行完毕后会回调这个方法
     *
     * @param data 执行的结果
     */
    public abstract void onResult(Result data);

    public void showDialog(String message) {
        showDialog(null, message, true);
    }

    /**
     * 显示对话框
     *
     * @param message 消息内容
     */
    public void showDialog(String title, String message, boolean cancelable) {
        // Dismissing first keeps an older dialog from being left on screen.
        dismissDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Comparing with the stored dialog keeps the dismissal of an old dialog from
                // clearing a newer one.
                if (progressDialog == dialog) {
                    progressDialog = null;
                }
            }
        });
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A user cancel stops the task and notifies the subclass. AsyncTask skips
                // onPostExecute for a cancelled task, so onResult is not called.
                progressDialog = null;
                cancelTask();
                onCancelled();
            }
        });
    }

    public void showDialog(String message, boolean cancelable) {
        showDialog(null, message, cancelable);
    }

    public void onCancelled() {
    }

    /**
     * 当异步任务执行完毕后先回调这个方法，然后再隐藏Dialog，执行任务清理，再调用{@link #onResult}
     *
     * @param result 异步任务执行的结果，不一定要调用 {@link #onResult(Object)} 方法也能从这里拿到并进行处理
     */
    public void onFinished(Result result) {
    }

    /**
     * 任务发布进度后会回调这个方法
     *
     * @param values 自定义的参数数组
     */
    public abstract void onProgressUpdate(Progress... values);

    /**
     * 取消正在执行的任务
     */
    public void cancel() {
        dismissDialog();
        cancelTask();
    }

    /**
     * 检查网络是否可用，如果可用则执行此异步任务，
     * 如果不可用，则调用{@link #onNoNetwork}
     */
    public void execute(Params... params) {
        if (NetworkUtil.isNetworkAvailable(context)) {
            createTask();
            showProgressDialog();
            executeTask(params);
        } else {
            onNoNetwork();
        }
    }

    /**
     * 没有网络连接的时候回调这个方法
     */
    public void onNoNetwork() {
    }

    /**
     * 取消任务
     */
    protected void cancelTask() {
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
        // The field is cleared even when the task was already cancelled, so isIdle turns true.
        task = null;
    }

    /**
     * 显示进度条，用来加载数据
     */
    protected void showProgressDialog() {
        // Does nothing when showDialog was never called.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public boolean isIdle() {
        return task == null;
    }

    /**
     * 任务执行之前回调此方法
     */
    public void onPreExecute() {
    }
}
