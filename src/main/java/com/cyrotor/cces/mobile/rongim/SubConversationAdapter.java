/*
 * Every override here calls straight through to Rong IM's SubConversationListAdapter, so the
 * sub-conversation list behaves exactly as that adapter does.
 */
package com.cyrotor.cces.mobile.rongim;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import io.rong.imkit.model.UIConversation;
import io.rong.imkit.widget.adapter.SubConversationListAdapter;

public class SubConversationAdapter extends SubConversationListAdapter {

    /**
     * Passes the context straight to the superclass and adds no state of its own.
     */
    public SubConversationAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bindView(View view, int position, UIConversation data) {
        super.bindView(view, position, data);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup group) {
        return super.newView(context, position, group);
    }

	@Override
	public int getCount() {
		return super.getCount();
	}
}
