/*
 * Full-screen start-up advertisement shown for a server-given number of seconds before moving on
 * to login. start packs the image URL and the duration string into the intent. onCreate parses the
 * duration with 3 as the fallback given to parseIntOrDefault, loads the image and posts
 * autoJumpTask on a Handler. Pressing the image cancels the timer and releasing it goes straight
 * to login, the skip button does the same, and onDestroy removes any pending task.
 */
package com.cyrotor.cces.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.BaseActivity;
import com.alvafen.util.ActivityStarter;
import com.alvafen.util.BitmapUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.alvafen.util.ScreenUtil;

public class LogoAdAct extends BaseActivity implements View.OnClickListener {

    private ImageView adImage;
    private TextView jumpButton;

    private String adUrl;
    private int durationMs;

    /**
     * Once set, autoJumpTask no longer navigates, even if it still runs.
     */
    private boolean skipped;
    private Handler handler;

    public static void start(Context context, String adUrl, String time) {
        Intent intent = new Intent();
        intent.setClass(context, LogoAdAct.class);
        intent.putExtra("adUrl", adUrl);
        intent.putExtra("time", time);
        context.startActivity(intent);
    }

    private void initViews() {
        adImage = (ImageView) findViewById(R.id.img);
        jumpButton = (TextView) findViewById(R.id.btn_jumpto);
        jumpButton.setBackgroundDrawable(BitmapUtils.createFilledDrawable(ColorPalette.HALF_BLACK, ScreenUtil.dpToPx(12), 0, ColorPalette.HALF_BLACK));

        adImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN stops the countdown so it cannot race the release. Up, cancel and
                // the action value 255 each open login.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        cancelJump();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                    case 255:
                        goToLogin();
                        break;
                }
                // Returning false lets the click listener see the event as well. onClick acts only
                // on the skip button, so a tap on the image navigates once, through this handler.
                return false;
            }
        });

        adImage.setOnClickListener(this);
        jumpButton.setOnClickListener(this);

        App.imageLoader.displayImage(adUrl, adImage, false);
    }

    private Runnable autoJumpTask = new Runnable() {
        @Override
        public void run() {
            if (!skipped) {
                goToLogin();
            }
        }
    };

    private void scheduleJump() {
        handler.postDelayed(autoJumpTask, durationMs);
    }

    private void cancelJump() {
        skipped = true;
        handler.removeCallbacks(autoJumpTask);
    }

    public void goToLogin() {
        ActivityStarter.start(this, LoginAct.class, 1000);
        overridePendingTransition(R.anim.jump_right_in, R.anim.jump_right_out);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_jumpto:
                // Cancelling first removes the pending task, so goToLogin is not called a second
                // time by the timer.
                cancelJump();
                goToLogin();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        adUrl = getIntent().getStringExtra("adUrl");
        // The extra is in seconds. For example, a "time" of "5" gives 5 × 1000 = 5000 ms.
        durationMs = NumberUtils.parseIntOrDefault(getIntent().getStringExtra("time"), 3) * 1000;

        setContentView(R.layout.logo_add);
        initViews();

        // The handler is created after initViews, and the countdown starts only once the views and
        // image load are set up.
        handler = new Handler();
        scheduleJump();
    }

    @Override
    protected void onDestroy() {
        // Removing the callback stops a pending jump from starting login after this screen has
        // closed.
        handler.removeCallbacks(autoJumpTask);
        super.onDestroy();
    }
}
