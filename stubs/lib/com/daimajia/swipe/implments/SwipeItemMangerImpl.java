/*
 * Stand-in for daimajia's AndroidSwipeLayout SwipeItemMangerImpl (com.daimajia.swipe.implments),
 * which no registry serves. It keeps which list positions are open, restores that state when a
 * row view is bound to a position, and in Single mode closes the other rows when one opens.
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
    private Attributes.Mode mode = Attributes.Mode.Single;
    private final Set<Integer> openPositions = new HashSet<>();
    private final Set<SwipeLayout> shownLayouts = new HashSet<>();

    public SwipeItemMangerImpl(SwipeAdapterInterface adapter) {
        this.adapter = adapter;
    }

    public void setMode(Attributes.Mode mode) {
        this.mode = mode;
        openPositions.clear();
        for (SwipeLayout layout : shownLayouts) {
            layout.close(false);
        }
    }

    public Attributes.Mode getMode() {
        return mode;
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

    public boolean isOpen(int position) {
        return openPositions.contains(position);
    }

    public void closeAllItems() {
        openPositions.clear();
        for (SwipeLayout layout : shownLayouts) {
            layout.close(true);
        }
    }

    private class Listener implements SwipeLayout.SwipeListener {
        int position;

        @Override
        public void onOpen(SwipeLayout layout) {
            if (mode == Attributes.Mode.Single) {
                openPositions.clear();
                for (SwipeLayout other : shownLayouts) {
                    if (other != layout) {
                        other.close(true);
                    }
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
