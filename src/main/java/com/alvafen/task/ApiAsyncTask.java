/*
 * Specializes the task base for API calls returning a Result: progress updates are ignored, a
 * missing network becomes onResult(Result.networkError()) without running anything, and the
 * HttpClient handed out by createHttpClient is kept so cancelling can shut its connections down.
 */
package com.alvafen.task;

import android.content.Context;

import com.cyrotor.bagency.api.Result;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 用于调用Api的异步任务
 */
public abstract class ApiAsyncTask extends BaseAsyncTask<Void, Integer, Result> {

    private HttpClient httpClient;

    public ApiAsyncTask(Context context) {
        super(context);
    }

    /**
     * Safe to call with null; a finished, cancelled or never-run task reports idle and is left
     * alone.
     */
    public static void cancelIfRunning(ApiAsyncTask task) {
        if (task != null && !task.isIdle()) {
            task.cancel();
        }
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        // 不做任何事情
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    /**
     * 网络不可用时调用此方法
     */
    @Override
    public void onNoNetwork() {
        onResult(Result.networkError());
    }

    @Override
    protected void cancelTask() {
        super.cancelTask();
        if (httpClient != null) {
            try {
                httpClient.getConnectionManager().shutdown();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 生成HttpClient对象，并取消之前的请求
     *
     * @return HttpClient对象
     */
    public HttpClient createHttpClient() {
        // Shutting down the previous client first means only the newest client stays tracked for
        // cancelTask.
        if (httpClient != null) {
            try {
                httpClient.getConnectionManager().shutdown();
            } catch (Exception ex) {
            }
        }
        httpClient = new DefaultHttpClient();
        return httpClient;
    }
}
