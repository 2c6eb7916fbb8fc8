/*
 * Stand-in for daimajia's AndroidSwipeLayout Attributes (com.daimajia.swipe.util), which no
 * registry serves: whether one row or several rows of a list may be open at a time.
 */
package com.daimajia.swipe.util;

public class Attributes {
    public enum Mode {
        Single, Multiple
    }
}
