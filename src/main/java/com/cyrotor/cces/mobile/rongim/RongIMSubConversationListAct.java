/*
 * Shows the sub-conversation list from a layout that declares the fragment; onCreate inflates the
 * layout and looks the fragment up by id.
 */
package com.cyrotor.cces.mobile.rongim;

import android.os.Bundle;

import com.cyrotor.cces.R;
import com.cyrotor.cces.base.BaseActivity;

public class RongIMSubConversationListAct extends BaseActivity {

    private MySubConversationListFragment subFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rongim_subconversationlist);
        // The cast requires the layout's fragment to be a MySubConversationListFragment; any other
        // type throws ClassCastException.
        subFragment = (MySubConversationListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.subconversationlist);
    }

    protected void onResume() {
        super.onResume();
    }

}
