/*
 * Shows a map centred on a location passed in through the fragment arguments, marks it with a text
 * label, and lets the user search nearby points of interest by category. onActivityCreated reads
 * the description and coordinates, builds the category bar and result list, starts location
 * updates and creates the map. Tapping a category sets keyword and selectedIndex, which searchPoi
 * turns into an asynchronous PoiSearch bounded around center. onPoiSearched drops any result whose
 * query differs from the latest one, redraws the center marker, pins the results and fills the
 * list through updateList. A row tap pans to its pin, a pin tap starts a detail search that
 * rewrites the pin's snippet, and the right title button opens a route from the last received
 * location to the center.
 */
package com.cyrotor.bagency.fragment.estate;

import android.net.Uri;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.cyrotor.bagency.condition.BaseFragment;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.view.XListView;
import com.alvafen.base.ListAdapter2;
import com.alvafen.base.ReferralDetailFragment.FragmentArgs;
import com.alvafen.util.ActivityStarter;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.DateUtil;
import com.cyrotor.cces.util.NumberUtils;
import com.alvafen.util.ScreenUtil;
import com.alvafen.util.UiUtils;

import java.util.HashMap;
import java.util.List;

/**
 * Implements the map, location, search and list callbacks itself, so the fragment registers itself
 * as the listener in bindMapListeners, initMap, searchPoi, initViews and the location requests;
 * several of these callbacks are left empty.
 */
public class PoiMapFragment extends BaseFragment implements
        AMapLocationListener, AMap.InfoWindowAdapter, AMap.OnCameraChangeListener,
        AMap.OnInfoWindowClickListener, AMap.OnMapLoadedListener, AMap.OnMarkerClickListener,
        AMap.OnMarkerDragListener, PoiSearch.OnPoiSearchListener,
        XListView.XListViewListener, ListAdapter2.ViewFactory<PoiItem> {

    /**
     * Parallel to CATEGORY_KEYWORDS and the three icon arrays: index i in each refers to the same
     * category, and the button built for position i carries i as its tag, so all five arrays must
     * keep the same length and order (nine entries each).
     */
    private static final String[] CATEGORY_NAMES = { "银行", "公交", "地铁", "教育",
            "医院", "休闲", "购物", "健身", "美食", };

    /**
     * Search keyword for each category, looked up by the tapped button's index and sent as the
     * PoiSearch query keyword.
     */
    private static final String[] CATEGORY_KEYWORDS = { "银行", "公交", "地铁", "教育",
            "医院", "休闲", "购物", "健身", "美食", };

    /**
     * Icon for a category button while it is not selected; it is also restored on the previously
     * selected button when another one is tapped.
     */
    private static final int[] NORMAL_ICONS = { R.drawable.map_bank_normal,
            R.drawable.map_bus_normal, R.drawable.map_subway_normal,
            R.drawable.map_education_normal, R.drawable.map_hospital_normal,
            R.drawable.map_game_normal, R.drawable.map_shopping_normal,
            R.drawable.map_sport_normal, R.drawable.map_eating_normal, };

    /**
     * Icon swapped in on the tapped category button.
     */
    private static final int[] SELECTED_ICONS = { R.drawable.map_bank_selected,
            R.drawable.map_bus_selected, R.drawable.map_subway_selected,
            R.drawable.map_education_selected, R.drawable.map_hospital_selected,
            R.drawable.map_game_selected, R.drawable.map_shopping_selected,
            R.drawable.map_sport_selected, R.drawable.map_eating_selected, };

    /**
     * Pin bitmap for result markers of the selected category, chosen in addMarkers by
     * selectedIndex.
     */
    private static final int[] PIN_ICONS = { R.drawable.mappin_bank,
            R.drawable.mappin_transportation, R.drawable.mappin_subway,
            R.drawable.mappin_education, R.drawable.mappin_hospital,
            R.drawable.mappin_entertainment, R.drawable.mappin_shopping,
            R.drawable.mappin_sport, R.drawable.mappin_restaraunt, };

    /**
     * Packs the arguments that onActivityCreated reads back under the same three keys, with event
     * type 1001. px ends up as the longitude and py as the latitude, since initMap builds the
     * center as LatLng(yPoint, xPoint).
     */
    public static FragmentArgs buildDescribeData(BaseFragment invoker,
                                                 String describe, String px, String py) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("describe", describe);
        data.put("xPoint", px);
        data.put("yPoint", py);
        return BaseFragment.newInstanceData(invoker, 1001, data);
    }

    private AMap aMap;
    private MapView mapView;
    private View rootView;
    private String describe;
    private String xPoint, yPoint;
    /**
     * Map center from the arguments; both the center marker and the 3000 m search bound are placed
     * on it.
     */
    private LatLng center;
    /**
     * Kept from onCreate because the MapView is only created later, in initMap, and needs the
     * bundle for its own onCreate.
     */
    private Bundle savedState;
    /**
     * Last fix reported by onLocationChanged; null until one arrives, which makes startNavigation
     * show a wait message.
     */
    private AMapLocation location;
    /**
     * The most recent query; onPoiSearched compares each result's query with it to ignore answers
     * to older searches.
     */
    private PoiSearch.Query query;
    private PoiResult result;
    private String keyword;
    private String subKeyword;
    /**
     * One-based page counter; searchPoi subtracts one before setting it on the query, and
     * onPoiSearched treats pageNum == 1 as a refresh.
     */
    private int pageNum;

    private LinearLayout typeLayout, mapContainer;
    /**
     * Index 0 is the unselected label color, index 1 the selected one.
     */
    private int[] categoryColors = {
            ScreenUtil.getColor(R.color.text_222222),
            ScreenUtil.getColor(R.color.bg_titlebar) };
    /**
     * -1 means no category chosen yet; the category click listener skips resetting an old button
     * in that case.
     */
    private int selectedIndex = -1;
    /**
     * Filled by buildCategoryButtons; each entry has the icon as child 0 and the label as child 1,
     * which the click listener relies on when it casts them.
     */
    private LinearLayout[] categoryViews = new LinearLayout[CATEGORY_NAMES.length];
    private View listLayout, errorLayout;
    private XListView listView;
    private ListAdapter2<PoiItem> adapter;
    /**
     * Moves the highlight from the old category to the tapped one, then switches the search to
     * that category's keyword with an empty subKeyword.
     */
    private View.OnClickListener categoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (Integer) v.getTag();
            if (selectedIndex > -1) {
                ((ImageView) categoryViews[selectedIndex].getChildAt(0))
                        .setImageResource(NORMAL_ICONS[selectedIndex]);
                ((TextView) categoryViews[selectedIndex].getChildAt(1))
                        .setTextColor(categoryColors[0]);
            }
            selectedIndex = index;
            ((ImageView) categoryViews[selectedIndex].getChildAt(0))
                    .setImageResource(SELECTED_ICONS[selectedIndex]);
            ((TextView) categoryViews[selectedIndex].getChildAt(1))
                    .setTextColor(categoryColors[1]);

            keyword = CATEGORY_KEYWORDS[index];
            subKeyword = "";
            // On the first tap the list area is still GONE from initViews, so it is shown and
            // onRefresh starts the search directly; later taps only go through refreshPoiList.
            if (listLayout.getVisibility() != View.VISIBLE) {
                listLayout.setVisibility(View.VISIBLE);
                if (listView.getVisibility() != View.VISIBLE) {
                    listView.setVisibility(View.VISIBLE);
                }
                refreshPoiList();
                onRefresh();
            } else {
                if (listView.getVisibility() != View.VISIBLE) {
                    listView.setVisibility(View.VISIBLE);
                }
                refreshPoiList();
            }
        }
    };

    /**
     * Maps each pin's PoiItem to its Marker so a list row can open the matching info window;
     * cleared and refilled by addMarkers.
     */
    private HashMap<PoiItem, Marker> markerMap = new HashMap<PoiItem, Marker>();
    /**
     * Row tap: pans to the item's point while keeping the current zoom, then opens the pin's info
     * window if the item has a marker and it is not already open.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PoiViewHolder viewHolder = (PoiViewHolder) v.getTag();
            // viewHolder.index is set in bindView, so it is the adapter position of the row last
            // bound to this view.
            PoiItem poiItem = adapter.getItemAt(viewHolder.index);
            float zoom = aMap.getCameraPosition().zoom;
            moveCamera(CameraPosition.fromLatLngZoom(new LatLng(poiItem
                    .getLatLonPoint().getLatitude(), poiItem.getLatLonPoint()
                    .getLongitude()), zoom));
            // Rows without an entry in markerMap only move the camera.
            if (markerMap.containsKey(poiItem)) {
                Marker marker = markerMap.get(poiItem);
                if (!marker.isInfoWindowShown()) {
                    marker.showInfoWindow();
                }
            }
        }
    };

    /**
     * The pin last tapped; onPoiItemDetailSearched writes the detail text into its snippet.
     */
    private Marker selectedMarker;
    /**
     * Replaced on every searchPoi; searchPoiDetail reuses the latest instance.
     */
    private PoiSearch poiSearch;
    /**
     * Items of the last result that matched query; onMarkerClick only requests details while it
     * holds at least one item.
     */
    private List<PoiItem> pois;
    /**
     * Null while location updates are off; onResume uses that to decide whether to request them
     * again.
     */
    private LocationManagerProxy locationManager = null;

    /**
     * Builds a web route link with the start and end as latitude,longitude pairs and opens it with
     * a view intent, so whatever app handles the link shows the route.
     */
    public static final void openNavigation(Context context,
                                            String description, String from_lat, String from_lng,
                                            String to_lat, String to_lng) {
        String uri;
        uri = "http://m.amap.com/?from=" + from_lat + "," + from_lng
                + "(from)&to=" + to_lat + "," + to_lng + "(to)";
        ActivityStarter.startActivity(context, Uri.parse(uri), ActivityStarter.buildViewIntent(Uri.parse(uri)));
    }

    /**
     * Adds one pin per item, all sharing a single bitmap from PIN_ICONS[selectedIndex], so a
     * category must already be selected (index -1 is out of range). Old pins are not removed here;
     * onPoiSearched clears the map through showCenterMarker first.
     */
    private void addMarkers(List<PoiItem> pois) {
        markerMap.clear();
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
                .fromBitmap(BitmapFactory.decodeResource(getResources(),
                        PIN_ICONS[selectedIndex]));
        Marker marker;
        for (int i = 0, count = pois.size(); i < count; i++) {
            PoiItem poiItem = pois.get(i);
            marker = aMap.addMarker(new MarkerOptions().icon(bitmapDescriptor)
                    .position(new LatLng(poiItem.getLatLonPoint().getLatitude(),
                            poiItem.getLatLonPoint().getLongitude())));
            // The snippet starts as the title, and the item is attached as the marker object,
            // which is how onMarkerClick tells result pins from the center marker.
            marker.setSnippet(poiItem.getTitle());
            marker.setObject(poiItem);
            markerMap.put(poiItem, marker);
        }
    }

    /**
     * With isRefresh, null means failure and shows the error state, an empty list shows the empty
     * state, and otherwise the list is replaced; without it, only a non-empty page is appended and
     * anything else leaves the list as is. Example: a refresh with 30 items replaces the list,
     * while a later page with no items changes nothing.
     */
    private void updateList(List<PoiItem> dataList, boolean isRefresh) {
        stopListRefresh();
        if (isRefresh) {
            if (dataList == null) {// Error view
                showLoadState(-1);
            } else if (dataList.size() == 0) {// Empty view
                showLoadState(0);
            } else {
                adapter.setItems(dataList);
                showListLayout();
            }
        } else {
            if (!CommonUtils.isEmptyList(dataList)) {
                adapter.addItems(dataList);
                showListLayout();
            }
        }
    }

    /**
     * Unregisters this listener before destroying the proxy, and nulls the field in every case so
     * onResume can tell that updates are off.
     */
    private void stopLocation() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager.destory();
        }
        locationManager = null;
    }

    /**
     * Builds the map only while no MapView exists; after onDestroy sets mapView to null, the next
     * call creates a new one in the kept container.
     */
    private void initMap() {
        if (mapView == null) {
            mapView = new MapView(context);
            mapContainer.addView(mapView,
                    ScreenUtil.LayoutParamsHelper.linearMatchFill());

            // MapView.onCreate runs before getMap and before any listener or camera call on the
            // map.
            mapView.onCreate(savedState);
            aMap = mapView.getMap();
            bindMapListeners();

            aMap.getUiSettings().setZoomControlsEnabled(false);

            aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                }
            });

            // 对amap添加移动屏幕中心时的响应，请自行实现
            aMap.setOnCameraChangeListener(this);

            // yPoint is the latitude and xPoint the longitude. Example: xPoint "10.5" and yPoint
            // "20.25" give LatLng(20.25, 10.5), shown at zoom 14.
            center = new LatLng(NumberUtils.parseDoubleOrZero(yPoint),
                    NumberUtils.parseDoubleOrZero(xPoint));
            this.moveCamera(CameraPosition.fromLatLngZoom(center, 14));
            // Drawn after the camera move; showCenterMarker clears the map first.
            showCenterMarker();
        }
    }

    /**
     * Inflates the layout into layoutRoot and wires up the list; the list area stays GONE until
     * the first category tap, and pull-to-load-more is turned off.
     */
    private void initViews() {
        rootView = getLayoutInflater().inflate(R.layout.map_location,
                null);

        mapContainer = (LinearLayout) rootView.findViewById(R.id.layout_map);
        typeLayout = (LinearLayout) rootView
                .findViewById(R.id.layout_types);
        listLayout = rootView.findViewById(R.id.list_layout);
        errorLayout = rootView.findViewById(R.id.list_layout_error);
        listView = (XListView) rootView.findViewById(R.id.list);

        listLayout.setVisibility(View.GONE);
        // The adapter starts with no items and makes its rows through this fragment's createView
        // and bindView.
        adapter = new ListAdapter2<PoiItem>(context, null, this);
        listView.setAdapter(adapter);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        listView.setDividerHeight(0);
        listView.setXListViewListener(this);

        layoutRoot.addView(rootView,
                ScreenUtil.LayoutParamsHelper.linearMatchFill());

        buildCategoryButtons();
    }

    /**
     * Needs a location fix; until onLocationChanged has stored one it only shows a wait message.
     * The route runs from the current fix to the destination (yPoint, xPoint), latitude first.
     */
    private void startNavigation() {
        if (location == null) {
            UiUtils.showToast(context, "正在定位中，请稍等...");
            return;
        }

        openNavigation(context, describe, "" + location.getLatitude(), ""
                + location.getLongitude(), yPoint, xPoint);
    }

    /**
     * Registers this fragment for marker drag and click, info window click, map loaded and info
     * window content; the camera and map click listeners are set in initMap.
     */
    private void bindMapListeners() {
        aMap.setOnMarkerDragListener(this);
        aMap.setOnMapLoadedListener(this);
        aMap.setOnMarkerClickListener(this);
        aMap.setOnInfoWindowClickListener(this);
        aMap.setInfoWindowAdapter(this);
    }

    /**
     * Clears every overlay, result pins included, then adds one marker drawn from the describe
     * label at center. The label view is kept as the marker object so onMarkerClick can recognise
     * this marker.
     */
    private void showCenterMarker() {
        aMap.clear();
        LinearLayout markerView = createMarkerView(context);
        Marker marker = aMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromView(markerView))
                .position(center));
        marker.setObject(markerView);
    }

    /**
     * Creates one equal-width vertical button per category: a 28dp icon added first (child 0) and
     * a wrap-content label second (child 1). The tag is the category index that the click listener
     * reads back.
     */
    private void buildCategoryButtons() {
        int padding = ScreenUtil.getDimensionPx(R.dimen.dp_12);
        LinearLayout.LayoutParams params = ScreenUtil.LayoutParamsHelper.linearWeighted(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        LinearLayout.LayoutParams paramsI = ScreenUtil.LayoutParamsHelper.linearParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams paramsT = ScreenUtil.LayoutParamsHelper.linearParams(
                ScreenUtil.getDimensionPx(R.dimen.dp_28),
                ScreenUtil.getDimensionPx(R.dimen.dp_28));

        int length = CATEGORY_NAMES.length;
        LinearLayout layout;
        ImageView ivImage;
        TextView tvText;
        for (int i = 0; i < length; i++) {
            layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            layout.setPadding(padding, 0, padding, 0);

            ivImage = new ImageView(context);
            ivImage.setImageResource(NORMAL_ICONS[i]);
            layout.addView(ivImage, paramsT);

            tvText = new TextView(context);
            tvText.setText(CATEGORY_NAMES[i]);
            tvText.setTextSize(10);
            tvText.setTextColor(categoryColors[0]);

            layout.setOnClickListener(categoryClickListener);
            layout.setTag(i);

            layout.addView(tvText, paramsI);
            categoryViews[i] = layout;

            typeLayout.addView(layout, params);
        }

    }

    /**
     * Resets to page 1. If the list is showing it calls startRefresh on it; otherwise
     * showListLayout swaps the error view for the list.
     */
    private void refreshPoiList() {
        pageNum = 1;
        if (listView.getVisibility() == View.VISIBLE) {
            if (adapter.getCount() > 0) {
                listView.startRefresh();
            } else {
                listView.startRefresh();
            }
        } else {
            showListLayout();
        }
    }

    /**
     * Hides the error or empty view and shows the list.
     */
    private void showListLayout() {
        errorLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates a row once and attaches a holder and the shared row click listener; bindView fills
     * it in for each position.
     */
    @Override
    public View createView(Context context, int pos, LayoutInflater layoutInflater,
                           PoiItem data) {
        View rootView = getLayoutInflater().inflate(
                R.layout.item__map_location, null);
        PoiViewHolder viewHolder = new PoiViewHolder();
        viewHolder.title = (TextView) rootView.findViewById(R.id.inner_title);
        viewHolder.content = (TextView) rootView.findViewById(R.id.inner_content);
        rootView.setOnClickListener(itemClickListener);
        rootView.setTag(viewHolder);
        return rootView;
    }

    @Override
    public View bindView(Context context, int pos, View rootView, PoiItem data) {
        PoiViewHolder viewHolder = (PoiViewHolder) rootView.getTag();
        // Stored so itemClickListener can map a tap back to the adapter item.
        viewHolder.index = pos;
        viewHolder.title.setText(data.getTitle());
        viewHolder.content.setText(data.getSnippet());
        return rootView;
    }

    /**
     * BitmapDescriptorFactory.fromView renders this view into the marker bitmap, so its text is
     * fixed when the marker is added: at most 150dp wide and two lines, ending in an ellipsis.
     */
    public LinearLayout createMarkerView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(12);
        textView.setMaxWidth(ScreenUtil.dpToPx(150));
        textView.setMaxLines(2);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        int hor = ScreenUtil.dpToPx(4);
        int ver = ScreenUtil.dpToPx(2);
        textView.setPadding(hor, ver, hor, ver);
        layout.addView(textView);
        textView.setText(describe);
        layout.setBackgroundResource(R.drawable.bg_mark_for_map);
        return layout;
    }

    /**
     * Pull-to-refresh and the error view both restart the current category from page 1.
     */
    @Override
    public void onRefresh() {
        pageNum = 1;
        searchPoi(keyword, subKeyword, pageNum);
    }

    /**
     * Clears the list and hides it with INVISIBLE. State -1 shows the failure text and 0 the empty
     * text, and in both cases tapping the error view retries through onRefresh; other values leave
     * the error view as it was.
     */
    protected void showLoadState(int state) {
        listView.setVisibility(View.INVISIBLE);
        adapter.setItems(null);
        listView.setPageInfo(-1, 0, 0);
        if (state == -1) {
            errorLayout.setVisibility(View.VISIBLE);
            ((TextView) errorLayout.findViewById(R.id.inner_text)).setText("加载失败，点我刷新");
            errorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRefresh();
                }
            });
        } else if (state == 0) {
            errorLayout.setVisibility(View.VISIBLE);
            ((TextView) errorLayout.findViewById(R.id.inner_text))
                    .setText("没有所搜到相关的数据，点我刷新");
            errorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRefresh();
                }
            });
        }
        listView.setPullLoadEnable(false);
    }

    /**
     * Animates from the current camera instead of jumping.
     */
    public void moveCamera(CameraPosition position) {
        aMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    /**
     * The answer arrives in onPoiItemSearched.
     */
    public void searchPoiDetail(String poiId) {
        if (poiSearch != null && poiId != null) {
            poiSearch.searchPOIIdAsyn(poiId);
        }
    }

    /**
     * Each call makes a new query and PoiSearch, so only the newest query matches in
     * onPoiSearched. Pages hold 30 items, and the one-based page is reduced by one before it is
     * set (page 1 becomes 0). The search uses the city from the CityName setting and is bounded to
     * 3000 m around center.
     */
    public void searchPoi(String keyWord, String area, int page) {
        query = new PoiSearch.Query(keyWord, area, App.getSetting("CityName"));
        query.setPageSize(30);
        query.setPageNum(page - 1);

        poiSearch = new PoiSearch(context, query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(center.latitude,
                center.longitude), 3000, true));
        poiSearch.searchPOIAsyn();
    }

    /**
     * Requests the page after pageNum with the current keyword.
     */
    @Override
    public void onLoadMore() {
        searchPoi(keyword, subKeyword, pageNum + 1);
    }

    /**
     * Ends both the pull-refresh and load-more indicators and stamps the refresh time with the
     * current time; updateList calls it before every list change.
     */
    @SuppressWarnings("deprecation")
    public void stopListRefresh() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(DateUtil.formatNow());
    }

    @Override
    protected void finalize() throws Throwable {
        if (mapView != null) {
            try {
                mapView.onDestroy();
            } catch (Exception e) {
            }
        }
        super.finalize();
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Returning null from both info window methods leaves the map's default info window in
        // use.
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    /**
     * Reads the arguments packed by buildDescribeData. Views, title buttons and location updates
     * are set up only when ifCreateView() is true, but initMap runs every time and builds a map
     * only if none exists.
     */
    @Override
    public void onActivityCreated(int eventType, HashMap<String, Object> data) {
        super.onActivityCreated(eventType, data);
        describe = (String) data.get("describe");
        xPoint = (String) data.get("xPoint");
        yPoint = (String) data.get("yPoint");

        if (ifCreateView()) {
            setTitle("地图");
            setTitleLeftBtn(R.drawable.mo_btn_back);
            setTitleRightBtn("导航");

            initViews();

            locationManager = LocationManagerProxy.getInstance(context);
            // Asks for updates every 2000 ms or 10 m through the "lbs" provider; fixes arrive in
            // onLocationChanged(AMapLocation).
            locationManager.requestLocationUpdates(
                    "lbs", 2000, 10, this);
        }

        initMap();
    }

    @Override
    public void onCameraChange(CameraPosition position) {
    }

    @Override
    public void onCameraChangeFinish(CameraPosition position) {
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedState = savedInstanceState;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The page keeps its views when it comes back from the page stack, so the destroyed map
        // leaves its container and initMap builds a new one then.
        if (mapView != null) {
            mapView.onDestroy();
            mapContainer.removeView(mapView);
            mapView = null;
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
    }

    public void onLocationChanged(Location location) {
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        if (location != null) {
            this.location = location;
        }
    }

    @Override
    public void onMapLoaded() {
    }

    /**
     * A result pin starts a detail search when the current result has items, and returning false
     * lets the map do its default handling of the tap. Only the center marker, whose object is its
     * label view, returns true and so consumes the tap.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.getObject() instanceof PoiItem && pois != null && pois.size() > 0) {
            selectedMarker = marker;
            searchPoiDetail(((PoiItem) marker.getObject()).getPoiId());
        }
        return marker.getObject() instanceof LinearLayout;
    }

    @Override
    public void onMarkerDrag(Marker arg0) {
    }

    @Override
    public void onMarkerDragEnd(Marker arg0) {
    }

    @Override
    public void onMarkerDragStart(Marker arg0) {
    }

    /**
     * Location updates stop on every pause and the manager is destroyed; onResume requests them
     * again.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopLocation();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    /**
     * Wraps the item as a PoiItemDetail, or passes null, so a single handler serves this callback.
     */
    @Override
    public void onPoiItemSearched(com.amap.api.services.core.PoiItem item, int rCode) {
        onPoiItemDetailSearched(item == null ? null : new PoiItemDetail(item), rCode);
    }

    public void onPoiItemDetailSearched(PoiItemDetail result, int rCode) {
        // The toast texts treat CODE_AMAP_SUCCESS as success, a network exception as a network failure
        // and CODE_AMAP_INVALID_USER_KEY as an invalid key.
        if (rCode == com.amap.api.services.core.AMapException.CODE_AMAP_SUCCESS) {
            if (result != null) {
                // Only a marker tapped through onMarkerClick receives the text.
                if (selectedMarker != null) {
                    StringBuffer buffer = new StringBuffer(result.getSnippet());

                    // With group-buy or discount data, the first entry of each list is appended to
                    // the snippet; otherwise the text is replaced with address, phone and type
                    // lines.
                    if ((result.getGroupbuys() != null && result.getGroupbuys()
                            .size() > 0)
                            || (result.getDiscounts() != null && result
                            .getDiscounts().size() > 0)) {
                        if (result.getGroupbuys() != null
                                && result.getGroupbuys().size() > 0) {
                            buffer.append("\n团购："
                                    + result.getGroupbuys().get(0).getDetail());
                        }
                        if (result.getDiscounts() != null
                                && result.getDiscounts().size() > 0) {
                            buffer.append("\n优惠："
                                    + result.getDiscounts().get(0).getDetail());
                        }
                    } else {
                        buffer = new StringBuffer("地址：" + result.getSnippet()
                                + "\n电话：" + result.getTel() + "\n类型："
                                + result.getTypeDes());
                    }

                    // The text is only applied when the detail has a deep type; without one a
                    // no-data toast is shown.
                    if (result.getDeepType() != null) {
                        selectedMarker.setSnippet(buffer.toString());
                    } else {
                        UiUtils.showToast(context,
                                "对不起，没有搜索到相关数据！");
                    }
                }
            } else {
                UiUtils.showToast(context, "对不起，没有搜索到相关数据！");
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
    public void onPoiSearched(PoiResult result, int rCode) {
        // Results whose query differs from the latest searchPoi query are dropped before anything
        // changes, so a slow answer for an earlier category cannot replace the current pins or
        // list.
        if (result != null && result.getQuery() != null && !result.getQuery().equals(query)) {
            return;
        }
        // Clearing here removes the previous pins on every outcome, leaving only the center marker
        // unless new pins follow.
        showCenterMarker();
        if (rCode == com.amap.api.services.core.AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getQuery() != null) {
                if (result.getQuery().equals(query)) {
                    this.result = result;
                    pois = this.result.getPois();
                    List<SuggestionCity> suggestionCities = this.result.getSearchSuggestionCitys();
                    if (pois != null && pois.size() > 0) {
                        addMarkers(pois);
                        // pageNum == 1 makes this a refresh that replaces the list.
                        updateList(pois, pageNum == 1);
                        return;
                    } else if (suggestionCities != null
                            && suggestionCities.size() > 0) {
                        UiUtils.showToast(context,
                                "对不起，没有搜索到相关数据！");
                    } else {
                        UiUtils.showToast(context,
                                "对不起，没有搜索到相关数据！");
                    }
                }
            } else {
                UiUtils.showToast(context, "对不起，没有搜索到相关数据！");
            }
        } else if (rCode == com.amap.api.services.core.AMapException.CODE_AMAP_CLIENT_NETWORK_EXCEPTION) {
            UiUtils.showToast(context, "搜索失败,请检查网络连接！");
        } else if (rCode == com.amap.api.services.core.AMapException.CODE_AMAP_INVALID_USER_KEY) {
            UiUtils.showToast(context, "key验证无效！");
        } else {
            UiUtils.showToast(context, "未知错误，请稍后重试！");
        }
        // Reached on every outcome except a non-empty current result, and on page 1 this shows the
        // error view.
        updateList(null, pageNum == 1);
    }

    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onResume() {
        // Resumes the map and restarts location updates that onPause stopped; both happen only
        // when a map exists.
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
            if (locationManager == null) {
                locationManager = LocationManagerProxy.getInstance(context);
                locationManager.requestLocationUpdates(
                        "lbs", 2000, 10, this);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Lets the map save its own state into the same bundle, which onCreate later keeps in
        // savedState.
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void titleRightOnClick() {
        // The right title button, labelled in onActivityCreated, starts navigation.
        startNavigation();
    }

    /**
     * Holds a row's views and its current adapter position.
     */
    private static class PoiViewHolder {
        int index;
        TextView title, content;
    }

}
