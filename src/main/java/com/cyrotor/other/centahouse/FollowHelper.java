/*
 * Starts one SafeTask that adds or cancels a concern on the given target through the mobile API,
 * with a progress dialog shown meanwhile. The result goes to an optional callback. The returned
 * task has already been started.
 */
package com.cyrotor.other.centahouse;

import com.cyrotor.cces.App;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;

public class FollowHelper {

    public interface CompletionCallback {
        void completed(Result result);
    }

    public static SafeTask followOrUnfollow(
        final BaseFragment fragment, final boolean isFollow,
        final String targetId,
        final String targetType, final CompletionCallback callback) {
        final SafeTask task
            = new SafeTask(fragment.context) {

            public void onResult(Result result) {
                // A null callback is allowed; the result is then dropped.
                if (callback != null) {
                    callback.completed(result);
                }
            }

            public Result fetchResult(XmlBuilder... params) {
                // isFollow picks addConcernEstate, otherwise cancelConcernEstate, both with the
                // same id and type.
                if (isFollow) {
                    return App.sessionManager.getMobileApi().addConcernEstate(targetId, targetType);
                }
                return App.sessionManager.getMobileApi().cancelConcernEstate(targetId, targetType);
            }

            @Override
            public Result doInBackground(XmlBuilder... params) {
                return fetchResult(params);
            }

            @Override
            public void onPostExecute(Result result) {
                onResult(result);
            }
        };
        // The dialog text follows the direction: following or cancelling.
        if (isFollow) {
            task.setProgressDialog("正在关注中...");
        } else {
            task.setProgressDialog("正在取消关注...");
        }
        task.execute(new XmlBuilder[0]);
        return task;
    }

}
