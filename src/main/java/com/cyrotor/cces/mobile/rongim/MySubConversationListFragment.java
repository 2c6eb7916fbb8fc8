/*
 * Uses the IM kit's sub-conversation list and swaps in SubConversationAdapter once its view has
 * been created.
 */
package com.cyrotor.cces.mobile.rongim;

import android.os.Bundle;
import android.view.View;

import io.rong.imkit.fragment.SubConversationListFragment;

public class MySubConversationListFragment extends SubConversationListFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setAdapter(new SubConversationAdapter(getActivity()));
    }
}
