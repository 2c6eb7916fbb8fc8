/*
 * Hosts the main screen: a bottom bar of four tabs, each backed by fragments that the base
 * activity stores under the tab's title string. onCreate builds the tab arrays, binds the tab
 * views, registers one fragment factory per title and opens tab 0. After that, switchTab,
 * onNewPageWithCache, onInitData and the back key move currentFragment in and out of those
 * per-title stores and show it in the content area. When the activity resumes with no chat token,
 * it fetches one in the background. Back on the first tab asks before exiting, and a confirmed
 * exit calls App.killProcess in onDestroy.
 */
package com.cyrotor.bagency.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotor.bagency.api.PreferenceStore;
import com.cyrotor.bagency.condition.BaseActivity;
import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.bagency.fragment.customer.CustomerListFragment;
import com.cyrotor.bagency.fragment.estate.EstateHomeFragment;
import com.cyrotor.bagency.fragment.message.MessageListFragment;
import com.cyrotor.bagency.popup.DraneRen;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.RongIMHelper;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.LogoAct;
import com.cyrotor.other.centahouse.util.CommonUtils;
import com.alvafen.base.ReferralDetailFragment;
import com.alvafen.base.ReferralDetailFragment.FragmentArgs;
import com.alvafen.base.KeyboardHideActivity;
import com.alvafen.base.RequestFragment;
import com.alvafen.util.ContextUtils;
import com.alvafen.util.ScreenUtil;
import com.alvafen.util.UiUtils;

public class MainAct extends BaseActivity implements View.OnClickListener {

	
    /**
     * Index 0 colours an unselected tab's text, index 1 the selected tab's.
     */
    public static final int [] tabTextColors = new int [] {ColorPalette.ASH, ColorPalette.SCARLET};
	
	private static MainAct instance;
	
	private FrameLayout topDrawer;
	
	private View tabLayout;
	private int [] tabIds = {R.id.tab_1, R.id.tab_2, R.id.tab_3, R.id.tab_4, R.id.tab_5};
	private String [] tabTitles;
	private int [] tabIcons;
	private int [] tabIconsSelected;
	private Class<?> [] tabFragmentClasses;
	
	private View [] tabViews;
	private View selectedTab;
	/**
	 * Stays -1 until the first switchTab. That first call never indexes an array with -1, only
	 * because currentFragment and selectedTab are still null then.
	 */
	private int selectedIndex = -1;
	
	private FrameLayout contentFrame;
	
	private RequestFragment currentFragment;
	
	public static void addFragment(FragmentManager fragmentManager, RequestFragment fragment, Transition transition) {
		replaceFragment(fragmentManager, getContentId(), fragment, transition);
	}
	
	public int defaultPadding = ScreenUtil.dpToPx(128);
	public MainAct() {
		instance = this;
	}
	
	/**
	 * Set only by the exit dialog's confirm button; onDestroy reads it to tell a confirmed exit
	 * from any other finish.
	 */
	private boolean exitConfirmed;
	/**
	 * The view's Integer tag, set in initTabViews, gives the tab index. Switching to another tab
	 * stores the outgoing fragment under the old title and swaps icon and colour on both tabs. It
	 * then fetches the new tab's fragment, hands it fragmentArgs if given, and shows it without
	 * animation. Tapping the tab already selected instead shows the fragment taken back from that
	 * tab's store, if containsFragment reports one.
	 */
	private void switchTab(View tab, FragmentArgs fragmentArgs) {
		int index = (Integer) tab.getTag();
		if (selectedIndex != index) {
			if (currentFragment != null)
				putFragment(tabTitles[selectedIndex], currentFragment);
			if (selectedTab != null) {
				TextView textView = (TextView) selectedTab.findViewById(R.id.inner_text);
				textView.setTextColor(tabTextColors[0]);
				
				ImageView imageView = (ImageView) selectedTab.findViewById(R.id.inner_img);
				imageView.setImageResource(tabIcons[selectedIndex]);
			}
			selectedTab = tab;
			selectedIndex = index;
			
			TextView textView = (TextView) selectedTab.findViewById(R.id.inner_text);
			textView.setTextColor(tabTextColors[1]);
			
			ImageView imageView = (ImageView) selectedTab.findViewById(R.id.inner_img);
			imageView.setImageResource(tabIconsSelected[index]);
			
			currentFragment = getFragment(tabTitles[selectedIndex]);
			if (fragmentArgs != null)
				currentFragment.setMyData(fragmentArgs);
			addFragment(getSupportFragmentManager(), currentFragment, Transition.None);
		}
		else if (containsFragment(tabTitles[selectedIndex])) {
			currentFragment = takeFragment(tabTitles[selectedIndex]);
			addFragment(getSupportFragmentManager(), currentFragment, Transition.None);
		}
	}

	/**
	 * Replaces the five-id default with four ids. The five arrays are parallel: entry i of each
	 * belongs to the same tab, so all must keep the same length and order. For example, index 2
	 * pairs the "客户" title with CustomerListFragment and its two icons.
	 */
	private void initTabs() {
		tabIds = new int [] {
				R.id.tab_1, R.id.tab_2, R.id.tab_3, R.id.tab_4
		};
		tabTitles = new String [] {
				"消息", "找盘", "客户", "我的"
		};
		tabIcons = new int [] {
				R.drawable.ic_tab_home, R.drawable.ic_tab_zhuanjiebaodian, R.drawable.tab_kehu, R.drawable.tab_wode
		};
		tabIconsSelected = new int [] {
				R.drawable.ic_tab_home2, R.drawable.ic_tab_zhuanjiebaodian_2, R.drawable.tab_kehu_2, R.drawable.tab_wode_2
		};
		tabFragmentClasses = new Class<?> [] {
				MessageListFragment.class,EstateHomeFragment.class, CustomerListFragment.class, MineFragment.class
		};
	}
	
	private SafeTask refreshTokenTask;
	/**
	 * The request sends the employee id and name with an empty portrait. On success the returned
	 * Token value goes into RongIMHelper.token and the connection is reopened. On failure nothing
	 * changes, so the next onResume tries again.
	 */
	private void refreshUserToken() {
		SafeTask.stopTask(refreshTokenTask);
		refreshTokenTask = new SafeTask(this) {
			
			@Override
			public Result doInBackground(XmlBuilder... params) {
				DataNode dataNode = new DataNode();
				dataNode.putValue("userId", App.empID);
				dataNode.putValue("name", App.empName);
				dataNode.putValue("portraitUri", "");
				return App.sessionManager.getRongCloudToken(dataNode.toJsonString(), App.buildUserParams());
			}
			
			@Override
			public void onPostExecute(Result result) {
				if (result.isSuccess()) {
					RongIMHelper.token = result.getObj().getRawValue("Token");
					RongIMHelper.reconnect(context, false);
				}
			}
		};
		refreshTokenTask.execute();
	}
	
	private void initExtras() {
		
	}
	
	/**
	 * Must run after initTabs, since it reads tabTitles and tabFragmentClasses; each title gets a
	 * factory for its class with null arguments.
	 */
	private void addTabFragments() {
		for (int i = 0, end = tabTitles.length; i < end; i ++)
			putCallback(tabTitles[i], new ReferralDetailFragment.FragmentBackup(tabFragmentClasses[i], null));
	}
	
	/**
	 * Needs tabViews already sized by onCreate. Each tab view gets its unselected icon and colour,
	 * its title, its index as the tag switchTab reads, and this activity as click listener.
	 */
	private void initTabViews() {
		contentFrame = super.getDraneRen();
		tabLayout = findViewById(R.id._tablayout);
		topDrawer = (FrameLayout) findViewById(R.id._topdrawer);
		
		for (int i = 0; i < tabTitles.length; i ++) {
			tabViews[i] = findViewById(tabIds[i]);

			ImageView imageView = (ImageView) tabViews[i].findViewById(R.id.inner_img);
			imageView.setImageResource(tabIcons[i]);
			
			TextView textView = (TextView) tabViews[i].findViewById(R.id.inner_text);
			textView.setText(tabTitles[i]);
			textView.setTextColor(tabTextColors[0]);
			
			tabViews[i].setTag(i);
			tabViews[i].setOnClickListener(this);
			tabViews[i].setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public int getLayoutId() {
		return R.layout._base_act_main;
	}
	
	@Override
	public void setTabUnreadCount(int tab, int count) {
		// Hides the badge for zero or negative counts. Otherwise, wider text gets a smaller right
		// margin: 5 shows "5" with 12dp, 42 shows "42" with 6dp, and 150 shows "99+" with no
		// margin.
		TextView badgeText = (TextView) tabViews[tab].findViewById(R.id.inner_text_new);
		if (count <= 0)
			badgeText.setVisibility(View.GONE);
		else {
			int mRightMargin = 0;
			if (count > 99) {
				badgeText.setText("99+");
			} else if (count > 9) {
				badgeText.setText(count + "");
				mRightMargin = ScreenUtil.dpToPx(6);
			} else {
				badgeText.setText(count + "");
				mRightMargin = ScreenUtil.dpToPx(12);
			}
			
			((RelativeLayout.LayoutParams)badgeText.getLayoutParams()).rightMargin = mRightMargin;
			badgeText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onNewPageWithCache(Class<?> fragmentClass, FragmentArgs fragmentArgs, boolean recycle) {
		// The outgoing fragment is stored under the current tab's title only when recycle is true.
		// Either way, the new page is shown with Transition.Push. A null from create leaves
		// everything unchanged.
		RequestFragment nextFragment = new ReferralDetailFragment.FragmentBackup(fragmentClass, fragmentArgs).create();
		if (nextFragment != null) {
			if (recycle && currentFragment != null)
				putFragment(tabTitles[selectedIndex], currentFragment);
			
			currentFragment = nextFragment;
			addFragment(getSupportFragmentManager(), currentFragment, Transition.Push);
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Return true to intercept the touch event.
		return isPaused() ? true : super.dispatchTouchEvent(event);
	}
	
	@Override
	public FrameLayout getSideMenu() {
		return contentFrame;
	}
	
	@Override
	public void onInitData() {
		// Shows the fragment the current tab's store hands out, with Transition.Pop; a null keeps
		// the current page. Back uses this when hasPendingFragment is true.
		RequestFragment nextFragment = getFragment(tabTitles[selectedIndex]);
		if (nextFragment != null) {
			currentFragment = nextFragment;
			addFragment(getSupportFragmentManager(), currentFragment, Transition.Pop);
		}
	}
	
	@Override
	public void onRefreshData() {
		// onRefreshData and onPageStart show and hide the bottom tab bar.
		tabLayout.setVisibility(View.VISIBLE);
	}
	
	@Override
    public void onPageStart() { 
		tabLayout.setVisibility(View.GONE);
	}
	
	@Override
    public void onPageStop() {
		getFragment(tabTitles[selectedIndex]);
		RequestFragment nextFragment = getFragment(tabTitles[selectedIndex]);
		if (nextFragment != null) {
			currentFragment = nextFragment;
			addFragment(getSupportFragmentManager(), currentFragment, Transition.Pop);
		}
	}
	
	@Override
	public void onLoadMore() {
		// Children are removed only when the fade-out ends, so they stay visible while it runs.
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation arg0) {
				topDrawer.setVisibility(View.INVISIBLE);
				topDrawer.removeAllViews();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
			
		});
		topDrawer.startAnimation(anim);
	}
	
	@Override
	public void showTopdrawer(View child) {
		topDrawer.addView(child);
		topDrawer.setVisibility(View.VISIBLE);
	}
	
	public boolean hasPendingFragment() {
		return containsFragment(tabTitles[selectedIndex]);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When a current fragment exists, it receives the result in place of the activity's
		// default handling.
		if (currentFragment != null)
			currentFragment.onActivityResult(requestCode, resultCode, data);
		else
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without login info, the activity hands off to LogoAct and finishes without building any
		// tabs.
		if (App.loginInfo == null) {
			startActivity(new Intent(this, LogoAct.class));
			finish();
		}
		else {
			PreferenceStore.System.putBoolean2(this, "FlagChoiceDialMethod", false);
			RongIMHelper.disconnect();
			RongIMHelper.saveUserInfoNoHead(App.empID, App.empName, App.loginInfo.getValueOrEmpty("HeadPicUrl"));

	        // Order matters: initTabs fills the arrays that size tabViews, initTabViews fills
	        // tabViews, and addTabFragments registers the titles before switchTab opens tab 0.
	        initTabs();
	        tabViews = new View [tabTitles.length];
			initTabViews();
			addTabFragments();
			
			switchTab(tabViews[0], null);
			initExtras();
			
			// While the side container is shown, every down touch is intercepted; otherwise the
			// current fragment decides. isOutside checks the fragment's edit list items only when
			// one is active.
			setFilter(new KeyboardHideActivity.TouchFilter() {

				@Override
				public boolean interceptDown(MotionEvent event) {
					return contentFrame.isShown() ? true : currentFragment.deactivationInputMethod(event);
				}

				@Override
				public boolean isOutside(View v, MotionEvent event) {
					return currentFragment.activeEditListItem() ? isTouchOutsideAll(currentFragment.getEditListItems(), event) : false;
				}
				
			});
			setEnabled(true);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Clearing the static token makes the next MainAct fetch a new one in onResume.
		RongIMHelper.token = null;
		if (App.loginInfo != null)
			App.loginInfo.putValue("WeiXinUnionid", (String) null);
		
		super.onDestroy();
		
		if (isFinishing() && exitConfirmed)
			App.killProcess();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (CommonUtils.isEmptyString(RongIMHelper.token))
			refreshUserToken();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While paused, every key is swallowed.
		if (isPaused() ? true:false)
			return true;
		// Back is handled in this order: close the top drawer; else clear the side container; else
		// let the fragment veto through isOK and canBack; else show the current tab's stored
		// fragment; else jump to tab 0. On tab 0 it asks before exiting. Every back path returns
		// true.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (topDrawer.isShown()) {
				onLoadMore();
				return true;
			}
			if (contentFrame.isShown()) {
				DraneRen.clearContainer(contentFrame);
			}
			else {
				if (currentFragment != null && !currentFragment.isOK())
					return true;
				if (currentFragment != null && !currentFragment.canBack())
					return true;
				
				if (hasPendingFragment())
					onInitData();
				else {
					// Repeats switchTab's highlight swap by hand, but fetches the first tab's
					// fragment with takeFragment rather than getFragment.
					if (selectedIndex != 0) {
						if (currentFragment != null)
							putFragment(tabTitles[selectedIndex], currentFragment);
						if (selectedTab != null) {
							TextView textView = (TextView) selectedTab.findViewById(R.id.inner_text);
							textView.setTextColor(tabTextColors[0]);
							
							ImageView imageView = (ImageView) selectedTab.findViewById(R.id.inner_img);
							imageView.setImageResource(tabIcons[selectedIndex]);
						}
						selectedIndex = 0;
						selectedTab = tabViews[selectedIndex];
						
						TextView textView = (TextView) selectedTab.findViewById(R.id.inner_text);
						textView.setTextColor(tabTextColors[1]);
						
						ImageView imageView = (ImageView) selectedTab.findViewById(R.id.inner_img);
						imageView.setImageResource(tabIconsSelected[selectedIndex]);
						
						currentFragment = takeFragment(tabTitles[selectedIndex]);
						addFragment(getSupportFragmentManager(), currentFragment, Transition.None);
					}
					else
						UiUtils.showTitledConfirmDialog(this, "提示", "是否退出？", new UiUtils.ClickCallback() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								exitConfirmed = true;
								finish();
							}
							
						}, null);
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// Only LinearLayout views switch tabs, and the soft keyboard is hidden first.
		if (v instanceof LinearLayout) {
			if (ContextUtils.isSoftInputActive(this))
				ContextUtils.hideSoftInput(this);
			
			switchTab(v, null);
		}
	}
	
	
}
