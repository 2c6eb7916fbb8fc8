/*
 * Stand-in for AMap search SDK 2.x's com.amap.api.services.poisearch.PoiItemDetail, which the
 * served search SDK (6.9.2) no longer has: the details of one POI. Made from the served PoiItem
 * that PoiSearch.searchPOIIdAsyn() returns; that PoiItem carries no group-buys, discounts or deep
 * (dining/hotel/...) data, so those lists are empty and the deep type is null.
 */
package com.amap.api.services.poisearch;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiItemDetail extends PoiItem {

    public enum DeepType {
    }

    private final List<Groupbuy> groupbuys = new ArrayList<>();
    private final List<Discount> discounts = new ArrayList<>();

    public PoiItemDetail(PoiItem item) {
        super(item.getPoiId(), item.getLatLonPoint(), item.getTitle(), item.getSnippet());
        setTel(item.getTel());
        setTypeDes(item.getTypeDes());
        setCityName(item.getCityName());
        setAdName(item.getAdName());
    }

    public List<Groupbuy> getGroupbuys() {
        return groupbuys;
    }

    public List<Discount> getDiscounts() {
        return discounts;
    }

    /** The kind of deep data the POI has: none here. */
    public DeepType getDeepType() {
        return null;
    }
}
