/*
 * Shows a paged list of customer recommendation rows matched to one estate, fetched from the
 * mobile API filtered by the estate's EstateID. The estate node is packed into the fragment's
 * arguments by newArguments and read back in onActivityCreated, which must run before the first
 * page is requested. Pages load once the enter animation ends, unless cached data exists. Each
 * row's status image opens AddReferralFragment for that row, and on return a success flag in
 * "_relationData" triggers a redraw. A server-supplied hint text appears above the list and also
 * serves as the empty-list text.
 */
package com.cyrotor.other.centahouse.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.view.XListView;
import com.cyrotor.other.centahouse.BaseFragment;
import com.cyrotor.other.centahouse.PagedListFragment;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class EstateMatchListFragment extends PagedListFragment {

	private com.cyrotor.cces.data.DataNode relationData;
	private DataNode estate;
	private View titleBar;
	private String hintText;
	private LinearLayout hintLayout;
	/**
	 * Pixel size of 8dp, reused for the hint TextView's padding on all sides and for the list
	 * divider height.
	 */
	private int padding = ScreenUtil.dpToPx(8);

	 /**
	  * Only the status image gets this listener (see createView). Its tag is the row node set in
	  * bindView, so a click opens the referral screen for that row, passing the row as a
	  * one-element "_List".
	  */
	 private View.OnClickListener itemClickListener = new View.OnClickListener(){
		 	@Override
		 	public void onClick(final View v){
		 		switch(v.getId()){
		 		case R.id.inner_status_img:		
		 			DataNode houseData= (DataNode) v.getTag();
		 			List<DataNode> my=new ArrayList<DataNode>();
		 			my.add(houseData);
		 			ObjectCache.DataHolder houseRef= AddReferralFragment.createReferralRelation(EstateMatchListFragment.this.getFragment(),houseData);
		 			houseRef.putList("_List", my);
			 		to(AddReferralFragment.class,houseRef);
		 		}
		 		
		 	}
	 };

	private void showHint(String text) {
		// The hint is shown only when the text is non-empty and the adapter holds at least one
		// row. With zero rows it stays hidden, even if text exists.
		boolean b = !CommonUtils.isEmptyString(text) && adapter.getCount() != 0;
		if(b) {
			((TextView) hintLayout.getChildAt(0)).setText(text);
			hintLayout.setVisibility(View.VISIBLE);
		} else {
			hintLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Wraps the estate node under "_Data" in a relation node stored in the holder.
	 * onActivityCreated reads it back through getRelationData and getChild("_Data").
	 */
	public static ObjectCache.DataHolder newArguments(BaseFragment host, DataNode estateData) {
		ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
		DataNode relation = new DataNode();
		relation.putChild("_Data", estateData);
		setRelationData(host.getMyData(), holder, relation);
		return holder;
	}	
	
	@Override
	protected Result requestPage(SafeTask task, int pageIndex,boolean replace) {


		Helpers.QueryBuilder builder = new Helpers.QueryBuilder();
		builder.setPageIndex(pageIndex);
		// Relies on estate, which onActivityCreated sets. The only filter is equality on EstateID,
		// plus the page index.
		builder.addEquals("EstateID", estate.getRawValue("EstateID"));
		return App.sessionManager.getMobileApi().getResResCustomerRecommend(builder.toJson());
	}

	@Override
	protected void onListReady(XListView listView) {
		super.onListReady(listView);
	}
	
	
	@Override
	public void handleResult(boolean error, boolean replace, Result result) {
		if(result != null) {
			// hintText changes only when a result arrives; a null result keeps the previous text.
			hintText = result.getObj().getRawValue("Text");
		}
			
		super.handleResult(error, replace, result);
		// Called after super.handleResult so that adapter.getCount() in showHint sees the rows of
		// the page just handled.
		showHint(hintText);
	}
	
	@Override
	public void initViews() {
		// These null checks keep repeated initViews calls from adding a second title bar or hint
		// layout.
		if(titleBar == null) {
			titleBar = addTitlebar(0, "匹配列表", true);
		}
		
		if(hintLayout == null) {
			hintLayout = new LinearLayout(context);
			hintLayout.setOrientation(LinearLayout.VERTICAL);
			hintLayout.setVisibility(View.GONE);
			hintLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			
			TextView textView = new TextView(context);
			textView.setGravity(Gravity.CENTER);
			textView.setPadding(padding, padding, padding, padding);
			
			hintLayout.addView(textView, ScreenUtil.LayoutParamsHelper.linearMatchWrap());
			layoutRoot.addView(hintLayout);
		}

		super.initViews();

		listView.setBackgroundColor(ColorPalette.GREY_SURFACE_2);
		// The divider height reuses the same 8dp padding value, so rows are separated by the grey
		// background colour.
		listView.setDividerHeight(padding);
	}
	
    @Override
    public void onActivityCreated(int requestCode, Bundle savedInstanceState) {
    	super.onActivityCreated(requestCode, savedInstanceState);
		// The backup bundle must hold the holder built by newArguments, whose relation node
		// carries the estate under "_Data".
		relationData = getRelationData(bundle.getBackup());
		estate = relationData.getChild("_Data");
		Log.i("MatchList","楼盘ID为："+estate.getRawValue("EstateID"));
    	if (ifCreateView()) {
    		refreshIfEmpty();
    	}
    }
	
	private void refreshIfEmpty() {
	}
	
	@Override
	public View createView(Context context, int index, LayoutInflater inflater, DataNode data) {
		// A new row view is inflated here and its view lookups are cached in a MatchItemHolder
		// tag, which bindView reads back instead of searching again.
		View view = inflater.inflate(R.layout.estateinfo_key_pair__item, null);
		MatchItemHolder holder = new MatchItemHolder();
		holder.titleView = (TextView) view.findViewById(R.id.inner_title);
		holder.priceView = (TextView) view.findViewById(R.id.inner_estate_price);
		holder.areaView = (TextView) view.findViewById(R.id.inner_estate_square);
		holder.houseTypeView = (TextView) view.findViewById(R.id.inner_house_type);
		holder.propertyNameView = (TextView) view.findViewById(R.id.inner_property_name);
		holder.fromTypeView = (TextView) view.findViewById(R.id.inner_from_type);
		holder.custTimeView = (TextView) view.findViewById(R.id.inner_cust_time);
		holder.statusImage  = (ImageView) view.findViewById(R.id.inner_status_img);
		holder.statusImage.setOnClickListener(itemClickListener);
		view.setTag(holder);

		return view;
	}

	@Override
	public View bindView(Context context, int index, View view, DataNode data) {
		MatchItemHolder holder = (MatchItemHolder) view.getTag();
		holder.titleView.setText(data.getRawValue("EstateName"));

		// Stores the row node on the image so the click listener can tell which row was tapped.
		holder.statusImage.setTag(data);
		holder.areaView.setText(data.getRawValue("BuyAreaSection"));
		holder.priceView.setText(data.getRawValue("BuyBudgetSection"));
		holder.houseTypeView.setText(data.getRawValue("BuyUnits"));
		holder.fromTypeView.setText(data.getRawValue("ContactNumber"));
		holder.propertyNameView.setText(data.getRawValue("CustName"));
		holder.custTimeView.setText(data.getRawValue("CustomerLevel"));
		holder.custTimeView.setTextColor(Color.parseColor("#ff9657"));
		return view;
	}
	
	public static class MatchItemHolder {
		TextView titleView;
		TextView priceView;
		TextView areaView;
		TextView houseTypeView;
		TextView propertyNameView;
		TextView fromTypeView;
		TextView custTimeView;
		ImageView statusImage;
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
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();

		// The first page loads only when no cached data exists, so returning to this screen keeps
		// the pages already loaded.
		if(!hasCachedData()) {
			loadInitialPage();
		}
		// result handed back from the referral screen
		DataNode preloadData= bundle.getData().getChild("_relationData");
		if(preloadData!=null) {
			// The redraw runs only when "__success" is "1" and "__response_from" is "21".
			if("1".equals(preloadData.getRawValue("__success"))) {
				if("21".equals(preloadData.getRawValue("__response_from"))) {
					DataNode nodeData = preloadData.getChild("_Data");
					// nodeData is the row node itself (handed over as "_Data"), so the row is redrawn in place.
					adapter.notifyDataSetChanged();
					// Resetting the flag to "0" stops the same result from triggering another
					// redraw on a later enter animation.
					preloadData.putValue("__success","0");
					Log.i("MatchList","返回的标志为："+preloadData.getRawValue("__success"));
					Log.i("MatchList","返回的标志为："+preloadData.getRawValue("__response_from"));
					Log.i("MatchList","返回的标志为："+nodeData.getRawValue("CustName"));
				}
			}
		}
	}

	
	@Override
	public String getEmptyText() {
		// When no server hint exists, a fixed fallback message is stored into hintText and
		// returned. showHint reads the same field.
		if(TextUtils.isEmpty(hintText)) {
			hintText = "没有找到相关的数据";
		}
		return hintText;
	}
	
}
