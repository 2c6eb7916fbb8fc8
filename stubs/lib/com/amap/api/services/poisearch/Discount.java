/*
 * Stand-in for AMap search SDK 2.x's com.amap.api.services.poisearch.Discount, which the served
 * search SDK (6.9.2) no longer has: a discount offer of a POI.
 */
package com.amap.api.services.poisearch;

public class Discount {
    private String detail;

    public String getDetail() {
        return detail;
    }
}
