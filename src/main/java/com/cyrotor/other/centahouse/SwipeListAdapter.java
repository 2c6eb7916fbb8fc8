/*
 * List adapter for swipeable DataNode rows that hands swipe open/close tracking to
 * SwipeItemMangerImpl. The constructor sets Single mode. getView is final so that every row, new
 * or recycled, is bound to its swipe state before the view factory fills it with data.
 */
package com.cyrotor.other.centahouse;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.cyrotor.cces.base.ItemListAdapter;
import com.cyrotor.cces.data.DataNode;
import com.daimajia.swipe.implments.SwipeItemMangerImpl;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;
import com.daimajia.swipe.util.Attributes;

import java.util.List;

public abstract class SwipeListAdapter extends ItemListAdapter<DataNode> implements SwipeAdapterInterface {

	protected SwipeItemMangerImpl swipeHelper = new SwipeItemMangerImpl(this);

	public SwipeListAdapter(Context context, List<DataNode> items, ViewFactory<DataNode> factory) {
		super(context, items, factory);
		setSwipeMode(Attributes.Mode.Single);
	}

	public void setSwipeMode(Attributes.Mode mode) {
		swipeHelper.setMode(mode);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The factory creates a row only when there is no recycled view to reuse.
			convertView = viewFactory.createView(context, position, inflater, items.get(position));
		}
		// Binding before bindView makes a recycled row take the swipe state of its new position.
		swipeHelper.bind(convertView, position);
		return viewFactory.bindView(context, position, convertView, items.get(position));
	}
}
