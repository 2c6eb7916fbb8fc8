/*
 * Stand-in for daimajia's AndroidSwipeLayout SwipeAdapterInterface (com.daimajia.swipe.interfaces),
 * which no registry serves: an adapter whose rows hold a SwipeLayout names its view id.
 */
package com.daimajia.swipe.interfaces;

public interface SwipeAdapterInterface {
    int getSwipeLayoutResourceId(int position);
}
