/*
 * Shows one activity's web page in a WebView with a footer of follow, referral and estate buttons
 * beneath it. The static factories pack the activity node under "__Data" and an optional
 * "_CurType" into a DataHolder, and onActivityCreated reads them back before loadDetail builds the
 * screen. A progress dialog covers page loading; pageLoaded decides whether dismissing it leaves
 * the screen. The follow button sends a concern task and, on success, updates IsConcern and
 * FocusCount on the same node and redraws the button.
 */
package com.cyrotor.other.attention;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.user.PreferenceScope;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.other.form.BaseFragment;

/**
 * 我的关注--活动详情。
 */
public class ActivityDetailFragment extends BaseFragment {
	/**
	 * Index 0 is the followed look and index 1 the not-followed look; updateConcernButton picks
	 * the index from IsConcern, and the icon, color and text arrays must stay aligned.
	 */
	public static final int concernIcons[] = {R.drawable.btn_guanzhu, R.drawable.btn_guanzhu_2};
	public static final int concernColors[] = {Color.parseColor("#9d0101"), Color.parseColor("#f87373")};
	public static final int concernTexts[] = {R.string.str_already_attention, R.string.str_attention};
	
	private LinearLayout contentLayout;
	private WebView webView;
	private DataNode detailData;
	private ProgressDialog progressDialog;
	private View footerView;
	/**
	 * Cleared before the progress dialog is shown and set in onPageFinished, so the dialog's
	 * dismiss listener can tell a finished load from a dismissal while the page is still loading.
	 */
	private boolean pageLoaded;
	private LinearLayout attentionButton;
	private LinearLayout referralButton;
	private LinearLayout estateButton;
	/**
	 * Parsed from "_CurType"; the value 1 hides the estate button and makes a successful follow
	 * toggle copy its result into the base item parameters.
	 */
	private int curType;
	
	/**
	 * Stores only the activity node, so curType later parses from an absent "_CurType".
	 */
	public static final ObjectCache.DataHolder newInstance(DataNode baseItem, DataNode data) {
		ObjectCache.DataHolder bundle = new ObjectCache.DataHolder();
		BaseFragment.setBaseItemParam(bundle, baseItem);
		bundle.getBackup().putChild("__Data", data);
		return bundle;
	}
	
	/**
	 * Same as newInstance but also stores curType as a string under "_CurType".
	 */
	public static final ObjectCache.DataHolder newInstanceWithType(DataNode baseItem, DataNode data, String curType) {
		ObjectCache.DataHolder bundle = new ObjectCache.DataHolder();
		BaseFragment.setBaseItemParam(bundle, baseItem);
		bundle.getBackup().putChild("__Data", data);
		bundle.getBackup().putValue("_CurType", curType);
		return bundle;
	}
	
	private void loadDetail() {
		setTitle(detailData.getRawValue("ActivitiesTitle"));
		setTitleLeftBtn(R.string.btn_back);
		addFooter(layoutRoot);
		contentLayout = addLinearLayoutParent();
		// For example, ShowActivitiesUrl "U", ActivitiesID "42" and username "bob" give
		// "U?ActivitiesID=42&DistrictAccount=bob".
		String url = detailData.getRawValue("ShowActivitiesUrl") +
				 "?ActivitiesID=" + detailData.getRawValue("ActivitiesID") +
				 "&DistrictAccount=" + PreferenceScope.User.getString(context, "Username");
		pageLoaded = false;
		progressDialog = DialogUtils.showProgressDialog(context, null, getString(R.string.progress_loading), new DialogUtils.DismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// If the dialog goes away while the page is still loading, the fragment closes
				// itself with back().
				if (!pageLoaded) {
					back();
				}
			}
		});
		webView = addWebView(contentLayout, new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Must be set before dismiss() below, because dismissing fires the listener that
				// calls back() when pageLoaded is still false.
				pageLoaded = true;
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				// The footer is made visible only once a page has finished loading.
				setFooterVisible(true);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loads every followed link in this same WebView; returning true tells the WebView
				// the app has handled the URL.
				view.loadUrl(url);
				return true;
			}
		}, true);
		webView.loadUrl(url);
	}
	
	private void addFooter(LinearLayout parent) {
		// The footer is inflated and wired only once; later calls only re-attach it when it has
		// been detached from any parent.
		if (footerView == null) {
			footerView = getLayoutInflater().inflate(R.layout.nh_footer_attention_info, null);
			attentionButton = (LinearLayout) footerView.findViewById(R.id.inner_btn);
			referralButton = (LinearLayout) footerView.findViewById(R.id.inner_btn_2);
			estateButton = (LinearLayout) footerView.findViewById(R.id.inner_btn_3);
			// One listener serves all three buttons and dispatches on the clicked view's id.
			View.OnClickListener l = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.inner_btn:
						toggleConcern(detailData);
						break;
					case R.id.inner_btn_2:
						openReferral(detailData);
						break;
					case R.id.inner_btn_3:
						to(EstateDetailAct.class, EstateDetailAct.buildArgs(getBaseItem(), detailData));
						break;
					}
				}
			};
			attentionButton.setOnClickListener(l);
			referralButton.setOnClickListener(l);
			estateButton.setOnClickListener(l);
			// curType 1 hides the estate button; GONE also removes its space from the footer.
			if (curType == 1) estateButton.setVisibility(View.GONE);
			parent.addView(footerView);
			// Sets the button to the node's current IsConcern state right after the footer is
			// built.
			updateConcernButton(detailData);
		} else if(footerView.getParent() == null) {
			parent.addView(footerView);
		}
	}
	
	private void toggleConcern(final DataNode activity) {
		// Follows when IsConcern is anything but "1" (for example "0" or missing) and unfollows
		// when it is "1".
		final boolean finalToConcern = !"1".equals(activity.getRawValue("IsConcern")) ;
		ConcernTask.createConcernTask(context, activity, finalToConcern, new ResultCallback() {
			@Override
			public void onResult(Result result) {
				if (result.isSuccess()) {
					showToast(result.getMessage());
					// The local count moves by one: FocusCount "5" becomes "6" after a follow and
					// "4" after an unfollow.
					int count = NumberUtils.parseIntOrZero(activity.getRawValue("FocusCount"));
					if (finalToConcern) {
						count++;
						activity.putValue("IsConcern", "1");
					} else {
						count--;
						activity.putValue("IsConcern", "0");
					}
					activity.putValue("FocusCount", ""+count);
					updateConcernButton(activity);
					// For curType 1 the new IsConcern and FocusCount, plus a "_From" value, are
					// written into the base item parameters under those keys.
					if (curType == 1) {
						getBaseItemParam().putValue("_From", "_FromWho_1");
						getBaseItemParam().putValue("FocusCount", activity.getRawValue("FocusCount"));
						getBaseItemParam().putValue("IsConcern", activity.getRawValue("IsConcern"));
					}
				} else {
					result.show(context);
				}
			}
		});
	}

	private void setFooterVisible(boolean visible) {
		if (visible) {
			footerView.setVisibility(View.VISIBLE);
		} else {
			footerView.setVisibility(View.GONE);
		}
	}
	
	private void updateConcernButton(DataNode activity) {
		// Only the exact string "1" counts as followed.
		if ("1".equals(activity.getRawValue("IsConcern"))) {
			((ImageView)attentionButton.findViewById(R.id.inner_img)).setImageResource(concernIcons[0]);
			((TextView) attentionButton.findViewById(R.id.inner_text)).setText(concernTexts[0]);
			((TextView) attentionButton.findViewById(R.id.inner_text)).setTextColor(concernColors[0]);
		} else {
			((ImageView)attentionButton.findViewById(R.id.inner_img)).setImageResource(concernIcons[1]);
			((TextView) attentionButton.findViewById(R.id.inner_text)).setText(concernTexts[1]);
			((TextView) attentionButton.findViewById(R.id.inner_text)).setTextColor(concernColors[1]);
		}
	}

	private void openReferral(DataNode mActivity) {
		ItemNavigator.openCustomerList(this, mActivity);
	}

	@Override
	public void onActivityCreated(int sequence, Bundle savedInstanceState) {
		super.onActivityCreated(sequence, savedInstanceState);
		// Both values must be read before loadDetail, which uses detailData and, through
		// addFooter, curType.
		curType = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_CurType"));
		detailData = bundle.getBackup().getChild("__Data");
		if (ifCreateView()) {
			loadDetail();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btn_left:
			back();
			break;
		}
	}
}
