/*
 * Stand-in for AMap search SDK 2.x's com.amap.api.services.poisearch.Groupbuy, which the served
 * search SDK (6.9.2) no longer has: a group-buy offer of a POI.
 */
package com.amap.api.services.poisearch;

public class Groupbuy {
    private String detail;

    public String getDetail() {
        return detail;
    }
}
