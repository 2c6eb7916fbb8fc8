/*
 * List adapter that keeps a list of items and hands view work to a ViewFactory. createView builds
 * a row only when no recycled view is offered, while bindView fills the row for every position and
 * returns the view to show. The list passed in is kept by reference, with null replaced by an
 * empty list, and each mutator calls notifyDataSetChanged.
 */
package com.cyrotor.cces.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class ItemListAdapter<T> extends BaseAdapter {

	protected Context context;
	protected LayoutInflater inflater;
	protected List<T> items;
	protected ViewFactory<T> viewFactory;

	/**
	 * Recycled rows come back through bindView, so createView must return a view that bindView can
	 * fill for any later item.
	 */
	public static interface ViewFactory<T> {

		public abstract View createView(Context context, final int position,
			LayoutInflater inflater, T item);
		View bindView(Context context, final int position, View currentView, T item);
	}

	public ItemListAdapter(Context context, List<T> items,
		ViewFactory<T> viewFactory) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		if (items == null)
			this.items = new ArrayList<T>();
		else
			this.items = items;
		this.viewFactory = viewFactory;
	}

	public T getItemAt(int position) {
		return this.items.get(position);
	}

	public void removeItem(T item) {
		this.items.remove(item);
		notifyDataSetChanged();
	}

	public void setItems(List<T> items) {
		this.items = items;
		if(this.items == null)
			this.items = new ArrayList<T>();
		notifyDataSetChanged();
	}

	/**
	 * Appends in order to the held list. A null argument changes nothing and triggers no refresh.
	 */
	public void addItems(List<T> items) {
		if (items != null) {
			int i, size = items.size();
			for (i = 0; i < size; i++)
				this.items.add(items.get(i));
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View _convertView = convertView;
		if (_convertView == null)
			_convertView = viewFactory.createView(context, position, inflater,
				this.items.get(position));
		// Whatever bindView returns is the view the list displays.
		return viewFactory.bindView(context, position, _convertView,
			this.items.get(position));
	}

}
