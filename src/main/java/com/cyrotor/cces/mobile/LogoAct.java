/*
 * Splash screen that asks the server for a start-up advertisement and then routes either to the ad
 * screen or to login. onCreate starts an asynchronous SafeTask. Its background step sends the
 * stored "CityCode" as "CompanyPath" in a JSON node, and its result handler checks for a non-empty
 * "StartADPage". When the field is present, the image is loaded first and LogoAdAct opens only
 * once the loader calls back; otherwise, or when the request fails, goToLogin runs. The destroyed
 * flag set in onDestroy keeps a late image callback from opening the ad screen.
 */
package com.cyrotor.cces.mobile;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.BaseActivity;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.user.PreferenceScope;
import com.alvafen.image.loader.ImageLoadListener;
import com.alvafen.util.ActivityStarter;

public class LogoAct extends BaseActivity {

    private SafeTask loadTask;

    private boolean destroyed;

    /**
     * The throwaway ImageView only serves as a load target. The callback does not look at its
     * boolean argument, so the ad screen opens whenever the loader calls back.
     */
    private void showStartAd(final DataNode data) {
        App.imageLoader.loadImage(data.getRawValue("StartADPage"), new ImageView(this), new ImageLoadListener(){
            @Override
            public void onLoaded(boolean bool, ImageView imageView,
                          String s, Bitmap bitmap) {
                if (destroyed) {
                    return;
                }
                LogoAdAct.start(LogoAct.this, data.getRawValue("StartADPage"), data.getRawValue("TimeLong"));
                finish();
            }
        });
    }


    private void fetchStartConfig() {
        loadTask = new SafeTask(this) {
            public Result fetchConfig(XmlBuilder... params) {
                DataNode data = new DataNode();
                data.putValue("CompanyPath", PreferenceScope.System.getString(LogoAct.this, "CityCode"));
                return App.sessionManager.getAppStartAdPage(data.toJsonString());
            }

            public void onResult(Result result) {

                // Both an unsuccessful result and a success without an ad page end on the login
                // screen.
                if (result.isSuccess()) {
                    DataNode data = result.getObj();
                    if (data.isEmpty("StartADPage")) {
                        goToLogin();
                    } else {
                        showStartAd(data);
                    }
                } else {
                    goToLogin();
                }
            }

            @Override
            public Result doInBackground(XmlBuilder... params) {
                return fetchConfig(params);
            }

            @Override
            public void onPostExecute(Result result) {
                onResult(result);
            }
        };
        // An empty array is passed because fetchConfig builds its own request and does not read
        // params.
        loadTask.execute(new XmlBuilder[0]);
    }

    public void goToLogin() {
        ActivityStarter.start(this, LoginAct.class, 1000);
        overridePendingTransition(R.anim.jump_right_in, R.anim.jump_right_out);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this activity is not the root of its task, it closes at once instead of running the
        // start-up flow again.
        if (!isTaskRoot()) {
            finish();
        } else {
            setContentView(R.layout.logo);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }

            fetchStartConfig();
        }
    }

    @Override
    protected void onDestroy() {
        // When onCreate closed early, no task was created and loadTask is still null when it is
        // passed here.
        SafeTask.stopTask(loadTask);
        destroyed = true;
        super.onDestroy();
    }
}
