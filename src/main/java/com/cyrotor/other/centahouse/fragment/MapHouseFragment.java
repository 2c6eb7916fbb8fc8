/*
 * Shows housing data on an AMap map as markers and re-queries the server each time the camera
 * comes to rest, with an optional subway line drawn under the markers. onActivityCreated builds
 * the view and the map, and restoreCameraState moves the camera; the end of that move reaches
 * onCameraChangeFinish, which calls queryHouses. queryHouses runs a SafeTask against the mobile
 * API, and showResult fills the condition bar from the first reply and passes the rows to
 * drawMarkers. Condition choices move the camera or start a two-step bus line search, whose reply
 * sets busLineItems and redraws the last result so the line and the markers appear together. The
 * camera position is saved into bundle on pause and read back when the map is rebuilt.
 */
package com.cyrotor.other.centahouse.fragment;

import static com.cyrotor.cces.util.NumberUtils.parseDoubleOrZero;
import static com.cyrotor.cces.util.NumberUtils.parseFloatOrZero;
import static com.cyrotor.other.centahouse.util.CommonUtils.isEmptyList;
import static com.cyrotor.other.centahouse.util.CommonUtils.isEmptyString;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMap.InfoWindowAdapter;
import com.amap.api.maps2d.AMap.OnCameraChangeListener;
import com.amap.api.maps2d.AMap.OnInfoWindowClickListener;
import com.amap.api.maps2d.AMap.OnMapClickListener;
import com.amap.api.maps2d.AMap.OnMapLoadedListener;
import com.amap.api.maps2d.AMap.OnMarkerClickListener;
import com.amap.api.maps2d.AMap.OnMarkerDragListener;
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
import com.amap.api.services.busline.BusLineQuery.SearchType;
import com.amap.api.services.busline.BusLineResult;
import com.amap.api.services.busline.BusLineSearch;
import com.amap.api.services.busline.BusLineSearch.OnBusLineSearchListener;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.other.centahouse.BaseFragment;
import com.cyrotor.other.centahouse.ColorPalette;
import com.cyrotor.other.centahouse.ConditionView;
import com.cyrotor.other.centahouse.fragment.notmix.CH_EstateInfoFragment;
import com.cyrotor.other.centahouse.util.ScreenUtils;
import com.cyrotor.other.centahouse.util.SearchQuery;

import java.util.List;

public class MapHouseFragment extends BaseFragment implements InfoWindowAdapter,
		OnCameraChangeListener, OnInfoWindowClickListener, OnMapLoadedListener, OnMarkerClickListener,
		OnMarkerDragListener, OnBusLineSearchListener {

	private Bundle savedState;
	private ViewGroup scrollView;
	private View contentView;
	private MapView mapView;
	private AMap aMap;
	private ConditionView conditionView;
	private CameraPosition cameraPosition;
    private List<DataNode> searchItems;

	private SafeTask queryTask;
	private BusLineResult busLineResult;// 公交线路搜索返回的结果
	private BusLineQuery busLineQuery;// 公交线路查询的查询类
	private List<BusLineItem> busLineItems = null;
	private String cityCode = App.getSetting("CityCode");
	private String lineName;

	private boolean ignoreCameraChange;
	private Result lastResult;
	private DataNode relationData;
    private DataNode houseData;

	private FrameLayout pullDownMenu;

	private static int markerSize = ScreenUtils.getDimensionSize(R.dimen.dp_60);
	private static Typeface boldTypeface = Typeface.defaultFromStyle(Typeface.BOLD);

	/**
	 * circle 1 builds a district bubble: the large bold count sits above the name, and the view is
	 * at least markerSize square. Any other value builds an estate label with the name above the
	 * price. The row is set as the layout's tag so that onMarkerClick can read it back from the
	 * marker object.
	 */
	public static LinearLayout createMarkerView(Context context, int circle, DataNode datarow) {
		LinearLayout v = new LinearLayout(context);
		v.setOrientation(LinearLayout.VERTICAL);
		v.setGravity(Gravity.CENTER);
		v.setTag(datarow);

		TextView line1 = new TextView(context);
		line1.setTextColor(Color.WHITE);
		line1.setGravity(Gravity.CENTER);
		line1.setTag(datarow);

		TextView line2 = new TextView(context);
		line2.setTextColor(Color.WHITE);
		line2.setGravity(Gravity.CENTER);
		line2.setTypeface(boldTypeface);

		if (circle == 1) {
			line1.setTextSize(11);
			line2.setTextSize(17);
			v.setMinimumWidth(markerSize);
			v.setMinimumHeight(markerSize);
			line1.setText(datarow.getValueOrEmpty("DistrictName"));
			line2.setText(datarow.getValueOrEmpty("EstateCount"));
			v.addView(line2);
			v.addView(line1);
			v.setBackgroundResource(R.drawable.ch__bg_overitem_circle);
		} else {
			line1.setTextSize(11);
			line2.setTextSize(11);
			line1.setText(datarow.getValueOrEmpty("EstateName"));
			line2.setText(datarow.getValueOrEmpty("APrices"));
			v.addView(line1);
			v.addView(line2);
			v.setBackgroundResource(R.drawable.ch__bg_overitem);
		}

		return v;
	}

	/**
	 * Wraps the node under the "_Data" child, the same key that onActivityCreated reads houseData
	 * from.
	 */
	public static DataHolder createRelationData(BaseFragment baseFragment, DataNode relationData) {
		DataHolder holder = new DataHolder();
		DataNode relation = new DataNode();
		relation.putChild("_Data", relationData);
		setRelationData(baseFragment.getMyData(), holder, relation);
		return holder;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	@Override
	public void onActivityCreated(int code, Bundle savedInstanceState) {
		super.onActivityCreated(code, savedInstanceState);
        // relationData comes from the bundle backup; houseData is its "_Data" child, which
        // createRelationData puts in.
        relationData = getRelationData(bundle.getBackup());
        houseData = relationData.getChild("_Data");
		if (ifCreateView()) {
            initView();
        } else if (aMap == null) {
			// Back from the page stack: the map that onDestroy destroyed is replaced.
			mapView = replaceMapView(mapView, savedState);
		}

		// The map and its listeners are set up once per map view. restoreCameraState's move then
		// starts the first query through onCameraChangeFinish.
		if (aMap == null) {
			aMap = mapView.getMap();
			setListeners();
			aMap.getUiSettings().setZoomControlsEnabled(false);
			aMap.setOnMapClickListener(new OnMapClickListener() {
				@Override
				public void onMapClick(LatLng latLng) {
					// Tapping the map hides the list that onInfoWindowClick shows.
					if (scrollView.isShown()) {
						scrollView.setVisibility(View.GONE);
					}
				}
			});

			aMap.setOnCameraChangeListener(this);
			restoreCameraState();
		}

	}

    private void initView() {
        // Inflation and listener setup happen once; later calls reuse contentView.
        if (contentView == null) {
            contentView = getLayoutInflater().inflate(R.layout.ch__map_house_list, null);
            // 设置顶部Title
            TextView header = (TextView) contentView.findViewById(R.id.titlebar_title);
            header.setText("地图找房");

            View back = contentView.findViewById(R.id.titlebar_back);
            back.setVisibility(View.VISIBLE);
            // Clicks on the back button and the title both go to onClick, where only the back
            // button has a case.
            back.setOnClickListener(this);
            contentView.findViewById(R.id.titlebar_title).setOnClickListener(this);

            scrollView = (ViewGroup) contentView.findViewById(R.id.scrollview);
            pullDownMenu = (FrameLayout) contentView.findViewById(R.id.pulldownmenu);

            mapView = (MapView) contentView.findViewById(R.id.map);

            conditionView = (ConditionView) contentView.findViewById(R.id.layout_condition);
            conditionView.setBackgroundColor(ColorPalette.CORAL_ORANGE);
            conditionView.setDraneRenView(pullDownMenu);
            conditionView.setCallback(new ConditionView.SelectionCallback() {
                @Override
                public void onSelected(DataNode data) {
                    // Only geographic-area choices move the camera or change the drawn line; any
                    // other choice falls through to the query at the end.
                    if (data != null && "GeographicArea".equals(data.getRawValue("OpField"))) {
                        if (data.getChild("_Level") != null) {
                            // 地铁条件
                            if ("SubwayInfo".equals(data.getChild("_Level").getRawValue("OpField"))) {
                                DataNode subwayLine = data.getChild("_Level_2");
                                DataNode subwayStation = data.getChild("_Level_3");

                                // With a station chosen, the zoom is 13 if the station has a Name
                                // and 12 if it does not, and the camera moves only when X is
                                // present. Y is used as latitude and X as longitude.
                                if (subwayStation != null) {
                                    if (!subwayStation.isEmpty("X")) {
                                        int zoom = isEmptyString(subwayStation.getValue("Name")) ? 12
                                                : 13;
                                        moveCamera(CameraPosition.fromLatLngZoom(
                                                new LatLng(
                                                        parseDoubleOrZero(subwayStation
                                                                .getRawValue("Y")),
                                                        parseDoubleOrZero(subwayStation
                                                                .getRawValue("X"))), zoom));
                                    }

                                    // The early return skips the immediate query. The camera
                                    // move's finish issues it instead, so when X was empty and no
                                    // move happened, this choice starts no query.
                                    searchBusLine(subwayLine.getValueOrEmpty("Remark"));
                                    return;
                                } else {
                                    // A line entry with no Name drops any drawn line, redraws the
                                    // markers without it and recentres at zoom 12 if it has
                                    // coordinates. A named line is looked up by its Remark.
                                    if (isEmptyString(subwayLine.getValue("Name"))) {
                                        busLineItems = null;
                                        redisplayResult();
                                        if (!subwayLine.isEmpty("X")) {
                                            moveCamera(CameraPosition.fromLatLngZoom(new LatLng(parseDoubleOrZero(subwayLine.getRawValue("Y")), parseDoubleOrZero(subwayLine.getRawValue("X"))), 12));
                                        }
                                    } else {
                                        searchBusLine(subwayLine.getValueOrEmpty("Remark"));
                                    }
                                }
                            } else {
                                // Leaving the subway branch drops the line, and redisplaying the
                                // last result clears it from the map, because drawMarkers clears
                                // everything before drawing.
                                busLineItems = null;
                                redisplayResult();

                                DataNode first = data.getChild("_Level_2");
                                DataNode second = data.getChild("_Level_3");
                                // Without a third level the camera centres on the second level
                                // when it has an X. A third level with a Name is centred on
                                // without checking X; one without a Name is centred on only if it
                                // has an X.
                                if (second == null) {
                                    if (!first.isEmpty("X")) {
                                        LatLng old = new LatLng(parseDoubleOrZero(first.getRawValue("Y")), parseDoubleOrZero(first.getRawValue("X")));
                                        moveCamera(CameraPosition.fromLatLngZoom(old, 12));
                                    }
                                } else {
                                    if (!isEmptyString(second.getValue("Name"))) {
                                        moveCamera(CameraPosition.fromLatLngZoom(new LatLng(parseDoubleOrZero(second.getRawValue("Y")), parseDoubleOrZero(second.getRawValue("X"))), 12));
                                    } else {
                                        if (!second.isEmpty("X")) {
                                            moveCamera(CameraPosition.fromLatLngZoom(new LatLng(parseDoubleOrZero(second.getRawValue("Y")), parseDoubleOrZero(second.getRawValue("X"))), 12));
                                        }
                                    }
                                }
                            }
                        } else {
                            busLineItems = null;
                            redisplayResult();
                        }
                    }
                    // moveCamera has already stored the destination in cameraPosition, so this
                    // query uses the new centre. The animation's finish then queries again, and
                    // queryHouses drops the earlier task first.
                    queryHouses();
                }
            });

            // Passes the state kept in onCreate to the map view's own lifecycle.
            mapView.onCreate(savedState);
            layoutRoot.addView(contentView, ScreenUtils.createMatchParentLayoutParams());
        }
    }

	private void showResult(Result result) {
		// Kept so that redisplayResult can redraw the same rows after the bus line changes.
		lastResult = result;

		// The condition bar is filled only once, from the first result that has SearchItem
		// children. While the bar is still empty, a result without them returns here without
		// drawing any markers.
		if (conditionView.getChildCount() <= 0) {
			List<DataNode> list = result.getData().getChildren("SearchItem");
			if (list == null || list.size() == 0) {
				return;
			}

            searchItems = list;
            conditionView.setSearchList(searchItems);
            conditionView.setVisibility(View.VISIBLE);
        }

        DataNode rowset = result.getData().getChild("Obj");
        if (rowset != null) {
            // ReturnType picks the marker style for the rows under Obj.
            drawMarkers(result.getData().getRawValue("ReturnType"),
                        rowset.getChildren("rows"));
        }
    }

	private void drawMarkers(String type, List<DataNode> data) {
		if (aMap != null) {
			// clear also removes the bus overlay, so drawBusLine puts the line back on every
			// redraw, even when there are no rows.
			aMap.clear();

			drawBusLine();
			if (isEmptyList(data)) {
				return;
			}

			// District rows get circular markers anchored at their centre on the district point.
			// Estate rows keep the default anchor and use XPoint and YPoint.
			if ("DistrictInfo".equals(type)) {
				for (int i = 0, size = data.size(); i < size; i++) {
					DataNode datarow = data.get(i);
					final LinearLayout markerView = createMarkerView(context, 1, datarow);
					Marker m = aMap.addMarker(new MarkerOptions()
							.icon(BitmapDescriptorFactory.fromView(markerView))
							.position(new LatLng(parseDoubleOrZero(datarow.getRawValue("DistrictYPoint")), parseDoubleOrZero(datarow.getRawValue("DistrictXPoint")))).anchor(0.5f, 0.5f));
					// Storing the view on the marker is what lets onMarkerClick find the row
					// through its tag.
					m.setObject(markerView);
				}
			} else {
				for (int i = 0, size = data.size(); i < size; i++) {
					DataNode datarow = data.get(i);
					final LinearLayout markerView = createMarkerView(context, 0, datarow);
					Marker m = aMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromView(markerView))
							.position(new LatLng(parseDoubleOrZero(datarow.getRawValue("YPoint")), parseDoubleOrZero(datarow.getRawValue("XPoint")))));
					m.setObject(markerView);
				}

			}
		}
	}
	
	private void setListeners() {
		aMap.setOnMarkerDragListener(this);
		aMap.setOnMapLoadedListener(this);
		aMap.setOnMarkerClickListener(this);
		aMap.setOnInfoWindowClickListener(this);
		aMap.setInfoWindowAdapter(this);
	}
	
	private void redisplayResult() {
		showResult(lastResult);
	}

	private void queryHouses() {
		// Dropping the previous task keeps at most one map query running.
		removeTask(queryTask);
		queryTask = new SafeTask(context) {

			// Captured when the task is built, so the background query uses the camera and radius
			// from that moment rather than later values.
			private CameraPosition position = cameraPosition;
			private float radius = getSearchRadius();

			public Result queryInBackground(XmlBuilder... params) {
				final SearchQuery.QueryBuilder query = conditionView.getBaseQueryWhere();
				query.setPageIndex(1);
				query.addEqual("ShowToSc", "1");
				query.addEqual("CompanyPath", App.companyPath);
				query.addExtraCondition("ConditionName", "EstateInfoMap");
				// Search conditions are requested only until searchItems has been set by the first
				// result that carries them.
				query.addExtraCondition("IsGetQueryTerms", MapHouseFragment.this.searchItems == null ? "1" : "0");
				query.addExtraCondition("ShowTop", "EstateListAll");
				// X carries longitude and Y carries latitude, matching how the markers read XPoint
				// and YPoint.
				query.addExtraCondition("CenterXPoint", "" + position.target.longitude);
				query.addExtraCondition("CenterYPoint", "" + position.target.latitude);
				query.addExtraCondition("MapZoom", "" + position.zoom);
				query.addExtraCondition("Distance", "" + radius);
                return App.sessionManager.getMobileApi().getMobileEstateInfoByMap(query.toJson());
			}

			public void handleResponse(Result result) {
				if (result.isSuccess()) {
					showResult(result);
				} else {
					// A failed reply shows its own message and leaves the markers as they were.
					result.show(context);
				}
			}

			@Override
			public Result doInBackground(XmlBuilder... params) {
				return queryInBackground(params);
			}

			@Override
			public void onPostExecute(Result result) {
				handleResponse(result);
			}

			@Override
			public void onProgressDialogDismiss() {
				// If the condition bar never received a search list, dismissing the progress
				// dialog leaves the screen.
				if (!conditionView.hasSearchList()) {
					MapHouseFragment.this.exit();
				}
			}
		};
		queryTask.setProgressDialog("正在加载中");
		queryTask.execute(new XmlBuilder[0]);
	}

	private float getSearchRadius() {
		// This is the straight-line distance in metres from the screen's top-left corner to the
		// camera target, turned into kilometres. For example, 5,000 m gives a radius of 5.0. It
		// needs cameraPosition to be set first.
		return AMapUtils.calculateLineDistance(aMap.getProjection().fromScreenLocation(new Point(0, 0)), cameraPosition.target) / 1000;
	}	

	@Override
	public void onCameraChange(CameraPosition position) {
	}

	@Override
	public void onCameraChangeFinish(CameraPosition position) {
		// The position is always recorded. ignoreCameraChange suppresses exactly one query and is
		// then reset.
		cameraPosition = position;
		if (!ignoreCameraChange) {
			queryHouses();
		}
		ignoreCameraChange = false;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.titlebar_back:
                exit();
                break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedState = savedInstanceState;
	}

	@Override
	public void onDestroy() {
		removeTask(queryTask);
		mapView.onDestroy();
		// A null aMap tells onActivityCreated to rebuild the map and its listeners when the page
		// comes back.
		aMap = null;
		super.onDestroy();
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
		DataNode datarow = null;
		if (marker.getObject() instanceof LinearLayout) {
			// The tag is the row that createMarkerView set on the layout. Markers without a layout
			// object are left to the map's default handling.
			datarow = (DataNode) ((LinearLayout) marker.getObject()).getTag();
		} else {
			return false;
		}
		
		// A district marker zooms in to 12 on itself, and the flag keeps the end of that move from
		// querying. An estate marker opens the estate page with its EstateID and row.
		if (datarow.containsKey("DistrictName")) {
			CameraPosition pos = CameraPosition.fromLatLngZoom(marker.getPosition(), 12);
			ignoreCameraChange = true;
			moveCamera(pos);
		} else {
            to(CH_EstateInfoFragment.class, CH_EstateInfoFragment.newInstance(getFragment(), datarow.getRawValue("EstateID"), datarow));
        }
		return true;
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
		super.onPause();
		mapView.onPause();
		// Saves where the camera is, so restoreCameraState can return there after the map is
		// rebuilt.
		saveCameraState();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		conditionView.hideDraneRen();
	}

	private void saveCameraState() {
		CameraPosition pos = aMap.getCameraPosition();
		// The values are stored as strings and parsed back with the OrZero helpers.
		bundle.putString("cameraPosition.zoom", "" + pos.zoom);
		bundle.putString("cameraPosition.target.latitude", "" + pos.target.latitude);
		bundle.putString("cameraPosition.target.longitude", "" + pos.target.longitude);
	}

	private void restoreCameraState() {
		float zoom = parseFloatOrZero(bundle.getString("cameraPosition.zoom"));
		// A zoom of 0, from a missing or unparsable entry, means nothing was saved. The camera
		// then goes to the configured city point at zoom 10, with YPoint as latitude and XPoint as
		// longitude.
		if (zoom > 0) {
			double la = parseDoubleOrZero(bundle.getString("cameraPosition.target.latitude"));
			double ln = parseDoubleOrZero(bundle.getString("cameraPosition.target.longitude"));
			moveCamera(CameraPosition.fromLatLngZoom(new LatLng(la, ln), zoom));
		} else {
			moveCamera(CameraPosition.fromLatLngZoom(new LatLng(parseDoubleOrZero(App.getSetting("YPoint")), parseDoubleOrZero(App.getSetting("XPoint"))), 10));
		}
	}

	/**
	 * 显示公交线路
	 */
	private void drawBusLine() {
		// Only the first found line is drawn. Any earlier overlay is already gone because
		// drawMarkers cleared the map.
		if (busLineItems != null) {
			BusLineOverlay busLineOverlay = new StyledBusLineOverlay(context, aMap, busLineItems.get(0));
			busLineOverlay.removeFromMap();
			busLineOverlay.addToMap();
		}
	}

	public void moveCamera(final CameraPosition pos) {
		// The destination is stored before the animation, so a query started before the move
		// finishes already uses it.
		cameraPosition = pos;
		aMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
	}

	/**
	 * A 1×1 alpha-only bitmap used in place of the bus, start and end icons, so the overlay shows
	 * only the line itself.
	 */
	public static final BitmapDescriptor transparentIcon = BitmapDescriptorFactory
			.fromBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8));

	/**
	 * Draws the line in green at the dp_6 width, with the transparent icon for the bus, start and
	 * end images.
	 */
	public class StyledBusLineOverlay extends BusLineOverlay {

		private int busLineWidth = ScreenUtils.getDimensionSize(R.dimen.dp_6);

		public StyledBusLineOverlay(Context context, AMap amap, BusLineItem busLineItem) {
			super(context, amap, busLineItem);
		}

		@Override
		protected BitmapDescriptor getBusBitmapDescriptor() {
			return transparentIcon;
		}

		@Override
		protected int getBusColor() {
			return ColorPalette.GREEN;
		}

		@Override
		protected float getBuslineWidth() {
			return busLineWidth;
		}

		@Override
		protected BitmapDescriptor getEndBitmapDescriptor() {
			return transparentIcon;
		}

		@Override
		protected BitmapDescriptor getStartBitmapDescriptor() {
			return transparentIcon;
		}
	}

	/**
	 * 公交线路查询
	 */
	public void searchBusLine(final String keyWords) {
		// An empty keyword is ignored and leaves any drawn line in place.
		if (isEmptyString(keyWords)) {
			return;
		}

		// The same line name is not searched again while its line is still drawn; once another
		// condition has dropped the line, choosing it again redraws it.
		if (keyWords.equals(lineName) && busLineItems != null) {
			return;
		}

		// First step of two: a name search for the first page of up to 10 lines in the configured
		// city. onBusLineSearched then searches again by the first line's ID. Replacing
		// busLineQuery marks older replies as stale.
		lineName = keyWords;
		busLineQuery = new BusLineQuery(keyWords, SearchType.BY_LINE_NAME, cityCode);
		busLineQuery.setPageSize(10);
		busLineQuery.setPageNumber(0);

		final BusLineSearch busLineSearch = new BusLineSearch(context, busLineQuery);
		busLineSearch.setOnBusLineSearchListener(this);
		busLineSearch.searchBusLineAsyn();
	}

	/**
	 * 公交id查询
	 */
	public void searchBusLineById(List<BusLineItem> lineItems) {
		// Only the first line's ID is used. This query replaces busLineQuery, so only its reply is
		// accepted.
		String ID = lineItems.get(0).getBusLineId();
		busLineQuery = new BusLineQuery(ID, SearchType.BY_LINE_ID, cityCode);
		final BusLineSearch busLineSearch = new BusLineSearch(context, busLineQuery);
		busLineSearch.setOnBusLineSearchListener(this);
		busLineSearch.searchBusLineAsyn();

	}

	@Override
	public void onBusLineSearched(BusLineResult result, int rCode) {
		if (rCode == com.amap.api.services.core.AMapException.CODE_AMAP_SUCCESS) {
			// A reply whose query is not the latest busLineQuery answers a search that has since
			// been replaced, and is dropped without a message.
			if (result != null && result.getQuery() != null && result.getQuery().equals(busLineQuery)) {
				if (result.getQuery().getCategory() == SearchType.BY_LINE_NAME) {
					// A name search with no lines changes nothing, and says so.
					if (result.getPageCount() > 0 && result.getBusLines() != null && result.getBusLines().size() > 0) {
						busLineResult = result;
						searchBusLineById(result.getBusLines());
					} else {
						DialogUtils.showToast(context, "对不起，没有搜索到相关数据！");
					}
				} else if (result.getQuery().getCategory() == SearchType.BY_LINE_ID) {
					// The ID reply gives the line geometry, and redisplaying the last result draws
					// it along with the markers.
					busLineResult = result;
					busLineItems = busLineResult.getBusLines();
					redisplayResult();
				}
			} else if (result == null || result.getQuery() == null) {
				DialogUtils.showToast(context, "对不起，没有搜索到相关数据！");
			}
		} else if (rCode == com.amap.api.services.core.AMapException.CODE_AMAP_CLIENT_NETWORK_EXCEPTION) {
			DialogUtils.showToast(context, "搜索失败,请检查网络连接！");
		} else if (rCode == com.amap.api.services.core.AMapException.CODE_AMAP_INVALID_USER_KEY) {
			DialogUtils.showToast(context, "key验证无效！");
		} else {
			DialogUtils.showToast(context, "未知错误，请稍后重试！");
		}
	}

}
