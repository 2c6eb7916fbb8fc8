/*
 * Base for form screens that build their content in code under a root LinearLayout, keep search
 * and flag state in the fragment's data bundle, and act on contact items. onCreateView inflates
 * the main layout, and onActivityCreated finds layoutRoot in it, so the add* helpers that attach
 * to layoutRoot work only after that call. A "_CanSearch" value of "1" in the base item marks
 * pending work: onEnterAnimationEnd resets it to "0" and runs onConsume once, and otherwise calls
 * notifyDataSetChanged. Nested helpers open related list screens and run add-or-cancel concern
 * requests in a SafeTask, reporting back through ResultCallback.
 */
package com.cyrotor.other.form;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.PhoneCallReceiver;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.BaseMainActivity;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.IntentUtils;
import com.cyrotor.cces.view.MyPhotoGallery;
import com.cyrotor.cces.view.MyScrollView;
import com.cyrotor.other.attention.CommentListFragment;
import com.cyrotor.other.attention.CustomerListFragment;
import com.cyrotor.other.attention.StaffListFragment;

import java.util.List;

public abstract class BaseFragment extends MobileBaseFragment {

	/**
	 * Container found by id in onActivityCreated; it is null before then, so addGroupItem(String),
	 * addLinearLayoutParent and addSearchBar must not run earlier.
	 */
	protected LinearLayout layoutRoot;

	public BaseFragment() {

	}

	public BaseFragment(ObjectCache.DataHolder dataHolder)
	{
		super(dataHolder);
	}

	/**
	 * Static, so a caller can put the flag node into a holder's backup before the fragment exists;
	 * getBaseItemParam reads the same backup child back.
	 */
	public static void setBaseItemParam(ObjectCache.DataHolder store, DataNode canSearch)
	{
		store.getBackup().putChild("_CanSearch", canSearch);
	}


	private void setSearchItem(DataNode item)
	{
		this.bundle.putData("__SearchItem", item);
	}

	/**
	 * Inflates a group header row, sets its title text and color, and appends it to the given
	 * parent. The overload below takes only the text, attaches to layoutRoot and keeps the color
	 * from the layout.
	 */
	public LinearLayout addGroupItem(ViewGroup parent, String text, int color)
	{
		LinearLayout groupItem = (LinearLayout)this.getLayoutInflater().inflate(R.layout.nh__group_item_, null);
		((TextView)groupItem.findViewById(R.id.row_title)).setText(text);
		((TextView)groupItem.findViewById(R.id.row_title)).setTextColor(color);
		parent.addView(groupItem);
		return groupItem;
	}

	public LinearLayout addGroupItem(String text)
	{
		LinearLayout groupItem = (LinearLayout)this.getLayoutInflater().inflate(R.layout.nh__group_item_, null);
		((TextView)groupItem.findViewById(R.id.row_title)).setText(text);
		this.layoutRoot.addView(groupItem);
		return groupItem;
	}

	/**
	 * Orientation 1 equals LinearLayout.VERTICAL, and a new LinearLayout is horizontal by default,
	 * so any other value leaves it horizontal. With null params the child fills the parent's width
	 * and wraps its height.
	 */
	public LinearLayout addLinearLayout(LinearLayout parent, int orientation, LinearLayout.LayoutParams layoutParams)
	{
		LinearLayout layout = new LinearLayout(this.context);
		if(orientation == 1)
		{
			layout.setOrientation(orientation);
		}

		if(layoutParams == null)
		{
			parent.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		else
		{
			parent.addView(layout, layoutParams);
		}

		return layout;
	}

	public LinearLayout addLinearLayoutParent()
	{
		return this.addLinearLayoutParent(true);
	}

	/**
	 * Creates a vertical layout that fills layoutRoot. When scroll is true it is wrapped in a
	 * MyScrollView, which takes the fill params, so content taller than the screen can scroll.
	 * Either way the caller gets the inner layout to add rows to.
	 */
	public LinearLayout addLinearLayoutParent(boolean scroll)
	{
		LinearLayout layout = new LinearLayout(this.context);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		if(scroll)
		{
			MyScrollView scrollView = new MyScrollView(this.context);
			scrollView.addView(layout);
			this.layoutRoot.addView(scrollView, params);
		}
		else
		{
			this.layoutRoot.addView(layout, params);
		}

		return layout;
	}

	/**
	 * samples[0] is used as the width and samples[1] as the height, so the array needs at least
	 * two entries.
	 */
	public MyPhotoGallery addPhotoGallery(LinearLayout span, int[] samples)
	{
		MyPhotoGallery myPhotoGallery = new MyPhotoGallery(this.context);
		span.addView(myPhotoGallery, new LinearLayout.LayoutParams(samples[0], samples[1]));
		return myPhotoGallery;
	}

	public LinearLayout addSearchBar()
	{
		LinearLayout searchBar = (LinearLayout)this.getLayoutInflater().inflate(R.layout.nh__include_search, null);
		this.layoutRoot.addView(searchBar);
		return searchBar;
	}

	/**
	 * With a null client, a WebViewClient subclass is installed whose overrides only call super,
	 * keeping the default handling. JavaScript is always enabled; scaled adds overlay scroll bars,
	 * horizontal scrolling and zoom support. Weight 1 lets the view take the space left in the
	 * parent.
	 */
	public WebView addWebView(LinearLayout parent, WebViewClient client, boolean scaled)
	{
		WebView webView = new WebView(this.context);
		webView.setWebViewClient((client == null) ? new WebViewClient() {
			@Override
			public void onLoadResource(WebView webView, String url) {
				super.onLoadResource(webView, url);
			}

			@Override
			public void onPageFinished(WebView webView, String url) {
				super.onPageFinished(webView, url);

			}

			@Override
			public void onPageStarted(WebView webView, String url, Bitmap favicon) {
				super.onPageStarted(webView, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				return super.shouldOverrideUrlLoading(webView, url);
			}
		} : client);

		webView.getSettings().setJavaScriptEnabled(true);
		if(scaled)
		{
			webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			webView.setHorizontalScrollBarEnabled(true);
			webView.getSettings().setSupportZoom(true);
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.weight = 1;
		parent.addView(webView, params);
		return webView;
	}

	/**
	 * Returns the "_CanSearch" node from the bundle, creating and storing an empty one on first
	 * use. Callers therefore never get null, and later writes land in the stored node.
	 */
	public DataNode getBaseItem()
	{
		DataNode canSearch = this.bundle.getItem("_CanSearch");
		if(canSearch == null)
		{
			canSearch = new DataNode();
			this.bundle.putData("_CanSearch", canSearch);
		}

		return canSearch;
	}

	public String getBaseItem(String key)
	{
		return this.getBaseItem().getRawValue(key);
	}

	public DataNode getBaseItemParam()
	{
		return this.bundle.getBackup().getChild("_CanSearch");
	}

	/**
	 * Null counts as false; only the exact string "1" under "_CanSearch" is true, so "0", an empty
	 * string or a missing value all read false.
	 */
	public boolean getCanSearch(DataNode param)
	{
		return param == null ? false : "1".equals(param.getRawValue("_CanSearch"));
	}

	/**
	 * Creates the "__SearchItem" node on first use, then reads it back from the bundle so the
	 * returned node is the stored one.
	 */
	public DataNode getSearchItem()
	{
		if(this.bundle.getItem("__SearchItem") == null)
		{
			this.setSearchItem(new DataNode());
		}

		return this.bundle.getItem("__SearchItem");
	}

	public List<DataNode> getSearchList()
	{
		return this.bundle.getData().getChildren("__SearchList");
	}

	public boolean isNotOn()
	{
		// True when getActivity returns null, that is when the fragment is not attached to an
		// activity.
		boolean notOn = this.getActivity() == null ? true : false;
		return notOn;
	}

	protected void notifyDataSetChanged() {
	}

	@Override
	public void onActivityCreated(int transition, Bundle savedInstanceState)
	{
		super.onActivityCreated(transition, savedInstanceState);
		this.layoutRoot = (LinearLayout)this.findViewById(R.id.__root);
	}

	protected void onConsume()
	{
	}

	/** true once the pending "_CanSearch" flag has been consumed by onConsume(). */
	protected boolean hasOnConsumed()
	{
		return !this.getCanSearch(this.getBaseItem());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.nh_main_layout, null);
	}

	@Override
	public void onEnterAnimationEnd()
	{
		super.onEnterAnimationEnd();
		// The flag is set to "0" before onConsume runs, so a later entry animation does not repeat
		// the work. For example, "1" becomes "0" and onConsume runs; the next time "0" leads to
		// notifyDataSetChanged instead.
		if(this.getCanSearch(this.getBaseItem()))
		{
			this.setCanSearch(this.getBaseItem(), false);
			this.onConsume();
		}
		else
		{
			this.notifyDataSetChanged();
		}
	}

	/**
	 * With no ShortMobile, a confirm dialog dials Mobile. Otherwise a list of Mobile and
	 * ShortMobile is offered, and the tapped index picks the number, so which 1 dials ShortMobile.
	 * In both paths the item is stored in PhoneCallReceiver.pendingData just before dialing.
	 */
	@Override
	public void realizeCall(final DataNode item)
	{
		if(this.isEmpty(item.getRawValue("ShortMobile")))
		{
			DialogUtils.showConfirmWithTitle(this.context, "提示", "是否拨打电话？", new DialogUtils.ClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PhoneCallReceiver.pendingData = item;
					IntentUtils.callPhone(BaseFragment.this.context, item.getRawValue("Mobile"));
				}
			}, null);
		}
		else
		{
			final String[] numbers = new String[] { item.getRawValue("Mobile"), item.getRawValue("ShortMobile") };
			DialogUtils.showItemsAlert(this.context, "选择号码，直接拨打", numbers, new DialogUtils.ClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PhoneCallReceiver.pendingData = item;
					IntentUtils.callPhone(BaseFragment.this.context, numbers[which]);
				}
			});
		}
	}

	/**
	 * Asks for confirmation, then opens an SMS to the item's Mobile with an empty body.
	 */
	@Override
	public void realizeSMS(final DataNode item)
	{
		DialogUtils.showConfirmWithTitle(this.context, "提示", "是否发送短信？", new DialogUtils.ClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				IntentUtils.sendSms(BaseFragment.this.context, item.getRawValue("Mobile"), "");
			}
		}, null);
	}

	/**
	 * Swaps the fragment into frameId through this fragment's FragmentManager with no transition.
	 */
	@Override
	public void replaceContent(com.cyrotor.cces.base.BaseFragment fragment, int frameId)
	{
		this.replaceContent(this.getFragmentManager(), frameId, fragment, BaseMainActivity.TransitionType.None);
	}

	public void setBaseItem(String key, String value)
	{
		this.getBaseItem().putValue(key, value);
	}

	/**
	 * Writes "1" or "0", the form getCanSearch reads; a null node is ignored.
	 */
	public void setCanSearch(DataNode param, boolean canSearch)
	{
		if(param != null)
		{
			param.putValue("_CanSearch", canSearch ? "1" : "0");
		}
	}

	/**
	 * Uses the same on-demand creation as getSearchItem, then writes one key into the stored node.
	 */
	public void setSearchItem(String key, String value)
	{
		DataNode searchItem = this.bundle.getItem("__SearchItem");
		if(searchItem == null)
		{
			searchItem = new DataNode();
			this.setSearchItem(searchItem);
		}

		searchItem.putValue(key, value);
	}

	public void setSearchList(List<DataNode> list)
	{
		this.bundle.getData().putChildren("__SearchList", list);
	}

	/**
	 * These resource-id overloads resolve the string and delegate to the String versions.
	 * setTitleLeftBtn passes false for enabled unless one is given, and true as the third
	 * argument.
	 */
	protected void setTitle(int title) {
		this.setTitle(this.getString(title));
	}

	protected void setTitleLeftBtn(int title) {
		this.setTitleLeftBtn(this.getString(title), false, true);
	}

	protected void setTitleLeftBtn(int title, boolean enabled) {
		this.setTitleLeftBtn(this.getString(title), enabled, true);
	}

	protected void setTitleRightBtn(int title) {
		this.setTitleRightBtn(this.getString(title));
	}

	/**
	 * Callback for ConcernTask: onResult receives the request result after the task finishes, and
	 * onStart may be overridden.
	 */
	public abstract static class ResultCallback {
		public abstract void onResult(Result result);

		public void onStart() {
		}
	}

	/**
	 * Each method passes this fragment's base item together with the tapped item to the target
	 * screen's factory, then navigates there with to().
	 */
	public final static class ItemNavigator {
		public static void openCustomerList(BaseFragment fragment, DataNode item)
		{
			fragment.to(CustomerListFragment.class, CustomerListFragment.buildParam(fragment.getBaseItem(), item));
		}

		public static void openCommentList(BaseFragment fragment, DataNode item)
		{
			fragment.to(CommentListFragment.class, CommentListFragment.newInstance(fragment.getBaseItem(), item));
		}

		public static void openStaffList(BaseFragment fragment, DataNode item)
		{
			fragment.to(StaffListFragment.class, StaffListFragment.newInstance(fragment.getBaseItem(), item));
		}
	}

	public final static class ConcernTask {
		/**
		 * Builds a SafeTask that adds (concerned true) or cancels the concern on the item's
		 * EstateID and EstateName through App.sessionManager. Adding starts at once with a
		 * progress dialog. Cancelling first asks for confirmation and starts only if the user
		 * confirms, so the returned task may never run. The callback's onStart is called from
		 * onProgressDialogDismiss, and onResult from onPostExecute.
		 */
		public static SafeTask createConcernTask(final Context context, final DataNode item, final boolean concerned
				, final ResultCallback callback) {
			final SafeTask task = new SafeTask(context) {
				@Override
				public void onPostExecute(Result result) {
					if(callback != null)
					{
						callback.onResult(result);
					}
				}

				@Override
				public Result doInBackground(XmlBuilder... params) {
					return concerned ? App.sessionManager.addConcernEstate(item.getRawValue("EstateID"), item.getRawValue
							("EstateName")) : App.sessionManager.cancelConcernEstate(item.getRawValue("EstateID"), item.getRawValue("EstateName"));
				}

				@Override
				public void onProgressDialogDismiss() {
					if(callback != null)
					{
						callback.onStart();
					}
				}
			};

			if(concerned) {
				task.setProgressDialog(context.getResources().getString(R.string.progress_oprating));
				task.execute();
			}else {
				DialogUtils.showConfirmWithTitle(context, "提示", "是否取消关注？", new DialogUtils.ClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						task.setProgressDialog(context.getResources().getString(R.string.progress_oprating));
						task.execute();
					}
				}, null);
			}
			return task;
		}
	}

}
