/*
 * Adapts the LoadingTask lifecycle to HTTP work that ends in an ApiResult. Progress values go to
 * the overridable updateProgress. A missing network is reported through onResult as
 * ApiResult.networkError(). Cancelling also shuts down the connection manager of the current
 * HttpClient. createHttpClient keeps at most one client per task and shuts down the previous
 * client before it builds a new one.
 */
package com.alvafen.task2;

import android.content.Context;

import com.cyrotor.bagencyold.old.api.ApiResult;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class HttpTask extends LoadingTask<Void, Integer, ApiResult>{

    private HttpClient httpClient;
    
    public HttpTask( Context context) {
        super(context);
    }

    /**
     * Null tasks and idle tasks are skipped. A task counts as idle once its worker is cleared,
     * which happens when the task finishes or is cancelled.
     */
    public static void cancelIfRunning( HttpTask task){
        if(task != null && !task.isIdle()){
            task.cancel();
        }
    }
    
    public void updateProgress( Integer... values){}

    @Override
    public void onProgressUpdate2( Integer... values) {
        updateProgress(values);
    }
    
    @Override
    public void cancel(){
        super.cancel();
    }

    /**
     * Routes the no-network case into the normal onResult path, so callers handle success, failure
     * and no network in one place.
     */
    @Override
    public void onNoNetwork() {
        onResult(ApiResult.networkError());
    }

    @Override
    protected void cancelTask() {
        // Super runs first: it cancels the worker and clears it. The shutdown then closes the
        // connections of any request that is still open on this client.
        super.cancelTask();
        if(httpClient != null){
            try {
                httpClient.getConnectionManager().shutdown();
            } catch (Exception e) {
                // shutdown failures are ignored
            }
            
        }
    }

    /**
     * Call this from the background work to get the client that cancelTask will shut down. Each
     * call replaces the stored client.
     */
    public HttpClient createHttpClient() {
        if(httpClient != null){
            try {
                httpClient.getConnectionManager().shutdown();
            } catch (Exception e) {
                // shutdown failures are ignored
            }
            
        }
        httpClient = new DefaultHttpClient();
        return httpClient;
    }
    
}
