/*
 * Runs work off the UI thread behind an optional progress dialog and delivers the result on the UI
 * thread. execute checks the network, creates a fresh WorkerTask, shows a dialog built earlier by
 * showDialog or showMessage, and starts the worker. The worker calls onPreExecute and
 * doInBackground2 in the background and forwards progress to onProgressUpdate2. On completion it
 * calls onResultReady, clears the dialog and worker, then calls onResult. Cancelling the dialog or
 * calling cancel stops the worker and drops the reference, which isIdle reports.
 */
package com.alvafen.task2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.alvafen.util.NetworkUtil;

public abstract class LoadingTask<Params, Progress, Result> {

    protected Context context;
    private WorkerTask worker;
    private ProgressDialog progressDialog;

    public LoadingTask(Context context) {
        this.context = context;
    }

    /**
     * An AsyncTask instance can be executed only once, which is why execute builds a new worker
     * before this runs.
     */
    private void startWorker( Params... args) {
        if (worker == null) {
            worker = createWorker();
        }
        worker.execute(args);
    }

    private WorkerTask createWorker() {
        return new WorkerTask();
    }
    

    public abstract Result doInBackground2( Params... params);

    protected void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    
    public abstract void onResult( Result result);

    public void onPreExecute(){}

    public void showMessage( String msg) {
        showDialog(null, msg, true);
    }

    /**
     * Builds but does not show the dialog; showProgressDialog, called from execute, shows it, so
     * call this before execute. Any previous dialog is dismissed first so only one is tracked.
     */
    public void showDialog( String title, String msg, boolean cancelable) {
        dismissDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(cancelable);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss( DialogInterface dialog) {
                // A late dismiss of an older dialog must not clear the reference to a newer one.
                if (progressDialog == dialog) {
                    progressDialog = null;
                }
            }
        });
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel( DialogInterface dialog) {
                // Cancelling stops the worker and then calls the subclass hook; a cancelled
                // AsyncTask does not call onPostExecute, so onResult never follows.
                progressDialog = null;
                cancelTask();
                onCancelled();
            }
        });
    }

    public void onCancelled() {        
    }

    public void onResultReady( Result result){}

    public abstract void onProgressUpdate2( Progress... values);

    public void cancel() {
        dismissDialog();
        cancelTask();
    }

    /**
     * Interrupts the running worker and forgets it either way, so isIdle becomes true at once.
     */
    protected void cancelTask() {
        if (worker != null && !worker.isCancelled()) {
            worker.cancel(true);
        }
        worker = null;
    }

    /**
     * Without network the task never starts and only onNoNetwork runs.
     */
    public void execute(Params... params){
        if (NetworkUtil.isNetworkAvailable(context)) {
            worker = createWorker();
            showProgressDialog();
            startWorker(params);
        }else {
            onNoNetwork();
        }
    }
    
    public void onNoNetwork() {
    }
    
    protected void showProgressDialog() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public boolean isIdle() {
        return worker == null;
    }
    
    private class WorkerTask extends AsyncTask<Params, Progress, Result> {

        @Override
        protected Result doInBackground( Params... params) {
            // onPreExecute runs here on the background thread, not on the UI thread like
            // AsyncTask's own hook.
            onPreExecute();
            return doInBackground2(params);
        }
        
        @Override
        protected void onPostExecute( Result result) {
            onResultReady(result);
            // Only the current worker may dismiss the dialog and clear the field; a worker
            // replaced by a later execute still delivers onResult but leaves the newer state
            // alone.
            if (worker == this) {
                dismissDialog();
                worker = null;
            }
            onResult(result);
        }

        @Override
        protected void onProgressUpdate( Progress... values) {
            onProgressUpdate2(values);
        }
    }
}
