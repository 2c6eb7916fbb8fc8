/*
 * Stand-in for daimajia's AndroidSwipeLayout SwipeItemMangerImpl (com.daimajia.swipe.implments),
 * which no registry serves. It keeps which list positions are open, restores that state when a
 * row view is bound to a position, and closes the other rows when one opens (Single mode, the one
 * mode the app sets).
 */
package com.daimajia.swipe.implments;

import android.view.View;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;
import com.daimajia.swipe.util.Attributes;

import java.util.HashSet;
import java.util.Set;

public class SwipeItemMangerImpl {
    private final SwipeAdapterInterface adapter;
    private final Set<Integer> openPositions = new HashSet<>();
    private final Set<SwipeLayout> shownLayouts = new HashSet<>();

    public SwipeItemMangerImpl(SwipeAdapterInterface adapter) {
        this.adapter = adapter;
    }

    public void setMode(Attributes.Mode mode) {
        openPositions.clear();
        for (SwipeLayout layout : shownLayouts) {
            layout.close(false);
        }
    }

    /** Ties the SwipeLayout of a row view to position. */
    public void bind(View view, int position) {
        int id = adapter.getSwipeLayoutResourceId(position);
        View found = view.getId() == id ? view : view.findViewById(id);
        if (!(found instanceof SwipeLayout)) {
            return;
        }
        final SwipeLayout layout = (SwipeLayout) found;
        Object tag = layout.getTag(id);
        Listener listener;
        if (tag instanceof Listener) {
            listener = (Listener) tag;
        } else {
            listener = new Listener();
            layout.addSwipeListener(listener);
            layout.setTag(id, listener);
            shownLayouts.add(layout);
        }
        listener.position = position;
        if (openPositions.contains(position)) {
            layout.open(false);
        } else {
            layout.close(false);
        }
    }

    private class Listener implements SwipeLayout.SwipeListener {
        int position;

        @Override
        public void onOpen(SwipeLayout layout) {
            openPositions.clear();
            for (SwipeLayout other : shownLayouts) {
                if (other != layout) {
                    other.close(true);
                }
            }
            openPositions.add(position);
        }

        @Override
        public void onClose(SwipeLayout layout) {
            openPositions.remove(position);
        }
    }
}
