/*
 * Stand-in for the list adapter that came with the app's XRecyclerView build
 * (com.jcodecraeer.xrecyclerview.b_2), which no registry serves. Written from its callers:
 * a RecyclerView adapter over a list of items that asks its callback (b_2.a_2) for the view type
 * and for creating and binding each row. Short member names are the ones the app's code calls.
 */
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class b_2<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /** Creates and binds the rows of a b_2 adapter. */
    public interface a_2<T, VH extends RecyclerView.ViewHolder> {
        /** The view type of the row at position. */
        int a(int position, T item);

        VH createViewHolder(Context context, LayoutInflater inflater, int viewType);

        void bindViewHolder(VH holder, int position, T item);
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final a_2<T, VH> callback;
    private final List<T> items = new ArrayList<>();

    public b_2(Context context, List<T> items, a_2<T, VH> callback) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.callback = callback;
        if (items != null) {
            this.items.addAll(items);
        }
    }

    /** Number of items. */
    public int a() {
        return items.size();
    }

    /** Replaces the items (null clears them). */
    public void a(List<T> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
    }

    /** Removes an item. */
    public void a(T item) {
        items.remove(item);
    }

    /** Adds items at the end. */
    public void a(T[] array) {
        if (array != null) {
            items.addAll(Arrays.asList(array));
        }
    }

    /** Inserts items at index. */
    public void a(int index, T[] array) {
        if (array != null) {
            items.addAll(Math.max(0, Math.min(index, items.size())), Arrays.asList(array));
        }
    }

    /** Appends a list of items. */
    public void c(List<T> list) {
        if (list != null) {
            items.addAll(list);
        }
    }

    /** Redraws the list. */
    public void c() {
        notifyDataSetChanged();
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<T> getItems() {
        return items;
    }

    public List<T> getDataList() {
        return items;
    }

    public boolean removeItem(T item) {
        return items.remove(item);
    }

    public boolean removeItems(List<T> list) {
        return list != null && items.removeAll(list);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return callback.a(position, items.get(position));
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return callback.createViewHolder(context, inflater, viewType);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        callback.bindViewHolder(holder, position, items.get(position));
    }
}
