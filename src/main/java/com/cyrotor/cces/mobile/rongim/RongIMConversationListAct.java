/*
 * Opens the conversation list. Without App.loginInfo, it opens LogoAct, finishes and records the
 * redirect. Otherwise, it reconnects the IM client and puts a new MyConversationListFragment into
 * the content container. onRestart reconnects unless the activity was redirected.
 */
package com.cyrotor.cces.mobile.rongim;

import android.content.Intent;
import android.os.Bundle;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.RongIMHelper;
import com.cyrotor.cces.base.BaseMainActivity;
import com.cyrotor.cces.mobile.LogoAct;

public class RongIMConversationListAct extends BaseMainActivity {

    private MyConversationListFragment listFragment;
    /**
     * Set when the login check redirects; onRestart then skips reconnecting.
     */
    private boolean loginRedirect;

    @Override
    public void doRongIMDisconnect() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (App.loginInfo == null) {
            loginRedirect = true;
            Intent intent = new Intent(this, LogoAct.class);
            startActivity(intent);
            finish();
        } else {
            RongIMHelper.reconnect(this, false);
            setContentView(R.layout.__content);
            listFragment = new MyConversationListFragment();
            // The fragment receives this activity through setMainBaseAct before it is placed in
            // the container.
            listFragment.setMainBaseAct(this);
            replaceContent(getSupportFragmentManager(), R.id.__content,
                    listFragment);
        }
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onRestart() {
        super.onRestart();
        if (!loginRedirect) {
            RongIMHelper.reconnect(this, false);
        }
    }

    protected void onResume() {
        super.onResume();
    }

}
