/*
 * Generic list adapter that hands row creation and binding to a ViewFactory. createView runs only
 * when no recycled view is offered, while bindView runs for every row and may return a different
 * view. The item list is never null, because a null list given to the constructor or setItems is
 * replaced by an empty one.
 */
package com.alvafen.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 类描述：AdapterBase
 */
public class ListAdapter2<T> extends BaseAdapter {
    protected Context context;
    protected LayoutInflater inflater;
    protected List<T> items;
    protected ViewFactory<T> viewFactory;

    public interface ViewFactory<T> {
        View createView(Context context, int position, LayoutInflater inflater, T instance);
        View bindView(Context context, int position, View view, T instance);
    }

    public ListAdapter2(Context context, List<T> items, ViewFactory<T> viewFactory) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        // The given list is held, not copied, so a caller's changes to it reach getCount and
        // getView; the list redraws only after notifyDataSetChanged.
        if(items == null)
            this.items = new ArrayList<T>();
        else
            this.items = items;

        this.viewFactory = viewFactory;
    }

    public T getItemAt(int position) {
        return items.get(position);
    }

    public void setItems(List<T> items) {
        this.items = items;
        if(this.items == null)
            this.items = new ArrayList<T>();
        notifyDataSetChanged();
    }

    /**
     * Appends into the held list, so that list must be modifiable; a null argument changes nothing
     * and sends no notify.
     */
    public void addItems(List<T> items) {
        if(items != null){
            for(int i = 0, l = items.size(); i < l; i++){
                this.items.add(items.get(i));
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView == null ? viewFactory.createView(context, position, inflater, items.get(position)) : convertView;
        view = viewFactory.bindView(context, position, view, items.get(position));
        return view;
    }
}
