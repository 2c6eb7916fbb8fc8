/*
 * Stand-in for daimajia's AndroidSwipeLayout Attributes (com.daimajia.swipe.util), which no
 * registry serves: how many rows of a list may be open at a time (Single: one, the mode the app
 * sets).
 */
package com.daimajia.swipe.util;

public class Attributes {
    public enum Mode {
        Single
    }
}
