/*
 * Shows the terms text from the login_clause layout under a title bar whose left button finishes
 * the activity.
 */
package com.cyrotor.cces.mobile;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.base.BaseActivity;

/**
 * The terms of use that the register page links to ("使用条款"); back closes it.
 */
public class ClauseAct extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_clause);

        ((TextView) findViewById(R.id.titlebar_title)).setText(R.string.login_clause_title);
        findViewById(R.id.titlebar_back_text).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.titlebar_back_text)).setText("返回");
        // The listener sits on the whole left button area, not only the label, so a tap anywhere
        // on it closes the screen and returns to the one that opened it.
        findViewById(R.id.titlebar_btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
