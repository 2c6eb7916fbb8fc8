/*
 * Shows a map screen that loads estates near the current map center and draws them as markers. A
 * camera move, whether from a menu pick, a marker tap or the user panning, ends in
 * onCameraChangeFinish, which calls loadEstates with the center, zoom and view radius.
 * showSearchResult caches the reply, builds the condition menus the first time, and hands the
 * marker list to showMarkers. A subway pick starts a bus line search by name, then a second search
 * by line id; the first line found is drawn under the markers on every redraw. The flags
 * suppressReload and suppressLoadingHint each affect only the next reload. onActivityCreated must
 * run resetMenus and obtain aMap before any camera or marker call.
 */
package com.cyrotor.bagency.fragment.estate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.overlay.BusLineOverlay;
import com.amap.api.services.busline.BusLineItem;
import com.amap.api.services.busline.BusLineQuery;
import com.amap.api.services.busline.BusLineResult;
import com.amap.api.services.busline.BusLineSearch;
import com.cyrotor.bagency.api.Result;
import com.cyrotor.bagency.api.SearchFieldHelper;
import com.cyrotor.bagency.condition.BaseFragment;
import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.bagency.condition.ConditionMenuView;
import com.cyrotor.bagency.condition.FieldListFragment;
import com.cyrotor.bagency.condition.DraneRenFragment;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.alvafen.base.ReferralDetailFragment.FragmentArgs;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.CommonUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.alvafen.util.ScreenUtil;
import com.alvafen.util.UiUtils;

import java.util.HashMap;
import java.util.List;

/**
 * Many listener methods below are empty; the ones that do work are marker clicks, info window
 * clicks, camera finish and bus line replies.
 */
public class MapSearchFragment extends DraneRenFragment implements
        AMap.InfoWindowAdapter, AMap.OnCameraChangeListener, AMap.OnInfoWindowClickListener,
        AMap.OnMapLoadedListener, AMap.OnMarkerClickListener, AMap.OnMarkerDragListener,
        BusLineSearch.OnBusLineSearchListener {

    /**
     * Computed once, when the class loads; it is the minimum width and height of a district
     * marker.
     */
    private static int markerSize = ScreenUtil.getDimensionPx(R.dimen.dp_60);
    private static Typeface boldTypeface = Typeface.defaultFromStyle(Typeface.BOLD);
    /**
     * A 1x1 ALPHA_8 bitmap used as the bus, start and end icons in BusLineStyledOverlay, so only
     * the line itself is drawn.
     */
    public static final BitmapDescriptor blankBitmap = BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8));
    /**
     * Holds the latest bus line query; onBusLineSearched ignores replies whose query is not equal
     * to this one.
     */
    private BusLineQuery busLineQuery;// 公交线路查询条件
    private BusLineResult busLineResult;
    /**
     * Non-null means a bus line is on screen; drawBusLine draws only the first item, and setting
     * this to null removes the line on the next redraw.
     */
    private List<BusLineItem> busLineItems = null;
    /**
     * Kept from onCreate because the MapView is only created later, in onActivityCreated.
     */
    private Bundle savedState;
    private ApiAsyncTask searchTask;
    private View mapLayout;

    /**
     * XPoint is used as longitude and YPoint as latitude for the starting camera position.
     */
    private String xPoint = App.loginInfo.getRawValue("XPoint");
    private String yPoint = App.loginInfo.getRawValue("YPoint");
    private ViewGroup scrollView;
    private FrameLayout mapDraneRenContainer;
    private MapView mapView;
    /**
     * Set to the menu list in showSearchResult; while it is null, loadEstates sends refresh "1",
     * and after that "0".
     */
    private List<DataNode> estateList;
    private AMap aMap;
    /**
     * The last known camera, written by moveCamera and onCameraChangeFinish; each estate task
     * copies it when the task is created.
     */
    private CameraPosition cameraPosition;
    /**
     * Skips the reload on the next onCameraChangeFinish only; it is cleared there every time.
     */
    private boolean suppressReload;
    /**
     * Skips the loading dialog on the next loadEstates call only; loadEstates clears it.
     */
    private boolean suppressLoadingHint;
    /**
     * The last line name searched, used by searchBusLine to skip a repeat search.
     */
    private String busLineName;
    /**
     * The last result shown, replayed by reloadSearchResult without a new request.
     */
    private Result searchResult;

    @Override
    public void saveScrollState() {
    }

    @Override
    public void restoreScrollState() {
    }

    /**
     * Inflates the map layout only once, guarded by mapLayout being null. It uses conditionView,
     * so that must already exist, and it installs the menu callback that turns area and subway
     * picks into camera moves or bus line searches.
     */
    private void resetMenus() {
        if (mapLayout == null) {
            mapLayout = getLayoutInflater().inflate(R.layout.mo_map_house_list, null);
            scrollView = (ViewGroup) mapLayout.findViewById(R.id.scrollview);
            mapDraneRenContainer = (FrameLayout) mapLayout.findViewById(R.id.pulldownmenu);
            mapView = (MapView) mapLayout.findViewById(R.id.map);
            this.conditionView.setCallback(new ConditionMenuView.ConditionCallback() {
                @Override
                public void onConditionPicked(DataNode record) {
                    // A null record skips straight to loadEstates at the end.
                    if (record != null) {
                        String menuKey = record.getRawValue("MenuID");
                        // Only GeographicArea picks touch the map; other menus only reload the
                        // estates.
                        if ("GeographicArea".equals(menuKey)) {
                            // With no _Level child, any bus line is cleared and the cached result
                            // is redrawn without it.
                            if (record.getChild("_Level") == null) {
                                busLineItems = null;
                                reloadSearchResult();
                            } else {
                                // Subway branch. In this branch and the other area branch,
                                // _Level_2 is read without a null check, so it must be present
                                // whenever _Level is.
                                if ("SubwayInfo".equals(record.getChild("_Level").getRawValue("fd1"))) {
                                    DataNode lv2 = record.getChild("_Level_2");
                                    DataNode lv3 = record.getChild("_Level_3");
                                    // Only a line was picked, with no station. An empty dn clears
                                    // the line and centers on the line's point at zoom 12;
                                    // otherwise the line is searched by its rk key.
                                    if (lv3 == null) {
                                        if (CommonUtils.isEmptyString(lv2.getRawValue("dn"))) {
                                            busLineItems = null;
                                            reloadSearchResult();
                                            if (!lv2.isEmpty("x")) {
                                                // Coordinates are read as latitude from y and
                                                // longitude from x.
                                                moveCamera(CameraPosition.fromLatLngZoom(new LatLng(NumberUtils.parseDoubleOrZero(lv2.getRawValue("y")), NumberUtils.parseDoubleOrZero(lv2.getRawValue("x"))), 12));
                                            }
                                        } else {
                                            searchBusLine(lv2.getRawValue("rk"));
                                        }
                                    } else {
                                        // A station was picked. The zoom is 12 when the station's
                                        // dn is empty and 13 otherwise. The camera moves only if
                                        // the station has an x value, and then the station's line
                                        // is searched.
                                        float zoom = 13;
                                        if (!lv3.isEmpty("x")) {
                                            if (CommonUtils.isEmptyString(lv3.getRawValue("dn"))) {
                                                zoom = 12;
                                            } else {
                                                zoom = 13;
                                            }
                                            moveCamera(CameraPosition.fromLatLngZoom(new LatLng(NumberUtils.parseDoubleOrZero(lv3.getRawValue("y")), NumberUtils.parseDoubleOrZero(lv3.getRawValue("x"))), zoom));
                                        }
                                        searchBusLine(lv2.getRawValue("rk"));
                                        // Returns before the loadEstates call below; any reload
                                        // then comes from the camera move's finish callback.
                                        return;
                                    }
                                } else {
                                    // Non-subway area: clear any line, redraw, then center at zoom
                                    // 12 on the deepest level that has a usable point.
                                    busLineItems = null;
                                    reloadSearchResult();
                                    DataNode lv2 = record.getChild("_Level_2");
                                    DataNode lv3 = record.getChild("_Level_3");
                                    if (lv3 == null) {
                                        if (!lv2.isEmpty("x")) {
                                            moveCamera(CameraPosition.fromLatLngZoom(new LatLng(NumberUtils.parseDoubleOrZero(lv2.getRawValue("y")), NumberUtils.parseDoubleOrZero(lv2.getRawValue("x"))), 12));
                                        }
                                    } else if (!CommonUtils.isEmptyString(lv3.getRawValue("dn"))) {
                                        moveCamera(CameraPosition.fromLatLngZoom(new LatLng(NumberUtils.parseDoubleOrZero(lv3.getRawValue("y")), NumberUtils.parseDoubleOrZero(lv3.getRawValue("x"))), 12));
                                    } else if (!lv3.isEmpty("x")) {
                                        moveCamera(CameraPosition.fromLatLngZoom(new LatLng(NumberUtils.parseDoubleOrZero(lv3.getRawValue("y")), NumberUtils.parseDoubleOrZero(lv3.getRawValue("x"))), 12));
                                    }
                                }
                            }
                        }
                    }
                    // Reached for a null record, for non-area menus and for every area branch
                    // except the station case.
                    loadEstates();
                }
            });
            // The view lookups above happen before this add, so the layout is attached to
            // layoutRoot only once.
            layoutRoot.addView(mapLayout, ScreenUtil.LayoutParamsHelper.linearMatchFill());
        }
    }

    /**
     * Registers this fragment for marker drag, map load, marker click, info window click and info
     * window content. It is called only when aMap is first obtained; the camera listener is set
     * separately on each view creation.
     */
    private void hasMenus() {
        aMap.setOnMarkerDragListener(this);// 设置marker可拖拽事件监听器
        aMap.setOnMapLoadedListener(this);// 设置amap加载成功事件监听器
        aMap.setOnMarkerClickListener(this);// 设置点击marker事件监听器
        aMap.setOnInfoWindowClickListener(this);// 设置点击infoWindow事件监听器
        aMap.setInfoWindowAdapter(this);
    }

    /**
     * Used after a bus line arrives or is cleared, so showMarkers redraws the line under the
     * current markers without a network call.
     */
    private void reloadSearchResult() {
        showSearchResult(searchResult);
    }

    /**
     * Hands any running search to removeTask, then builds a new one. The camera and radius are
     * captured on the calling thread when the task is created, so later camera moves do not change
     * this request; aMap and cameraPosition must already be set.
     */
    private void loadEstates() {
        removeTask(searchTask);
        searchTask = new ApiAsyncTask(context) {
            private CameraPosition position = cameraPosition;
            private float radiusKm = getViewRadiusKm();

            @Override
            public Result runInBackground(Void... params) {
                String refresh = estateList == null ? "1" : "0";
                DataNode searchField = SearchFieldHelper.pageParams(1);
                DataNode searchCondition = SearchFieldHelper.fieldsParams(buildItems());
                DataNode pageField = new DataNode();
                pageField.putValue("SearchFlag", "");
                pageField.putValue("Tab_Name", "EstateInfoMap");
                pageField.putValue("ShowTop", "EstateListAll");
                DataNode centerField = new DataNode();
                // Numbers are sent as text through string concatenation; for example, zoom 12 is
                // sent as "12.0" and a 4.5 km radius as "4.5".
                centerField.putValue("CenterXPoint", "" + position.target.longitude);
                centerField.putValue("CenterYPoint", "" + position.target.latitude);
                centerField.putValue("MapZoom", "" + position.zoom);
                centerField.putValue("Distance", "" + radiusKm);
                return App.bagencyManager.getEstateListByMap(this, refresh, searchField, searchCondition, pageField, centerField);
            }

            @Override
            public void onResult(Result result) {
                // On failure no markers change; handleError reports the error.
                if (result.isOk()) {
                    showSearchResult(result);
                } else {
                    result.handleError(context);
                }
            }
        };
        // The dialog appears only when the fragment is visible and not suppressed; the flag is
        // reset either way, so a suppression lasts for one call.
        if (!suppressLoadingHint && isVisible()) {
            searchTask.showDialog("正在加载数据！");
        }
        suppressLoadingHint = false;
        searchTask.execute();
    }

    /**
     * Gives the straight-line distance, in kilometres, from the map point at the screen's top-left
     * pixel to the camera target. For example, 4500 m gives 4.5. When the target is the screen
     * center, this is half the view's diagonal.
     */
    private float getViewRadiusKm() {
        float distance = AMapUtils.calculateLineDistance(aMap.getProjection().fromScreenLocation(new Point(0, 0)), cameraPosition.target);
        return distance / 1000;
    }

    /**
     * The list hooks are unused here: no view holder is made, binding does nothing, and loading
     * goes through loadEstates.
     */
    @Override
    public com.jcodecraeer.xrecyclerview.c createViewHolder(Context context, LayoutInflater inflater, int viewType) {
        return null;
    }

    /**
     * showMarkers calls this right after aMap.clear(), so the line has to be added again on every
     * redraw; a null busLineItems draws nothing.
     */
    private void drawBusLine() {
        if (busLineItems != null) {
            BusLineStyledOverlay overlay = new BusLineStyledOverlay(context, aMap, busLineItems.get(0));
            overlay.removeFromMap();
            overlay.addToMap();
        }
    }

    /**
     * Type 1 builds a round district bubble: a bold 17sp count above an 11sp name, at least
     * markerSize square. Any other type builds an estate tag with the name above the price, both
     * 11sp. The record is set as the layout's tag so onMarkerClick can read it back.
     */
    public static LinearLayout createMarkerLayout(Context context, int type, DataNode record) {
        LinearLayout contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setGravity(Gravity.CENTER);
        contentView.setTag(record);
        TextView tv_title = new TextView(context);
        tv_title.setTextColor(Color.WHITE);
        tv_title.setGravity(Gravity.CENTER);
        tv_title.setTag(record);
        TextView tv_num = new TextView(context);
        tv_num.setTextColor(Color.WHITE);
        tv_num.setGravity(Gravity.CENTER);
        tv_num.setTypeface(boldTypeface);

        if (type == 1) {
            tv_title.setTextSize(11);
            tv_num.setTextSize(17);
            contentView.setMinimumWidth(markerSize);
            contentView.setMinimumHeight(markerSize);
            tv_title.setText(record.getRawValue("DistrictName"));
            tv_num.setText(record.getRawValue("EstateCount"));
            contentView.addView(tv_num);
            contentView.addView(tv_title);
            contentView.setBackgroundResource(R.drawable.ch__bg_overitem_circle);
        } else {
            tv_title.setTextSize(11);
            tv_num.setTextSize(11);
            tv_title.setText(record.getRawValue("EstateName"));
            tv_num.setText(record.getRawValue("APrices"));
            contentView.addView(tv_title);
            contentView.addView(tv_num);
            contentView.setBackgroundResource(R.drawable.ch__bg_overitem);
        }
        return contentView;
    }

    /**
     * Static factory that builds the arguments for opening this screen from sourceFragment.
     */
    public static FragmentArgs createArguments(BaseFragment sourceFragment) {
        return newInstanceData(sourceFragment, 1001, new HashMap<String, Object>());
    }

    /**
     * Clears every marker and overlay, then redraws the bus line. An empty list leaves only the
     * line. ReturnType "DistrictInfo" selects district bubbles, centered on
     * DistrictYPoint/DistrictXPoint; anything else selects estate tags at YPoint/XPoint with the
     * default anchor. setObject keeps the layout for onMarkerClick.
     */
    private void showMarkers(String returnType, List<DataNode> houseList) {
        if (aMap != null) {
            aMap.clear();
            drawBusLine();
            if (CommonUtils.isEmptyList(houseList)) {
                return;
            }
            boolean isAreaView = "DistrictInfo".equals(returnType);
            if (isAreaView) {
                for (DataNode r : houseList) {
                    LinearLayout markerLayout = createMarkerLayout(context, 1, r);
                    aMap.addMarker(new MarkerOptions()
                                    .icon(BitmapDescriptorFactory.fromView(markerLayout))
                                    .position(new LatLng(NumberUtils.parseDoubleOrZero(r.getRawValue("DistrictYPoint")), NumberUtils.parseDoubleOrZero(r.getRawValue("DistrictXPoint"))))
                                    .anchor(0.5f, 0.5f)
                    ).setObject(markerLayout);
                }
            } else {
                for (DataNode r : houseList) {
                    LinearLayout markerLayout = createMarkerLayout(context, 0, r);
                    aMap.addMarker(new MarkerOptions()
                                    .icon(BitmapDescriptorFactory.fromView(markerLayout))
                                    .position(new LatLng(NumberUtils.parseDoubleOrZero(r.getRawValue("YPoint")), NumberUtils.parseDoubleOrZero(r.getRawValue("XPoint"))))
                    ).setObject(markerLayout);
                }
            }
        }
    }

    /**
     * Caches the result and builds the condition bar only while it has no children. Menus come
     * first from the bundle, then from the result, then from getMenuList; if all three are empty,
     * it returns before drawing any markers.
     */
    private void showSearchResult(Result result) {
        searchResult = result;
        if (conditionView.getChildCount() == 0) {
            List<DataNode> menus = (List<DataNode>) bundle.get("bundle_searchFields");
            if (CommonUtils.isEmptyList(menus)) {
                menus = result.getMenus();
            }
            // Stores whatever the first two sources gave, even an empty list, before the
            // getMenuList fallback.
            bundle.put("bundle_searchFields", menus);
            if (CommonUtils.isEmptyList(menus)) {
                menus = getMenuList();
                if (CommonUtils.isEmptyList(menus)) {
                    return;
                }
            }
            estateList = menus;
            setMenus(menus);
            onMenuListReady(menus);
            conditionView.setDraneRenView(mapDraneRenContainer);
            conditionView.setSearchList(menus);
            conditionView.setVisibility(View.VISIBLE);
        }
        // Saved under _Data so onActivityCreated can replay it when the screen is shown again.
        bundle.put("_Data", result);
        DataNode returnData = result.getContentData();
        if (returnData != null) {
            showMarkers(returnData.getRawValue("ReturnType"), returnData.getChildren("EstateMapList"));
        }
    }

    @Override
    public void bindViewHolder(com.jcodecraeer.xrecyclerview.c holder, int position, DataNode r) {
    }

    /**
     * Returns a no-op result; estate requests go through loadEstates instead.
     */
    @Override
    protected Result requestData(ApiAsyncTask task, int page, boolean refresh) {
        return Result.noOp();
    }

    @Override
    public void handleResult(boolean refresh, boolean isAdd, Result r) {

    }

    /**
     * Creates the condition bar once, hidden and 40dp tall, and adds it to layoutRoot;
     * showSearchResult makes it visible after the menus are set. Its callback opens
     * FieldListFragment for a null pick and reloads the estates for any other pick.
     */
    public void initConditionBar() {
        if (conditionView == null) {
            conditionView = new ConditionMenuView(context);
            conditionView.setConditionListFragment(this);
            conditionView.setVisibility(View.GONE);
            conditionView.setOrientation(LinearLayout.HORIZONTAL);
            conditionView.setBackgroundColor(ColorPalette.WHITE);
            conditionView.setCallback(new ConditionMenuView.ConditionCallback() {
                @Override
                public void onConditionPicked(DataNode record) {
                    // no record means the "more" entry was picked
                    if (CommonUtils.isNull((Object) record)) {
                        FragmentArgs args = FieldListFragment.newFieldListInstance(getFragment(), getFieldName(), getTitleKey(),
                                getMenuKey(), getCondition(), getMenus(), getSortData());
                        toFragment(FieldListFragment.class, args);
                    } else {
                        loadEstates();
                    }
                }
            });
            layoutRoot.addView(conditionView, ScreenUtil.LayoutParamsHelper.linearParams(-1, ScreenUtil.getDimensionPx(R.dimen.dp_40)));
        }
    }

    /**
     * Starts an asynchronous search by line name in the login's city, page 0, with up to 10
     * results; onBusLineSearched receives the reply. After the line is cleared (busLineItems
     * null), the same name can be searched again.
     */
    public void searchBusLine(String key) {
        // An empty key, or the same line name as the last search while its line is still set,
        // starts no new search.
        if (!CommonUtils.isEmptyString(key) && (!key.equals(busLineName) || busLineItems == null)) {
            busLineName = key;
            // Replacing busLineQuery makes any older reply still pending fail the equality check
            // in onBusLineSearched.
            busLineQuery = new BusLineQuery(key, BusLineQuery.SearchType.BY_LINE_NAME, App.loginInfo.getRawValue("TrueCityName"));
            busLineQuery.setPageSize(10);
            busLineQuery.setPageNumber(0);
            BusLineSearch bls = new BusLineSearch(context, busLineQuery);
            bls.setOnBusLineSearchListener(this);
            bls.searchBusLineAsyn();
        }
    }

    /**
     * Searches again by the id of the first line found; the list must be non-empty, which
     * onBusLineSearched checks before calling.
     */
    public void loadBusLineById(List<BusLineItem> list) {
        String id = list.get(0).getBusLineId();
        busLineQuery = new BusLineQuery(id, BusLineQuery.SearchType.BY_LINE_ID, App.loginInfo.getRawValue("TrueCityName"));
        BusLineSearch bls = new BusLineSearch(context, busLineQuery);
        bls.setOnBusLineSearchListener(this);
        bls.searchBusLineAsyn();
    }

    /**
     * Stores the target before the animation runs, so getViewRadiusKm and marker clicks use it at
     * once; onCameraChangeFinish then stores the camera's final position.
     */
    public void moveCamera(CameraPosition cp) {
        this.cameraPosition = cp;
        aMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
    }

    /**
     * Destroys the map view if it exists; any exception is ignored so super.finalize still runs.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (mapView != null) {
                mapView.onDestroy();
            }
        } catch (Exception e) {
        }
        super.finalize();
    }

    /**
     * Both adapter methods return null, so AMap draws its default info window.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    /**
     * Passed with getFieldName to FieldListFragment when the "more" entry is picked.
     */
    @Override
    public String getTitleKey() {
        return "RefEstateList/GetEstatMapMoreSearchItem";
    }

    @Override
    public String getFieldName() {
        return "地图搜索";
    }

    /**
     * Draws the line in leaf green, 6dp wide, with blank icons for buses and endpoints.
     */
    public class BusLineStyledOverlay extends BusLineOverlay {
        private int lineWidth = ScreenUtil.getDimensionPx(R.dimen.dp_6);

        public BusLineStyledOverlay(Context context, AMap aMap, BusLineItem busLineItem) {
            super(context, aMap, busLineItem);
        }

        @Override
        protected BitmapDescriptor getBusBitmapDescriptor() {
            return blankBitmap;
        }

        @Override
        protected int getBusColor() {
            return ColorPalette.LEAF_GREEN;
        }

        @Override
        protected float getBuslineWidth() {
            return lineWidth;
        }

        @Override
        protected BitmapDescriptor getEndBitmapDescriptor() {
            return blankBitmap;
        }

        @Override
        protected BitmapDescriptor getStartBitmapDescriptor() {
            return blankBitmap;
        }
    }

    /**
     * Updates the menu labels, then reloads the estates for the current camera.
     */
    @Override
    public void refreshMenus() {
        conditionView.refreshLabels();
        loadEstates();
    }

    /**
     * On first view creation it sets the title, inflates the layout, creates the map with the
     * saved bundle and wires the listeners once. It then moves to the login center at zoom 10; the
     * finish of that move brings the first load. A cached _Data result is replayed either way.
     */
    @Override
    public void onActivityCreated(int switchFrom, HashMap<String, Object> map) {
        super.onActivityCreated(switchFrom, map);
        if (ifCreateView()) {
            setTitle("地图找房");
            setTitleLeftBtn(R.drawable.mo_btn_back);
            resetMenus();
            mapView.onCreate(savedState);
            if (aMap == null) {
                aMap = mapView.getMap();
                hasMenus();
                aMap.getUiSettings().setZoomControlsEnabled(false);
                aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // A map tap hides the scroll panel that an info window click shows.
                        if (scrollView.isShown()) {
                            scrollView.setVisibility(View.GONE);
                        }
                    }
                });
            }
            aMap.setOnCameraChangeListener(this);
            moveCamera(CameraPosition.fromLatLngZoom(new LatLng(NumberUtils.parseDoubleOrZero(yPoint), NumberUtils.parseDoubleOrZero(xPoint)), 10));
        }
        searchResult = (Result) bundle.get("_Data");
        if (!CommonUtils.isNull(searchResult)) {
            showSearchResult(searchResult);
        }
    }

    /**
     * Handles only successful replies whose query matches busLineQuery; a stale reply for another
     * query is dropped silently. A name search with results chains to an id search; an id search
     * stores the lines and redraws the cached result so the line appears. Error codes map to
     * network, key or generic toasts.
     */
    @Override
    public void onBusLineSearched(BusLineResult result, int rCode) {
        if (rCode == com.amap.api.services.core.AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getQuery() != null && result.getQuery().equals(busLineQuery)) {
                if (result.getQuery().getCategory() == BusLineQuery.SearchType.BY_LINE_NAME) {
                    if (result.getPageCount() > 0 && result.getBusLines() != null
                            && result.getBusLines().size() > 0) {
                        busLineResult = result;
                        loadBusLineById(busLineResult.getBusLines());
                    } else {
                        UiUtils.showToast(context,
                                "对不起，没有搜索到相关数据！");
                    }
                } else if (result.getQuery().getCategory() == BusLineQuery.SearchType.BY_LINE_ID) {
                    this.busLineResult = result;
                    busLineItems = busLineResult.getBusLines();
                    reloadSearchResult();
                }
            } else if (result == null || result.getQuery() == null) {
                UiUtils.showToast(context,
                        "对不起，没有搜索到相关数据！");
            }
        } else if (rCode == com.amap.api.services.core.AMapException.CODE_AMAP_CLIENT_NETWORK_EXCEPTION) {
            UiUtils.showToast(context, "搜索失败,请检查网络连接！");
        } else if (rCode == com.amap.api.services.core.AMapException.CODE_AMAP_INVALID_USER_KEY) {
            UiUtils.showToast(context, "key验证无效！");
        } else {
            UiUtils.showToast(context, "未知错误，请稍后重试！");
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
    }


    /**
     * Records the final camera and reloads unless a district tap asked to skip this move. For
     * example, tapping a district sets suppressReload, zooms to 12, skips the load here and clears
     * the flag, so the next pan loads again.
     */
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
        if (!suppressReload) {
            loadEstates();
        }
        suppressReload = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }

    }

    /**
     * Keeps the bundle for mapView.onCreate, since the map view does not exist yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
    }

    @Override
    public void onDestroy() {
        // Removes the pending estate task before the fragment is torn down.
        removeTask(searchTask);
        super.onDestroy();
        if (mapView != null) {

        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        scrollView.setVisibility(View.VISIBLE);
    }


    @Override
    public void onMapLoaded() {

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only markers added by showMarkers carry a LinearLayout whose tag is the DataNode.
        // Other markers return false so the map keeps its default handling.
        if (marker.getObject() instanceof LinearLayout) {
            DataNode record = (DataNode) ((LinearLayout) marker.getObject()).getTag();
            // A non-empty DistrictName marks a district bubble; estate tags have no DistrictName.
            if (!record.isEmpty("DistrictName")) {
                CameraPosition cp = CameraPosition.fromLatLngZoom(marker.getPosition(), 12);
                suppressReload = true;
                moveCamera(cp);
            } else {
                suppressLoadingHint = true;
                // Recenters on the estate at the current zoom; the reload that follows runs
                // without a dialog, and the estate's detail screen opens with its EstateID.
                moveCamera(CameraPosition.fromLatLngZoom(marker.getPosition(), cameraPosition.zoom));
                toFragment(EstateInfoFragment.class, EstateInfoFragment.buildEstateData(getFragment(), record.getRawValue("EstateID")));
            }
            // True consumes the click, so the map does not also run its default marker handling.
            return true;
        }
        return false;
    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {

    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onPause() {
        // Passes the pause to the MapView, which must follow the fragment's lifecycle; mapView
        // stays null until resetMenus runs.
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }

    }

    @Override
    public void onResume() {
        // Resumes the MapView with the fragment, using the same null guard.
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Lets the MapView add its own state to the bundle that onCreate later receives.
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void restoreState() {
    }

}
