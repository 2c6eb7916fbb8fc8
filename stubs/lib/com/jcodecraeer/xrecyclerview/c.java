/*
 * Stand-in for the row holder that came with the app's XRecyclerView build
 * (com.jcodecraeer.xrecyclerview.c), which no registry serves. Written from its callers:
 * a RecyclerView.ViewHolder whose a(position, item) shows a row's record; holders override it.
 */
package com.jcodecraeer.xrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyrotor.cces.data.DataNode;

public class c extends RecyclerView.ViewHolder {

    public c(View itemView) {
        super(itemView);
    }

    /** Shows the record of the row at position; the holders of the app override it. */
    public void a(int position, DataNode item) {
    }
}
