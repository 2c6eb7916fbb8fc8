/*
 * Shows a map centred on an estate whose coordinates and name come from shared data, with a bar of
 * place categories that search for nearby places and a navigation action that starts from the
 * device's last location fix. onActivityCreated reads the data, builds the layout once, starts
 * location updates, obtains the map, moves the camera and draws the labelled centre marker. A
 * category tap calls searchPoi; onPoiSearched redraws the centre marker and drops one pin per
 * result, and a pin tap asks for that place's details, which onPoiItemDetailSearched writes into
 * the pin's snippet. Location updates stop in onPause and restart in onResume, and onDestroy nulls
 * aMap so the next onActivityCreated fetches a fresh map and registers its listeners again.
 */
package com.cyrotor.other.centahouse.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMap.InfoWindowAdapter;
import com.amap.api.maps2d.AMap.OnCameraChangeListener;
import com.amap.api.maps2d.AMap.OnInfoWindowClickListener;
import com.amap.api.maps2d.AMap.OnMapLoadedListener;
import com.amap.api.maps2d.AMap.OnMarkerClickListener;
import com.amap.api.maps2d.AMap.OnMarkerDragListener;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.poisearch.Discount;
import com.amap.api.services.poisearch.Groupbuy;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.other.centahouse.BaseFragment;
import com.cyrotor.other.centahouse.util.ScreenUtils;

import java.util.List;

public class NearbyMapFragment extends BaseFragment implements
		AMapLocationListener, OnCameraChangeListener, OnMarkerDragListener, OnMapLoadedListener,
		OnMarkerClickListener, OnInfoWindowClickListener, InfoWindowAdapter, PoiSearch.OnPoiSearchListener {

	private MapView mapView;
	/**
	 * Null until onActivityCreated fetches it and again after onDestroy; that null is what makes
	 * onActivityCreated replace the map view and register the listeners again.
	 */
	private AMap aMap;
	private View rootView;
	private LinearLayout typeLayout;

	/**
	 * Used for the camera, the centre marker and the search bound, so a place search always looks
	 * around the estate, not around the device.
	 */
	private LatLng centerLatLng;

	/**
	 * Null whenever no updates are requested; onResume uses this to decide whether to start them
	 * again.
	 */
	private LocationManagerProxy locationManager = null;
	/**
	 * Last non-null fix; navigateToHere refuses to navigate until one has arrived.
	 */
	private AMapLocation currentLocation;

	/**
	 * The latest query sent; results whose query does not equal it belong to an older search and
	 * are ignored.
	 */
	private PoiSearch.Query poiQuery;
	private PoiResult poiResult;
	/**
	 * Pins store indexes into this list, so it must be the list that addPoiMarkers drew from.
	 */
	private List<PoiItem> poiItems;
	private Marker selectedMarker; // 选择的poi
	/**
	 * Recreated by every searchPoi call; searchPoiDetail does nothing until the first category
	 * search has created it.
	 */
	private PoiSearch poiSearch;

	private DataNode relationData;
	/**
	 * The "_Data" child that createRelationData stored; supplies XPoint, YPoint, EstateName and
	 * Describe.
	 */
	private DataNode sharedData;
	/**
	 * Created once by showProgress and reused for every later search.
	 */
	private ProgressDialog progressDialog = null;

	/** 搜索POI的关键词归档 */
	private final static String[] poiTypeNames = new String[] {
			"银行", "公交", "地铁", "教育", "医院",
			"休闲", "购物", "健身", "美食"
	};
	/**
	 * Same order as poiTypeNames; each entry is passed as the search category, not as the keyword.
	 */
	private final static String[] poiTypeKeywords = new String[] {
			"银行", "公交", "地铁", "教育", "医院",
			"休闲", "购物", "健身", "美食"
	};
	/**
	 * This array and the two below are indexed by the category number, so all must keep the same
	 * length and order as poiTypeNames.
	 */
	private final static int[] typeIconNormalRes = new int[] {
			R.drawable.map_bank_normal,
			R.drawable.map_bus_normal,
			R.drawable.map_subway_normal,
			R.drawable.map_education_normal,
			R.drawable.map_hospital_normal,
			R.drawable.map_game_normal,
			R.drawable.map_shopping_normal,
			R.drawable.map_sport_normal,
			R.drawable.map_eating_normal
	};
	private final static int[] typeIconSelectedRes = new int[] {
			R.drawable.map_bank_selected,
			R.drawable.map_bus_selected,
			R.drawable.map_subway_selected,
			R.drawable.map_education_selected,
			R.drawable.map_hospital_selected,
			R.drawable.map_game_selected,
			R.drawable.map_shopping_selected,
			R.drawable.map_sport_selected,
			R.drawable.map_eating_selected
	};
	private final static int[] pinIconRes = new int[] {
			R.drawable.mappin_bank, // 银行
			R.drawable.mappin_transportation, // 公交
			R.drawable.mappin_subway, // 地铁
			R.drawable.mappin_education, // 教育
			R.drawable.mappin_hospital, // 医院
			R.drawable.mappin_entertainment, // 休闲
			R.drawable.mappin_shopping, // 购物
			R.drawable.mappin_sport, // 健身
			R.drawable.mappin_restaraunt // 美食
	};
	/**
	 * -1 means no category chosen yet; otherwise the index of the highlighted bar item and the pin
	 * icon used by addPoiMarkers.
	 */
	private int selectedType = -1;
	private LinearLayout[] typeItemViews = new LinearLayout[poiTypeNames.length];
	/**
	 * Index 0 is the normal label colour and index 1 the highlighted one.
	 */
	private int[] typeTextColors = new int[] {
			ScreenUtils.getColorValue(R.color.text_222222),
			ScreenUtils.getColorValue(R.color.bg_titlebar)
	};
	/**
	 * Turns the previous item back to its normal icon and colour, highlights the tapped one and
	 * starts a search for its category; tapping the same item again just searches again.
	 */
	private OnClickListener typeClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Unboxes the Integer index that initTypeBar stored with setTag.
			int type = (int) v.getTag();
			if (selectedType > -1) {
				ImageView iv = (ImageView) typeItemViews[selectedType].getChildAt(0);
				iv.setImageResource(typeIconNormalRes[selectedType]);

				TextView tv = (TextView) typeItemViews[selectedType].getChildAt(1);
				tv.setTextColor(typeTextColors[0]);
			}
			selectedType = type;
			ImageView iv = (ImageView) typeItemViews[selectedType].getChildAt(0);
			iv.setImageResource(typeIconSelectedRes[selectedType]);

			TextView tv = (TextView) typeItemViews[selectedType].getChildAt(1);
			tv.setTextColor(typeTextColors[1]);

			searchPoi("", poiTypeKeywords[type]); // 查询
		}
	};

	/**
	 * Wraps the estate data as the "_Data" child so that onActivityCreated can read it back
	 * through getRelationData.
	 */
	public static DataHolder createRelationData(BaseFragment main, DataNode data) {
		DataHolder ref = new DataHolder();
		DataNode relation = new DataNode();
		relation.putChild("_Data", data);
		setRelationData(main.getMyData(), ref, relation);
		return ref;
	}

	// 在地图上打上POI图标点
	private void addPoiMarkers(List<PoiItem> poiItems) {
		// A single icon, picked by the current category, is shared by every pin of this result
		// set.
		BitmapDescriptor bmpDescriptor = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), pinIconRes[selectedType]));
		for (int i = 0, count = poiItems.size(); i < count; i++) {
			PoiItem item = poiItems.get(i);
			Marker marker = aMap.addMarker(new MarkerOptions()
					.icon(bmpDescriptor)
					.position(new LatLng(item.getLatLonPoint().getLatitude(), item.getLatLonPoint().getLongitude())));
			marker.setSnippet(item.getTitle());
			// The POI's index in poiItems, read back by onMarkerClick.
			marker.setObject(i);
		}
	}

	@Override
	public void onActivityCreated(int mode, Bundle savedInstanceState) {
		super.onActivityCreated(mode, savedInstanceState);
		// Recovers the relation built by createRelationData from the bundle's backup.
		relationData = getRelationData(bundle.getBackup());
		sharedData = relationData.getChild("_Data");

		// When ifCreateView() is true, the layout is built and the map view gets the saved state.
		if (ifCreateView()) {
			initMapView();
			mapView.onCreate(savedInstanceState);
		} else if (aMap == null) {
			// Back from the page stack: the map that onDestroy destroyed is replaced.
			mapView = replaceMapView(mapView, savedInstanceState);
		}

		// These updates are stopped by onPause and restarted by onResume.
		locationManager = LocationManagerProxy.getInstance(getActivity());
		// 每隔2秒、移动10米请求一次定位
		locationManager.requestLocationUpdates("lbs", 2000, 10, this);
		// Runs on first creation and after onDestroy, so the map's listeners and UI settings are
		// applied once per map instance.
		if (aMap == null) {
			aMap = mapView.getMap();
			setMapListeners();

			UiSettings settings = aMap.getUiSettings();
			settings.setZoomControlsEnabled(false);

			aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng latLng) {
				}
			});
		}
		// Set on every pass, including when aMap was kept.
		aMap.setOnCameraChangeListener(this);

		// YPoint is read as latitude and XPoint as longitude; for example YPoint "22.5" and XPoint
		// "114.0" centre the camera on (22.5, 114.0) at zoom level 14.
		double lat = NumberUtils.parseDoubleOrZero(sharedData.getRawValue("YPoint"));
		double lng = NumberUtils.parseDoubleOrZero(sharedData.getRawValue("XPoint"));
		centerLatLng = new LatLng(lat, lng);
		moveCamera(CameraPosition.fromLatLngZoom(centerLatLng, 14));
		// Clears the map before drawing, so markers from earlier visits do not remain.
		addCenterMarker();
	}

	/** 停止定位 */
	private void stopLocation() {
		// Removes this listener before destroying the proxy; setting the field to null afterwards
		// lets onResume request updates again.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager.destory();
		}
		locationManager = null;
	}

	public void onLocationChanged(Location location) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}

	// 初始化界面
	private void initMapView() {
		// Builds the layout only once per fragment instance; later calls leave it as it is.
		if (rootView == null) {
			rootView = getLayoutInflater().inflate(R.layout.ch__map_location, null);
			typeLayout = (LinearLayout) rootView.findViewById(R.id.layout_types);

			((TextView) rootView.findViewById(R.id.titlebar_title)).setText("地图");

			View back = rootView.findViewById(R.id.titlebar_back);
			back.setVisibility(View.VISIBLE);
			// Back clicks reach onClick, which exits; title clicks below also reach onClick but
			// fall into its default branch.
			back.setOnClickListener(this);

			View right = rootView.findViewById(R.id.titlebar_righttext);
			((TextView) right).setText("导航");
			right.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					navigateToHere();
				}
			});
			right.setVisibility(View.VISIBLE);

			View title = rootView.findViewById(R.id.titlebar_title);
			title.setOnClickListener(this);

			mapView = (MapView) rootView.findViewById(R.id.map);
			// Adds the inflated page to layoutRoot, sized to match its parent.
			layoutRoot.addView(rootView, ScreenUtils.createMatchParentLayoutParams());

			initTypeBar(); // 搜索选择条
		}
	}

	/** 导航到此处 */
	private void navigateToHere() {
		// The origin is the last fix, turned into strings; the destination is the raw YPoint and
		// XPoint, passed as latitude then longitude.
		if (currentLocation == null) {
			DialogUtils.showToast(context, "正在定位中，请稍等...");
		} else {
			App.sessionManager.getMobileApi().openAmapNavigation(
					context,
					sharedData.getValueOrEmpty("Describe"),
					currentLocation.getLatitude() + "",
					currentLocation.getLongitude() + "",
					sharedData.getRawValue("YPoint"),
					sharedData.getRawValue("XPoint")
					);
		}
	}

	// 绘制中心指示
	public LinearLayout createMarkerView(Context context) {
		// Builds the estate-name label that addCenterMarker turns into the centre marker's bitmap
		// icon.
		LinearLayout bounceLayout = new LinearLayout(context);
		bounceLayout.setOrientation(LinearLayout.VERTICAL);
		bounceLayout.setGravity(Gravity.CENTER);

		TextView bounceView = new TextView(context);
		bounceView.setTextColor(Color.WHITE);
		bounceView.setGravity(Gravity.CENTER);
		bounceView.setTextSize(12);
		bounceLayout.addView(bounceView);
		bounceView.setText(sharedData.getValueOrEmpty("EstateName"));

		bounceLayout.setBackgroundResource(R.drawable.ch__bg_overitem);
		bounceLayout.setTag(sharedData);
		return bounceLayout;
	}

	// 设置地图监听
	private void setMapListeners() {
		aMap.setOnMarkerDragListener(this);
		aMap.setOnMapLoadedListener(this);
		aMap.setOnMarkerClickListener(this);
		aMap.setOnInfoWindowClickListener(this);
		aMap.setInfoWindowAdapter(this);
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
	}

	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
	}

	// 清空地图并添加中心标记
	private void addCenterMarker() {
		// Removes every marker, including the pins of an earlier search, before adding the centre
		// marker.
		aMap.clear();
		LinearLayout markerView = createMarkerView(context);
		Marker centerMarker = aMap.addMarker(new MarkerOptions()
				.icon(BitmapDescriptorFactory.fromView(markerView))
				.position(centerLatLng));
		// A LinearLayout object marks this as the centre marker, whereas pins carry an Integer
		// index; onMarkerClick tells them apart this way.
		centerMarker.setObject(markerView);	// 与之相关联
	}

	@Override
	public void onMapLoaded() {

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
	public boolean onMarkerClick(Marker marker) {
		boolean isShowInfo = false;
		// Pins carry an Integer index into poiItems; the tapped pin is remembered and its details
		// are requested asynchronously.
		if (marker.getObject() instanceof Integer && poiItems != null && poiItems.size() > 0) {
			selectedMarker = marker;
			searchPoiDetail(poiItems.get((Integer) marker.getObject()).getPoiId());
		}
		// The centre marker returns true and pins return false, which leaves pin clicks to the
		// map's own handling.
		if (marker.getObject() instanceof LinearLayout) {
			LinearLayout bounceLayout = (LinearLayout) marker.getObject();
			
			isShowInfo = true;
		}
		return isShowInfo;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
	}

	@Override
	public View getInfoWindow(final Marker marker) {
		return null;
	}

	@Override
	public View getInfoContents(final Marker marker) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Setting aMap to null after destroying the view tells the next onActivityCreated to
		// rebuild the map.
		mapView.onDestroy();
		aMap = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
			exit();
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The map view is given each lifecycle step of the fragment, here and in onPause and
		// onSaveInstanceState.
		mapView.onResume();
		// Restarts the updates that onPause stopped, with the same 2000 ms and 10 m settings as
		// onActivityCreated.
		if (locationManager == null) {
			locationManager = LocationManagerProxy.getInstance(getActivity());
			locationManager.requestLocationUpdates("lbs", 2000, 10, this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		stopLocation();
		mapView.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onLocationChanged(AMapLocation loc) {
		// Null fixes are ignored, so currentLocation keeps the last real position.
		if (loc != null) {
			currentLocation = loc;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * 改变地图中心点
	 */
	public void moveCamera(CameraPosition pos) {
		// Animates rather than jumps; onActivityCreated uses it to centre on the estate at zoom
		// 14.
		aMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
	}

	/** 异步查询POI详情 */
	public void searchPoiDetail(String poiId) {
		// Uses the search object from the latest category search; the result arrives in
		// onPoiItemSearched.
		if (poiSearch != null && poiId != null) {
			poiSearch.searchPOIIdAsyn(poiId);
		}
	}

	public void searchPoi(String keyword, String category) {
		showProgress();

		// Asks for the first page of 20 results in the category, with an empty keyword and an
		// empty city string.
		poiQuery = new PoiSearch.Query(keyword, category, "");
		poiQuery.setPageSize(20);
		poiQuery.setPageNum(1);

		poiSearch = new PoiSearch(context, poiQuery);
		poiSearch.setOnPoiSearchListener(this);
		// 设置搜索的中心点以及半径，10000米，单位是米
		poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(
				centerLatLng.latitude, centerLatLng.longitude ), 10000, true));
		// 异步搜索
		poiSearch.searchPOIAsyn();
	}

	/**
	 * POI详情查询回调
	 */
	@Override
	public void onPoiItemSearched(com.amap.api.services.core.PoiItem item, int rCode) {
		// Wraps the item as a PoiItemDetail so both detail callbacks share one handler.
		onPoiItemDetailSearched(item == null ? null : new PoiItemDetail(item), rCode);
	}

	public void onPoiItemDetailSearched(PoiItemDetail poiDetail, int rCode) {
		// If no search ever created the dialog, this does nothing.
		hideProgress();
		// CODE_AMAP_SUCCESS means success. A network exception and an invalid key get their own messages, and every other code shows a
		// generic error.
		if (rCode == com.amap.api.services.core.AMapException.CODE_AMAP_SUCCESS) {
			if (poiDetail != null) {
				if (selectedMarker != null) {
					// When the place has group deals or discounts, the snippet gets the first of
					// each after the address; otherwise it becomes three lines of address, phone
					// and type.
					StringBuffer content = new StringBuffer(poiDetail.getSnippet());
					if ((poiDetail.getGroupbuys() != null && poiDetail.getGroupbuys().size() > 0)
							|| (poiDetail.getDiscounts() != null && poiDetail.getDiscounts().size() > 0)) {
						if (poiDetail.getGroupbuys() != null && poiDetail.getGroupbuys().size() > 0) {
							content.append("\n团购：" + ((Groupbuy) (poiDetail.getGroupbuys().get(0))).getDetail());
						}
						if (poiDetail.getDiscounts() != null && poiDetail.getDiscounts().size() > 0) {
							content.append("\n优惠：" + ((Discount) (poiDetail.getDiscounts().get(0))).getDetail());
						}
					} else {
						content = new StringBuffer("地址：" + poiDetail.getSnippet()
								+ "\n电话：" + poiDetail.getTel()
								+ "\n类型：" + poiDetail.getTypeDes());
					}
					// The text is only written to the pin when the detail has a deep type;
					// otherwise the user sees a no-data message.
					if (poiDetail.getDeepType() != null) {
						selectedMarker.setSnippet(content.toString());
					} else {
						DialogUtils.showToast(context, "对不起，没有搜索到相关数据！");
					}
				}
			} else {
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

	/**
	 * POI查询回调
	 */
	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		// Dismisses the dialog that searchPoi showed before the request was sent.
		hideProgress();
		// Clears the previous search's pins before new pins are drawn. This also happens on
		// failure, which leaves only the centre marker. Responses to older queries leave the map
		// as it is.
		if (result == null || result.getQuery() == null || result.getQuery().equals(poiQuery)) {
			addCenterMarker();
		}
		if (rCode == com.amap.api.services.core.AMapException.CODE_AMAP_SUCCESS) {
			if (result != null && result.getQuery() != null) {
				// An older query's successful result is dropped without drawing pins or showing
				// any message.
				if (result.getQuery().equals(poiQuery)) {
					poiResult = result;
					poiItems = poiResult.getPois();
					List<SuggestionCity> suggestionCities = poiResult.getSearchSuggestionCitys();
					// Pins are drawn only for a non-empty list; both remaining branches show the
					// same no-data message.
					if (poiItems != null && poiItems.size() > 0) {
						addPoiMarkers(poiItems);
					} else if (suggestionCities != null && suggestionCities.size() > 0) {
						DialogUtils.showToast(context, "对不起，没有搜索到相关数据！");
					} else {
						DialogUtils.showToast(context, "对不起，没有搜索到相关数据！");
					}
				}
			} else {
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

	/** 显示进度条 */
	private void showProgress() {
		// Built once; it cannot be cancelled by the user, so only hideProgress in the search
		// callbacks dismisses it.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("正在搜索中");
			progressDialog.setCancelable(false);
			progressDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
		}
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/** 隐藏进度条 */
	private void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/** 搜索选择条 */
	private void initTypeBar() {
		// Each category becomes an equally weighted column holding a square icon above a small
		// label.
		int hpadding = ScreenUtils.getDimensionSize(R.dimen.dp_12);
		int imageWidth = ScreenUtils.getDimensionSize(R.dimen.dp_28);
		int imageHeight = imageWidth;

		LayoutParams itemLp = ScreenUtils.createWeightedLayoutParams(0, LayoutParams.MATCH_PARENT, 1);
		LayoutParams innerLp = ScreenUtils.createLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LayoutParams imgLp = ScreenUtils.createLayoutParams(imageWidth, imageHeight);

		for (int i = 0, length = poiTypeNames.length; i < length; i++) {
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER);
			layout.setPadding(hpadding, 0, hpadding, 0);

			ImageView icon = new ImageView(context);
			icon.setImageResource(typeIconNormalRes[i]);
			layout.addView(icon, imgLp);
			TextView text = new TextView(context);
			text.setText(poiTypeNames[i]);
			text.setTextSize(10f);
			text.setTextColor(typeTextColors[0]);
			// All items share typeClickListener, which tells them apart by the index in the tag.
			layout.setOnClickListener(typeClickListener);
			layout.setTag(i); // 表示序号
			layout.addView(text, innerLp);

			typeItemViews[i] = layout;
			typeLayout.addView(layout, itemLp);
		}
	}
}
