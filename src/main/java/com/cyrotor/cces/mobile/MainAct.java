/*
 * Hosts the app's bottom-tab main screen: initTabs picks up to five tabs (titles, icons, page
 * classes) from the city, menu and role settings, initTabViews binds them to fixed tab slots, and
 * addTabFragments registers a page provider for each title. Tab switches and sub-page navigation
 * share selectedIndex, selectedTabView and currentFragment, and save the shown page under the
 * selected tab's title before another page replaces it. The back key unwinds that per-tab stack,
 * then returns to the first tab, then asks to exit. Background SafeTasks refresh the chat token,
 * register the push id, count pending rows for the work-tab marker, and count or draw red bags
 * behind a draggable floating icon. A pull-door overlay cycles login theme pictures through
 * ThemePicAdapter.
 */
package com.cyrotor.cces.mobile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.RongIMHelper;
import com.cyrotor.cces.async.BitmapLoadTask;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.BaseActivity;
import com.cyrotor.cces.base.BaseMainActivity;
import com.cyrotor.cces.base.BasePageFragment;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.constant.RedBagKeys;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.data.Helpers.FilePaths;
import com.alvafen.util.digest.Md5Util;
import com.cyrotor.cces.mobile.message.HomeFragment;
import com.cyrotor.cces.mobile.referral.CustomerListFragment;
import com.cyrotor.cces.mobile.referral.ReportList;
import com.cyrotor.cces.mobile.notmix.MainHome_NewFragment;
import com.cyrotor.cces.mobile.notmix.MainSouthReportFragment;
import com.cyrotor.cces.mobile.notmix.MineFragmentNew;
import com.cyrotor.cces.mobile.notmix.laozong.Southern_HomeFragment;
import com.cyrotor.cces.mobile.notmix.laozong.Southern_JQPageFragment;
import com.cyrotor.cces.mobile.notmix.laozong.Southern_MoreFragment;
import com.cyrotor.cces.mobile.notmix.laozong.Southern_RDataPlatformFragment;
import com.cyrotor.cces.user.PreferenceScope;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.alvafen.util.ScreenUtil;
import com.cyrotor.cces.view.MyPhotoGallery;
import com.cyrotor.cces.view.MyViewPager;
import com.cyrotor.cces.view.PullDoorView;
import com.cyrotor.cces.view.RecordDialog;
import com.cyrotor.cces.view.ViewUtils;
import com.cyrotor.other.centahouse.fragment.CentahouseHomeFragment;
import com.cyrotor.other.centahouse.util.CommonUtils;
import app.draneren.BaseDraneRen;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class MainAct extends BaseMainActivity {

	// 选中和未选中的颜色
	public static final int[] tabTextColors = new int[] { Color.parseColor("#929292"), Color.parseColor("#ff6b57") };

	/**
	 * Only ever cleared in this class: whoever assigns it relies on the next onResume to hand its
	 * first record to the current page.
	 */
	public static FollowArgs pendingFollow;
	/**
	 * Five fixed tab slots exist in the layout, so every tab array must hold at most five entries;
	 * initTabViews hides slots beyond the current tab count.
	 */
	private int[] tabIds = new int[] { R.id.tab_1, R.id.tab_2, R.id.tab_3, R.id.tab_4, R.id.tab_5 };

	/**
	 * tabTitles, tabIconsNormal, tabIconsSelected and tabFragments are parallel arrays indexed by
	 * tab position, and every branch of initTabs and initWorkTabs fills all four with the same
	 * length. Titles also serve as the keys for the page cache and the per-tab page stacks.
	 */
	private String[] tabTitles;
	private int[] tabIconsNormal;
	private int[] tabIconsSelected;
	private Class<?>[] tabFragments;
	private View[] tabViews;
	private View selectedTabView;
	/**
	 * Stays -1 until the first selectTab; the null checks on currentFragment and selectedTabView
	 * in selectTab and switchTab keep that -1 from ever being used as an index.
	 */
	private int selectedIndex = -1;
	private BasePageFragment currentFragment;
	/**
	 * Tab whose marker setShowProgress toggles: 0 for the old special-user menu, 3 for the other
	 * old menus, 1 for the new menu, and -1 for the default city, which turns the marker off.
	 */
	private int workTabIndex = -1;
	/**
	 * Returned by getContentLayout; while it is shown, back resets it and the hide-input checker
	 * intercepts every event.
	 */
	private FrameLayout pullUpMenu;

	private com.nineoldandroids.animation.ObjectAnimator redPackAnimator;
	private RecordDialog redPackDialog;
	private ImageView redPackOpenIcon;

	private SafeTask rowCountTask;
	private SafeTask redBagCountTask;
	private SafeTask drawRedBagTask;
	private SafeTask tokenTask;
	private SafeTask pushLoginTask;

	private int screenHeight;
	private int screenWidth;

	// 拖动的控件与上下边界保持的距离
	private int bottomMargin = ScreenUtil.dpToPx(20);
	private int topMargin = ScreenUtil.dpToPx(40);

	private ImageView redBagIconHome;
	private View tabLayout;
	/**
	 * Set only by the exit dialog; onDestroy kills the process only when this is true and the
	 * activity is finishing.
	 */
	private boolean exitConfirmed;
	private long lastBackPressTime;

	/**
	 * Forces tab pos to show a page of class frag with data dh, even when that tab is already
	 * selected. The tab's stored page is removed and a provider for frag and dh is registered
	 * under its title, so the getPage call at the end reads from that new entry. The outgoing page
	 * is saved under the previous title first, and for special users the old tab's unread count is
	 * hidden.
	 */
	private void switchTab(int pos, Class<?> frag, DataHolder dh) {
		InputMethodUtils.hideKeyboard(this);
		removePage(tabTitles[pos]);
		putBackup(tabTitles[pos], new ObjectCache.DataProvider(frag, dh));
		if (currentFragment != null)
			putPage(tabTitles[selectedIndex], currentFragment);
		if (selectedTabView != null) {
			((TextView) selectedTabView.findViewById(R.id.inner_text)).setTextColor(tabTextColors[0]);
			((ImageView) selectedTabView.findViewById(R.id.inner_img)).setImageResource(tabIconsNormal[selectedIndex]);
			if (App.isSpecialUser)
				setTabUnreadCount(selectedIndex, -1);
		}
		selectedTabView = tabViews[pos];
		((TextView) selectedTabView.findViewById(R.id.inner_text)).setTextColor(tabTextColors[1]);
		((ImageView) selectedTabView.findViewById(R.id.inner_img)).setImageResource(tabIconsSelected[pos]);
		selectedIndex = pos;
		currentFragment = getPage(tabTitles[selectedIndex]);
		replaceFragmentWithDefault(this, currentFragment, TransitionType.None);
	}

	/**
	 * Shows or hides the small marker on a tab; setShowProgress is its only caller.
	 */
	private void setTabNewBadge(int pos, boolean visible) {
		tabViews[pos].findViewById(R.id.inner_img_new).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * The tag holds the index set in initTabViews. Tapping another tab saves the current page
	 * under the old title, restyles both tabs, shows the new tab's stored page and hands it dh
	 * when given. Tapping the selected tab while a sub-page sits on its stack returns to the tab's
	 * cached root page, directly when the page allows it and after a confirm dialog otherwise;
	 * with an empty stack nothing happens.
	 */
	private void selectTab(View v, DataHolder dh) {
		int pos = (Integer) v.getTag();
		if (selectedIndex != pos) {
			if (currentFragment != null)
				putPage(tabTitles[selectedIndex], currentFragment);
			if (selectedTabView != null) {
				((TextView) selectedTabView.findViewById(R.id.inner_text)).setTextColor(tabTextColors[0]);
				((ImageView) selectedTabView.findViewById(R.id.inner_img)).setImageResource(tabIconsNormal[selectedIndex]);
				if (App.isSpecialUser)
					setTabUnreadCount(selectedIndex, -1);
			}
			selectedTabView = v;
			selectedIndex = pos;
			((TextView) selectedTabView.findViewById(R.id.inner_text)).setTextColor(tabTextColors[1]);
			((ImageView) selectedTabView.findViewById(R.id.inner_img)).setImageResource(tabIconsSelected[selectedIndex]);
			// 如果点击的tab发生变化 应将currentFragment 置为 所选中、已缓存的页面
			currentFragment = getPage(tabTitles[selectedIndex]);
			// dh is null for taps; startPageWithTitle passes its data through here so the target
			// page receives it.
			if (dh != null)
				currentFragment.setMyData(dh);
			InputMethodUtils.hideKeyboard(this);
			replaceFragmentWithDefault(this, currentFragment, TransitionType.None);
		} else if (!isStackEmpty(tabTitles[selectedIndex])) {
			if (currentFragment.canBackToHome()) {
				currentFragment = getCachedPage(tabTitles[selectedIndex]);
				replaceFragmentWithDefault(this, currentFragment, TransitionType.None);
			} else {
				// The callback reads selectedIndex only when tapped, so it returns to the root of
				// whichever tab is selected at that moment.
				DialogUtils.showConfirmWithTitle(this, "提示", "确认返回首页？", new DialogUtils.ClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						currentFragment = getCachedPage(tabTitles[selectedIndex]);
						replaceFragmentWithDefault(MainAct.this, currentFragment, TransitionType.None);
					}
				}, null);
			}
		}
	}

	private void initTabs() {
		// isNewMenuLayout ends up true only for the new-menu layouts.
		App.isNewMenuLayout = false;
		// The default city gets four fixed tabs. Other cities use either the old menu (four
		// special-user tabs, or five work tabs) or the new menu (four tabs with a work bench, five
		// without). App.isSpecialUser is assigned only in the old-menu branch, so the other
		// branches keep whatever value it already had.
		if (MenuOptions.isDefaultCity(this)) {
			// 老总界面
			tabTitles = new String[] { "首页", "报数平台", "军情", "更多" };
			tabIconsNormal = new int[] { R.drawable.ic_tab_home, R.drawable.ic_tab_baoshupingtai, R.drawable.ic_tab_junqing, R.drawable.ic_tab_more };
			tabIconsSelected = new int[] { R.drawable.ic_tab_home2, R.drawable.ic_tab_baoshupingtai_2, R.drawable.ic_tab_junqing_2, R.drawable.ic_tab_more2 };
			tabFragments = new Class<?>[] { Southern_HomeFragment.class, Southern_RDataPlatformFragment.class, Southern_JQPageFragment.class,
					Southern_MoreFragment.class };

		} else {
			// In the old menu this picks HomeFragment for tab 0; in the new menu it picks between
			// the four-tab and five-tab sets.
			boolean isWorkBench = App.roleItem.isChecked("IsWorkBench");

			if (!MenuOptions.isNewMenu()) {
				// 以前的菜单
				App.isSpecialUser = MenuOptions.isSpecialUserType();
				if (App.isSpecialUser) {
					workTabIndex = 0;
					tabTitles = new String[] { "首页", "客户", "我的", "更多" };
					tabIconsNormal = new int[] { R.drawable.ic_tab_home, R.drawable.tab_kehu, R.drawable.tab_wode, R.drawable.ic_tab_more };
					tabIconsSelected = new int[] { R.drawable.ic_tab_home2, R.drawable.tab_kehu_2, R.drawable.tab_wode_2, R.drawable.ic_tab_more2 };
					tabFragments = new Class<?>[] { homeFragmentClass(), MyCustomerFragment.class, MineFragment.class, MoreFragment.class };
				} else {
					// isPlatform is whatever roleItem.isEmpty returns for MoHomePageUrl. Apart
					// from titles and icons, it only changes the tab 0 class (MainHomeFragment or
					// MainHome_NewFragment) when the work bench is off.
					boolean isPlatform = App.roleItem.isEmpty("MoHomePageUrl");
					if (isPlatform) {
						workTabIndex = 3;
						tabTitles = new String[] { "首页", "私客", "公客", "转介宝典", "我的" };
						tabIconsNormal = new int[] { R.drawable.newtab_home, R.drawable.newtab_sike, R.drawable.newtab_gongke,
								R.drawable.newtab_zhuanjiebaodian, R.drawable.newtab_mine };
						tabIconsSelected = new int[] { R.drawable.newtab_home2, R.drawable.newtab_sike2, R.drawable.newtab_gongke2,
								R.drawable.newtab_zhuanjiebaodian2, R.drawable.newtab_mine2 };
						tabFragments = new Class<?>[] { isWorkBench ? HomeFragment.class : MainHomeFragment.class, MyCustomerFragment.class,
								PublicCustomerFragment.class, homeFragmentClass(), MineFragmentNew.class };
					} else {
						workTabIndex = 3;
						tabTitles = new String[] { "首页", "项目客", "公客", "转介宝典", "我的" };
						tabIconsNormal = new int[] { R.drawable.newtab_home, R.drawable.newtab_xiangmuke, R.drawable.newtab_gongke,
								R.drawable.newtab_zhuanjiebaodian, R.drawable.newtab_mine };
						tabIconsSelected = new int[] { R.drawable.newtab_home2, R.drawable.newtab_xiangmuke2, R.drawable.newtab_gongke2,
								R.drawable.newtab_zhuanjiebaodian2, R.drawable.newtab_mine2 };
						tabFragments = new Class<?>[] { isWorkBench ? HomeFragment.class : MainHome_NewFragment.class,
								CustomerListFragment.class, PublicCustomerFragment.class, homeFragmentClass(),MineFragmentNew.class };
					}
					// initWorkTabs rebuilds slots 1 to 4 from scratch, so of the two sets built
					// above only the tab 0 entries reach the screen.
					initWorkTabs();
				}
			} else {
				workTabIndex = 1;
				App.isNewMenuLayout = true;
				if (isWorkBench) {
					tabTitles = new String[] { "首页", "转介宝典", "报表", "我的" };
					tabIconsNormal = new int[] { R.drawable.newtab_home, R.drawable.newtab_zhuanjiebaodian, R.drawable.newtab_baobiao,
							R.drawable.newtab_mine };
					tabIconsSelected = new int[] { R.drawable.newtab_home2, R.drawable.newtab_zhuanjiebaodian2, R.drawable.newtab_baobiao2,
							R.drawable.newtab_mine2 };
					tabFragments = new Class<?>[] { HomeFragment.class, homeFragmentClass(), ReportList.class, MineFragmentNew.class };
				} else {
					tabTitles = new String[] { "首页", "转介宝典", "报表", "报数平台", "我的" };
					tabIconsNormal = new int[] { R.drawable.newtab_home, R.drawable.newtab_zhuanjiebaodian, R.drawable.newtab_baobiao,
							R.drawable.ic_tab_baoshupingtai, R.drawable.newtab_mine };
					tabIconsSelected = new int[] { R.drawable.newtab_home2, R.drawable.newtab_zhuanjiebaodian2, R.drawable.newtab_baobiao2,
							R.drawable.ic_tab_baoshupingtai_2, R.drawable.newtab_mine2 };
					tabFragments = new Class<?>[] { MainHome_NewFragment.class, homeFragmentClass(), ReportList.class, MainSouthReportFragment.class,
							MineFragmentNew.class };
				}
			}
		}
	}

	// 转介宝典 tab 使用的页面类
	private Class<?> homeFragmentClass() {

		// Chooses between the two 转介宝典 page classes using the static useCentahouseHome check.
		// Every tab layout except the default city's calls this.
		if (com.cyrotor.other.centahouse.fragment.HomeFragment.useCentahouseHome() == true) {
			return CentahouseHomeFragment.class;
		} else {
			return com.cyrotor.other.centahouse.fragment.HomeFragment.class;
		}
	}

	// 刷新融云的token
	private void refreshChatToken() {
		// Any earlier token task is handed to removeTask before the field is overwritten, so the
		// old one is not left without a reference.
		removeTask(tokenTask);
		tokenTask = new SafeTask(this) {

			@Override
			public Result doInBackground(XmlBuilder... params) {
				DataNode outParams = new DataNode();
				outParams.putValue("userId", App.empID);
				outParams.putValue("name", App.empName);
				outParams.putValue("portraitUri", "");
				// Sends the employee id and name with an empty portrait as JSON, together with the
				// shared user parameters.
				return App.sessionManager.getRongCloudToken(outParams.toJsonString(), App.buildUserParams());
			}

			@Override
			public void onPostExecute(Result c) {
				// On success the token is stored and the chat connection reopened. On failure the
				// token stays empty, so the next onResume, which checks for an empty token, asks
				// again.
				if (c.isSuccess()) {
					RongIMHelper.token = c.getObj().getRawValue("Token");
					RongIMHelper.reconnect(context, false);
				}
			}
		};
		tokenTask.execute(new XmlBuilder[0]);
	}

	private void setupPullDoor() {
		final PullDoorView pdv = (PullDoorView) findViewById(R.id.pullDoorView);
		List<DataNode> photos = App.loginInfo.getChildren("ThemePicItem");

		// The door is hidden for special users and when the login data has no ThemePicItem
		// entries.
		if (App.isSpecialUser || (photos == null || photos.size() == 0)) {
			pdv.setVisibility(View.GONE);
		} else {
			// Display time in ms. ThemePicPauseTime holds seconds, which are scaled and rounded:
			// "1.2345" gives 1234.5 + 0.5, which casts to 1235. A value that fails to parse keeps
			// the 5000 default.
			int time = 5 * 1000;
			try {
				time = (int) (1000.0f * Float.parseFloat(App.loginInfo.getRawValue("ThemePicPauseTime")) + 0.5f);
			} catch (Exception x) {
			}
			MyPhotoGallery mpg = (MyPhotoGallery) pdv.findViewById(R.id.pullDoorView_photos);
			mpg.initView(this, R.layout.main_photo_gallery);
			ThemePicAdapter adapter = new ThemePicAdapter(this, photos, new int[] { ViewUtils.getScreenWidth(), ViewUtils.getScreenHeight() });
			mpg.setAdapter(adapter);
			mpg.populateIndicators(ViewUtils.dimenSize(R.dimen.round_2));
			mpg.resetToInitialPage();
			final MyViewPager vp = (MyViewPager) mpg.getViewPager();
			final int delay = time;
			// Each time a page starts settling after a swipe, the automatic close is scheduled
			// again with the same delay.
			mpg.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {
					if (state == ViewPager.SCROLL_STATE_SETTLING)
						pdv.scheduleClose(delay, false, new PullDoorView.OnDoorSettledListener() {
							@Override
							public void onDoorSettled() {
							}
						});
				}

				@Override
				public void onPageScrolled(int pos, float a, int b) {
				}

				@Override
				public void onPageSelected(int pos) {
				}
			});
			// Splits each gesture between the pager and the door. touchState 0 means undecided, -1
			// gives the gesture to horizontal paging, and 1 gives it to the door with paging
			// switched off.
			vp.setMyOnTouch(new MyViewPager.TouchInterceptListener() {

				private float xDistance, yDistance, xLast, yLast;

				private int touchState = 0;
				private int finalTouchSlop = ViewUtils.dpToPx(10f);

				@Override
				public boolean onInterceptTouch(MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:

						// ACTION_DOWN has no break and runs into the ACTION_MOVE code with zero
						// distance, which ends in the below-slop branch.
						xDistance = yDistance = 0f;
						xLast = event.getRawX();
						yLast = event.getRawY();
						touchState = 0;
						vp.setNoScroll(false);
						pdv.handleTouch(event);
					case MotionEvent.ACTION_MOVE:

						if (touchState == 1) {
							pdv.handleTouch(event);
							return false;
						}
						if (touchState == -1) {
							return true;
						}

						float curX = event.getRawX();
						float curY = event.getRawY();

						xDistance = Math.abs(xLast - curX);
						yDistance = Math.abs(yLast - curY);

						// Direction is fixed once either axis reaches the slop (10dp in px). With
						// a 20 px slop, dx 25 and dy 8 lock to paging, dx 8 and dy 25 lock to the
						// door, and a tie also goes to the door.
						if (xDistance >= finalTouchSlop || yDistance >= finalTouchSlop) {
							if (xDistance > yDistance) {
								touchState = -1;
								// Puts the door view's scroll back to 0,0, undoing any vertical
								// offset from the undecided phase before paging takes over.
								pdv.scrollTo(0, 0);
								return true;
							} else if (xDistance <= yDistance) {
								touchState = 1;
								vp.setNoScroll(true);
								pdv.handleTouch(event);
								return false;
							}
						} else {
							pdv.handleTouch(event);
							return false;
						}
					// The end of a gesture is always passed to the door without intercepting,
					// whatever the lock state.
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						System.out.println("Close。。。。。");
						pdv.handleTouch(event);
						return false;
					}
					return false;
				}
			});
			TextView ivJump = (TextView) findViewById(R.id.pullDoorView_tv);
			ivJump.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pdv.open();
				}
			});

			// First automatic close, using the same delay as page changes.
			pdv.scheduleClose(time, false, new PullDoorView.OnDoorSettledListener() {
				@Override
				public void onDoorSettled() {
				}
			});
			pdv.setVisibility(View.VISIBLE);
		}
	}

	private void addTabFragments() {
		// Registers a provider with no data for every tab title, so the first getPage for each tab
		// has an entry to read.
		for (int i = 0, c = tabTitles.length; i < c; i++)
			putBackup(tabTitles[i], new ObjectCache.DataProvider(tabFragments[i], null));
	}

	/**
	 * Lets the floating red-bag icon be dragged across the screen while keeping topMargin and
	 * bottomMargin clear. A release with no net horizontal travel counts as a tap and opens the
	 * red-bag dialog.
	 */
	private View.OnTouchListener redPackTouchListener = new View.OnTouchListener() {

		int downX;
		int lastX;
		int lastY;

		@Override
		public boolean onTouch(final View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = (int) event.getRawX();
				lastX = (int) event.getRawX();
				lastY = (int) event.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves by the raw delta since the last event, then clamps each edge. On a 1080 px
				// wide screen, a 150 px icon dragged to left 1000 gives right 1150, which is
				// clamped to 1080 with left 930.
				int dx = (int) event.getRawX() - lastX;
				int dy = (int) event.getRawY() - lastY;
				int left = v.getLeft() + dx;
				int top = v.getTop() + dy;
				int right = v.getRight() + dx;
				int bottom = v.getBottom() + dy;
				if (left < 0) {
					left = 0;
					right = left + v.getWidth();
				}
				if (right > screenWidth) {
					right = screenWidth;
					left = right - v.getWidth();
				}
				if (top < 0 + topMargin) {
					top = 0 + topMargin;
					bottom = top + v.getHeight();
				}
				if (bottom > screenHeight - bottomMargin) {
					bottom = screenHeight - bottomMargin;
					top = bottom - v.getHeight();
				}

				v.layout(left, top, right, bottom);
				lastX = (int) event.getRawX();
				lastY = (int) event.getRawY();
				break;
			case MotionEvent.ACTION_UP:
				int upDx = (int) event.getRawX() - downX;
				// Only horizontal travel is checked, so a purely vertical drag also counts as a
				// tap.
				if (upDx == 0) {
					redPackDialog = new RecordDialog(MainAct.this, R.style.customDialog, R.layout.redpackage_first);
					redPackDialog.show();
					redPackOpenIcon = (ImageView) redPackDialog.findViewById(R.id.iv_open_redpackage);
					
					redPackOpenIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							// The open icon spins about the Y axis for 500 ms per pass, reversing
							// forever, until drawRedBag's result cancels it. It is unclickable
							// while spinning and clickable again on cancel, which keeps a second
							// draw from starting mid-request.
							redPackAnimator = com.nineoldandroids.animation.ObjectAnimator.ofFloat(redPackOpenIcon, "rotationY", new float[] { 0.0f, 90.0f, 180.0f, 269.0f });
							redPackAnimator.setDuration(500L);
							redPackAnimator.setRepeatCount(com.nineoldandroids.animation.ValueAnimator.INFINITE);
							redPackAnimator.setRepeatMode(com.nineoldandroids.animation.ValueAnimator.REVERSE);
							redPackAnimator.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
								@Override
								public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
								}
								
								@Override
								public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {
								}
								
								@Override
								public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
									redPackOpenIcon.setClickable(true);
								}
								
								@Override
								public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
									redPackOpenIcon.setClickable(false);
								}
							});
							redPackAnimator.start();
							drawRedBag();
						}
					});
					redPackDialog.setCanceledOnTouchOutside(true);
				}
				break;
			}
			// Returning false leaves the event to the view's own handling, including its click
			// listener; onClick does nothing for this ImageView.
			return false;
		}
	};

	private void initTabViews() {

		// Must run after setContentView and after each initTabs, and needs tabViews to be
		// allocated already.
		redBagIconHome = (ImageView) findViewById(R.id.iv_redbag_icon_home);
		redBagIconHome.setOnClickListener(this);
		redBagIconHome.setOnTouchListener(redPackTouchListener);

		pullUpMenu = (FrameLayout) findViewById(R.id.pullupmenu);

		tabLayout = findViewById(R.id.__tablayout);
		// Slots beyond the current tab count are hidden. Shown slots get their index as a tag for
		// selectTab and this activity as their click listener.
		for (int i = 0; i < tabIds.length; i++) {
			if (i < tabTitles.length) {
				tabViews[i] = findViewById(tabIds[i]);
				((ImageView) tabViews[i].findViewById(R.id.inner_img)).setImageResource(tabIconsNormal[i]);
				TextView tv = (TextView) tabViews[i].findViewById(R.id.inner_text);
				tv.setText(tabTitles[i]);
				tv.setTextColor(tabTextColors[0]);
				tabViews[i].setTag(i);
				tabViews[i].setOnClickListener(this);
			} else
				findViewById(tabIds[i]).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Any LinearLayout click is treated as a tab tap; the switch has no cases, so other views
		// do nothing here.
		if (v instanceof LinearLayout)
			selectTab(v, null);
		switch (v.getId()) {

		}
	}

	@Override
	public void setTabUnreadCount(int tab, int value) {
		TextView noticeText = (TextView) tabViews[tab].findViewById(R.id.inner_text_new);
		if (value <= 0) {
			noticeText.setVisibility(View.GONE);
		} else {
			if (value > 99) {
				noticeText.setText("99+");
				((RelativeLayout.LayoutParams) noticeText.getLayoutParams()).rightMargin = 0;
			} else {
				((RelativeLayout.LayoutParams) noticeText.getLayoutParams()).rightMargin = ViewUtils.dpToPx(value > 9 ? 6f : 12f);
				noticeText.setText(value + "");
			}
			noticeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoadData(DataHolder dh) {
		switchTab(1, tabFragments[1], dh);
	}

	@Override
	public void startPage(Class<?> clazz, DataHolder dh) {
		InputMethodUtils.hideKeyboard(this);
		BasePageFragment fragment = ObjectCache.createInstance(clazz, dh);
		if (fragment != null) {
			if (currentFragment != null)
				putPage(tabTitles[selectedIndex], currentFragment);
			currentFragment = fragment;
			replaceFragment(this, R.id.__content, fragment, TransitionType.None);
		}
	}

	/**
	 * Arguments carried by pendingFollow: mode picks follow or visit, and only the first entry of
	 * records is read.
	 */
	public static class FollowArgs {

		public static int MODE_FOLLOW = 1;
		public static int MODE_VISIT = 2;
		int mode;
		List<DataNode> records;

		public FollowArgs(int m, List<DataNode> ds) {
			mode = m;
			records = ds;
		}
	}

	@Override
	public void startPageForResult(Class<?> clazz, DataHolder dh, boolean first) {
		InputMethodUtils.hideKeyboard(this);
		BasePageFragment fragment = ObjectCache.createInstance(clazz, dh);
		if (fragment != null) {
			if (first && currentFragment != null)
				putPage(tabTitles[selectedIndex], currentFragment);
			currentFragment = fragment;
			replaceFragment(this, R.id.__content, fragment, first ? TransitionType.Push : TransitionType.Push);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (currentFragment != null)
			currentFragment.onActivityResult(requestCode, resultCode, data);
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void startPageWithTitle(String title, Class<?> clazz, DataHolder data) {
		InputMethodUtils.hideKeyboard(this);
		View target = null;
		for (int i = 0; i < tabTitles.length; i++) {
			if (title.equals(tabTitles[i])) {
				target = tabViews[i];
				break;
			}
		}
		if (target != null) {
			selectTab(target, data);
		}
	}

	@Override
	public void setLoading(boolean loading) {
		if (loading) {
			initTabs();
			initTabViews();
			addTabFragments();
			selectedIndex = 0;
			selectedTabView = tabViews[selectedIndex];
			((TextView) selectedTabView.findViewById(R.id.inner_text)).setTextColor(tabTextColors[1]);
			((ImageView) selectedTabView.findViewById(R.id.inner_img)).setImageResource(tabIconsSelected[selectedIndex]);
			selectTab(tabViews[selectedIndex], null);
		} else {
			// Removal runs before initTabs, so it uses the old titles and clears the previous
			// layout's entries. Tab 0 is skipped both here and in the re-registration below.
			for (int i = 1, c = tabTitles.length; i < c; i++)
				removePage(tabTitles[i]);
			initTabs();
			initTabViews();
			for (int i = 1, c = tabTitles.length; i < c; i++)
				putBackup(tabTitles[i], new ObjectCache.DataProvider(tabFragments[i], null));
			selectedIndex = 0;
			selectedTabView = tabViews[selectedIndex];
			((TextView) selectedTabView.findViewById(R.id.inner_text)).setTextColor(tabTextColors[1]);
			((ImageView) selectedTabView.findViewById(R.id.inner_img)).setImageResource(tabIconsSelected[selectedIndex]);
		}
	}

	@Override
	public void onRefreshData(DataHolder dh) {
		switchTab(1, tabFragments[1], dh);
	}

	@Override
	public void replacePage(Class<?> clazz, DataHolder dh) {
		InputMethodUtils.hideKeyboard(this);
		BasePageFragment fragment = ObjectCache.createInstance(clazz, dh);
		if (fragment != null) {
			if (currentFragment != null)
				putPage(tabTitles[selectedIndex], currentFragment);
			currentFragment = fragment;
			replaceFragment(this, R.id.__content, fragment, TransitionType.Push);
		}
	}

	@Override
	public void setShowProgress(boolean showProgress) {
		if (workTabIndex >= 0)
			setTabNewBadge(workTabIndex, showProgress);
	}

	@Override
	public FrameLayout getContentLayout() {
		return pullUpMenu;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (isVisible())
			return true;
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onFinishAction() {
		InputMethodUtils.hideKeyboard(this);
		BasePageFragment fragment = getPage(tabTitles[selectedIndex]);
		if (fragment != null) {
			currentFragment = fragment;
			replaceFragmentWithDefault(this, currentFragment, TransitionType.Pop);
		}
	}

	@Override
	public BasePageFragment getCurrentFragment() {
		return getPage(tabTitles[selectedIndex]);
	}

	@Override
	public void onReload() {
		tabLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDataChanged() {
		tabLayout.setVisibility(View.GONE);
	}

	@Override
	public void onPageSelected2() {
		setLoading(false);
	}

	@Override
	public void onPageReset() {
		removeTask(rowCountTask);
		rowCountTask = new SafeTask(this) {
			@Override
			public void onPostExecute(Result c) {
				if (c.isSuccess() && workTabIndex >= 0) {
					List<DataNode> rows = c.getRows();
					int total = 0;
					for (int i = 0, l = rows.size(); i < l; i++)
						total += NumberUtils.parseIntOrZero(rows.get(i).getRawValue("RowCount"));
					if (total > 0)
						setShowProgress(true);
					else
						setShowProgress(false);
				}
			}

			@Override
			public Result doInBackground(XmlBuilder... params) {
				DataNode hs = new DataNode();
				return App.sessionManager.getQueryInfoCount(hs.toJsonString(), App.buildUserParams(), "");
			}
		};
		rowCountTask.execute(new XmlBuilder());
	}

	@Override
	protected void onDestroy() {
		RongIMHelper.token = null;
		if (App.loginInfo != null)
			App.loginInfo.putValue("WeiXinUnionid", (String) null);
		removeTask(pushLoginTask);
		removeTask(redBagCountTask);
		removeTask(drawRedBagTask);
		super.onDestroy();
		if (isFinishing() && exitConfirmed)
			App.killProcess();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (isVisible())
			return true;
		else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (pullUpMenu.isShown()) {
					BaseDraneRen.resetLayout(pullUpMenu);
					return true;
				} else {
					BasePageFragment fragment = currentFragment;
					if (fragment != null && !fragment.isOK())
						return true;
					if (fragment != null && !fragment.canBack())
						return true;
					// Pages stacked under the tab's title mean a sub-page is on screen, so back pops
					// that instead of switching tabs.
					if (canPopFragment()) {
						if (currentFragment != null) {
							currentFragment.back();
						}
						else
							onFinishAction();
					} else if (selectedIndex != 0) {
						if (currentFragment != null)
							putPage(tabTitles[selectedIndex], currentFragment);
						if (selectedTabView != null) {
							((TextView) selectedTabView.findViewById(R.id.inner_text)).setTextColor(tabTextColors[0]);
							((ImageView) selectedTabView.findViewById(R.id.inner_img)).setImageResource(tabIconsNormal[selectedIndex]);
						}
						selectedIndex = 0;
						selectedTabView = tabViews[selectedIndex];
						((TextView) selectedTabView.findViewById(R.id.inner_text)).setTextColor(tabTextColors[1]);
						((ImageView) selectedTabView.findViewById(R.id.inner_img)).setImageResource(tabIconsSelected[selectedIndex]);
						currentFragment = getCachedPage(tabTitles[selectedIndex]);
						replaceFragmentWithDefault(this, currentFragment, TransitionType.None);
					} else {
						// Confirming sets exitConfirmed before finish(), and onDestroy checks that
						// flag before killing the process.
						long current = System.currentTimeMillis();
							DialogUtils.showConfirmWithTitle(this, "提示", "是否退出？", new DialogUtils.ClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									exitConfirmed = true;
									MainAct.this.finish();
								}
							}, null);
							lastBackPressTime = current;
					}
					return true;
				}
			}
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Keeps slot 0 of the current arrays and rebuilds slots 1 to 4. With customer search on, they
	 * hold project customers with CustomerListFragment; otherwise private customers with
	 * MyCustomerFragment. The arrays must already hold a tab 0 entry before this runs.
	 */
	public void initWorkTabs() {
		workTabIndex = 3;
		if (MenuOptions.isCustomerSearchEnabled()) {
			tabTitles = new String[] { tabTitles[0], "项目客", "公客", "转介宝典", "我的" };
			tabIconsNormal = new int[] { tabIconsNormal[0], R.drawable.newtab_xiangmuke, R.drawable.newtab_gongke, R.drawable.newtab_zhuanjiebaodian,
					R.drawable.newtab_mine };
			tabIconsSelected = new int[] { tabIconsSelected[0], R.drawable.newtab_xiangmuke2, R.drawable.newtab_gongke2, R.drawable.newtab_zhuanjiebaodian2,
					R.drawable.newtab_mine2 };
			tabFragments = new Class<?>[] { tabFragments[0], CustomerListFragment.class, PublicCustomerFragment.class, homeFragmentClass(), MineFragmentNew.class };
		} else {
			tabTitles = new String[] { tabTitles[0], "私客", "公客", "转介宝典", "我的" };
			tabIconsNormal = new int[] { tabIconsNormal[0], R.drawable.newtab_sike, R.drawable.newtab_gongke, R.drawable.newtab_zhuanjiebaodian,
					R.drawable.newtab_mine };
			tabIconsSelected = new int[] { tabIconsSelected[0], R.drawable.newtab_sike2, R.drawable.newtab_gongke2, R.drawable.newtab_zhuanjiebaodian2,
					R.drawable.newtab_mine2 };
			tabFragments = new Class<?>[] { tabFragments[0], MyCustomerFragment.class, PublicCustomerFragment.class, homeFragmentClass(), MineFragmentNew.class };
		}
	}

	/**
	 * Runs only when a push regid is stored. It sends the regid with the employee id, login name
	 * and device id, and ignores the result.
	 */
	public void registerPush() {
		final String regId = PreferenceScope.PushManager.getString(this, "regid");
		if (regId.length() > 0) {
			final String username = PreferenceScope.User.getString(this, "Username");
			pushLoginTask = new SafeTask(this) {
				@Override
				public Result doInBackground(XmlBuilder... params) {
					DataNode hs = new DataNode();
					hs.putValue("EmpID", App.loginInfo.getRawValue("empID"));
					hs.putValue("LogonID", username);// 用户名
					hs.putValue("MobielID", App.getDeviceId3(context));
					hs.putValue("Platform", "2");
					hs.putValue("Token", regId);// TOKEN
					Result c = App.sessionManager.saveUserMobileDevices(hs.toJsonString(), App.buildUserParams());
					return c;
				}

				@Override
				public void onPostExecute(Result result) {
				}
			};
			pushLoginTask.execute(new XmlBuilder());
		}
	}

	public boolean canPopFragment() {
		return !isStackEmpty(tabTitles[selectedIndex]);
	}

	/**
	 * Shows the floating icon when GetEmpDrawCount reports a count above zero and hides it on
	 * failure. A zero count leaves visibility unchanged: invisible after onResume, gone after a
	 * failed draw.
	 */
	public void loadRedBagCount() {
		redBagCountTask = new SafeTask(App.getContext()) {
			@Override
			public Result doInBackground(XmlBuilder... params) {
				DataNode tmp = new DataNode();
				tmp.putValue("EmpID", App.empID);
				XmlBuilder xb = new XmlBuilder();
				xb.put("strJson", tmp.toJsonString());
				xb.put("strBaseItem", App.buildUserParams());
				return App.sessionManager.callService("GetEmpDrawCount", xb).toApiResult();
			}

			@Override
			public void onPostExecute(Result result) {
				if (result.isSuccess()) {
					if (Integer.parseInt(result.getObj().getRawValue(RedBagKeys.count)) > 0) {
						redBagIconHome.setVisibility(View.VISIBLE);
					}
				} else {
					redBagIconHome.setVisibility(View.GONE);
				}
			}
		};
		redBagCountTask.execute(new XmlBuilder[0]);
	}

	/**
	 * Called when the dialog's open icon is tapped. In both outcomes the spin is cancelled, the
	 * dialog dismissed and the server message toasted. Success opens RedpackageFirstAct with the
	 * returned record; failure hides the icon and counts again, so it reappears only if the count
	 * is still above zero.
	 */
	public void drawRedBag() {
		drawRedBagTask = new SafeTask(App.getContext()) {
			@Override
			public Result doInBackground(XmlBuilder... params) {
				DataNode tmp = new DataNode();
				tmp.putValue("EmpID", App.empID);
				XmlBuilder xb = new XmlBuilder();
				xb.put("strJson", tmp.toJsonString());
				xb.put("strBaseItem", App.buildUserParams());
				return App.sessionManager.callService("DrawRedBag", xb).toApiResult();
			}

			@Override
			public void onPostExecute(Result result) {
				if (result.isSuccess()) {
					redPackAnimator.cancel();
					redPackDialog.dismiss();
					DataNode record = result.getObj();
					Toast.makeText(context, result.getMessage(), Toast.LENGTH_LONG).show();
					Intent intent = new Intent(context, RedpackageFirstAct.class);
					Bundle mBundle = new Bundle();
					mBundle.putSerializable("redBagRecord", record);
					intent.putExtras(mBundle);
					startActivity(intent);
				} else {
					redPackAnimator.cancel();
					redPackDialog.dismiss();
					Toast.makeText(context, result.getMessage(), Toast.LENGTH_LONG).show();
					redBagIconHome.setVisibility(View.GONE);
					loadRedBagCount();
				}
			}
		};
		drawRedBagTask.execute(new XmlBuilder[0]);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without login info the activity opens LogoAct and finishes. Finishing inside onCreate
		// skips onStart and onResume, so none of the setup below is needed.
		if (App.loginInfo == null) {
			startActivity(new Intent(this, LogoAct.class));
			finish();
		} else {
			RongIMHelper.disconnect();
			RongIMHelper.saveUserInfoNoHead(App.empID, App.empName, App.loginInfo.getValueOrEmpty("HeadPicUrl"));

			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			screenWidth = displayMetrics.widthPixels;
			screenHeight = displayMetrics.heightPixels;

			// The order matters: initTabs fills the arrays, tabViews is sized, the layout is
			// inflated, views are bound, providers are registered, and then tab 0 is selected.
			initTabs();

			// tabViews is sized for every tab slot, and later rebuilds write into this
			// same array.
			tabViews = new View[tabIds.length];
			setContentView(R.layout.main);
			initTabViews();
			// Both checks dereference currentFragment, which selectTab assigns a few lines below.
			setHideInput(new BaseActivity.HideInputChecker() {

				@Override
				public boolean isTouchOutside(View v, MotionEvent event) {
					return checkIfInEditText(currentFragment.getEditList(), event);
				}

				@Override
				public boolean isInterceptEvent(MotionEvent ev) {
					if (pullUpMenu.isShown())
						return true;
					else
						return currentFragment.deactivationInputMethod(ev);
				}
			});
			setCanHiddenKeyboard(true);
			addTabFragments(); // init and place fragments in cache
			selectTab(tabViews[0], null); // select tab
			// performClick sends tab 0 through onClick as a tap after it is already selected.
			tabViews[0].performClick();
			App.justLoggedIn = false;

			setupPullDoor();

			// Push registration and the row-count query are skipped for the default city, whose
			// tabs have no work tab.
			if (!MenuOptions.isDefaultCity(this)) {
				registerPush();
				onPageReset();
			}

			App.putSetting("CityCode", PreferenceScope.System.getString(this, "CityCode"));
			App.putSetting("XPoint", App.loginInfo.getRawValue("XPoint"));
			App.putSetting("YPoint", App.loginInfo.getRawValue("YPoint"));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The icon stays invisible until loadRedBagCount's result decides.
		redBagIconHome.setVisibility(View.INVISIBLE);
		loadRedBagCount();

		// pendingFollow is consumed once. The current page must be a MobileBaseFragment, and
		// records must hold at least one entry. Status "9" also marks _CurType as "1".
		if (pendingFollow != null) {
			// MODE_FOLLOW passes FollowFlag "1" and MODE_VISIT passes "2"; otherwise both build
			// the same holder from the current page's data. pendingFollow is cleared even when
			// there is no current page.
			if (pendingFollow.mode == FollowArgs.MODE_FOLLOW) {
				if (currentFragment != null) {
					MobileBaseFragment fragment = (MobileBaseFragment) currentFragment;
					DataNode record = pendingFollow.records.get(0);
					ObjectCache.DataHolder h = new ObjectCache.DataHolder();
					if ("9".equals(record.getRawValue("Status")))
						h.putBackupString("_CurType", "1");
					h.setData(fragment.getMyData().getData());
					h.putBackupString("FollowFlag", "1");
					fragment.toFollowFragment(h, record);
				}
			} else if (pendingFollow.mode == FollowArgs.MODE_VISIT) {
				if (currentFragment != null) {
					MobileBaseFragment fragment = (MobileBaseFragment) currentFragment;
					DataNode record = pendingFollow.records.get(0);
					ObjectCache.DataHolder h = new ObjectCache.DataHolder();
					if ("9".equals(record.getRawValue("Status")))
						h.putBackupString("_CurType", "1");
					h.setData(fragment.getMyData().getData());
					h.putBackupString("FollowFlag", "2");
					fragment.toFollowFragment(h, record);
				}
			}
			pendingFollow = null;
		}
		// Requests a chat token only when none is stored; a successful refreshChatToken fills it
		// in.
		if (CommonUtils.isEmptyString(RongIMHelper.token)) {
			refreshChatToken();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int screenWidth = dm.widthPixels;
			int thirdOfScreenWidth = screenWidth / 3;
		}
	}

	/**
	 * Full-screen picture pages for the pull door. Each ImageView is stretched with FIT_XY, and
	 * loads are sized to the dimensions given to the constructor.
	 */
	public static class ThemePicAdapter extends MyPhotoGallery.PhotoPagerAdapter<DataNode> {

		/**
		 * Maps each picture node to the position waiting for its bitmap. An entry exists only
		 * while its load is running.
		 */
		private HashMap<DataNode, Integer> pendingPositions = new HashMap<DataNode, Integer>();
		private int width, height;

		public ThemePicAdapter(Context context, List<DataNode> list, int[] size) {
			super(context, list);
			width = size[0];
			height = size[1];
		}

		@Override
		public View createView(ViewGroup parent, int position) {
			View result = null;
			// The view goes into viewCache before loadPhoto, which reads it immediately to show
			// the placeholder.
			ImageView iv = new ImageView(context);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setOnClickListener(this);
			iv.setTag(position);
			viewCache.put(position, iv);
			result = iv;
			loadPhoto(position, getItem(position));
			return result;
		}

		public File getThemePicFile(DataNode photo) {
			// The cache file is named by the MD5 hex of the ThemePic value.
			return FilePaths.adFile(Md5Util.md5Hex(photo.getValueOrEmpty("ThemePic")));
		}

		@Override
		public String getDescription(int position) {
			return super.getDescription(position);
		}

		@Override
		public void onClick(View v) {
		}

		public void loadPhoto(final int position, final DataNode photo) {
			// A second request for a node that is already loading only retargets the result to the
			// newer position, so one load serves both and no second task starts.
			if (pendingPositions.containsKey(photo)) {
				pendingPositions.put(photo, position);
				return;
			}
			pendingPositions.put(photo, position);
			((ImageView) viewCache.get(position)).setImageResource(R.drawable.bg_default_photo);
			File f = getThemePicFile(photo);
			BitmapLoadTask task = new BitmapLoadTask(context);
			task.setListener(new BitmapLoadTask.OnBitmapLoadListener() {
				@Override
				public void onBitmapLoaded(Bitmap result) {
					// The position is read at completion, so the bitmap lands on the most recently
					// requested view. A null bitmap falls back to the placeholder, and a view
					// missing from viewCache is left alone.
					int targetPosition = pendingPositions.get(photo);
					pendingPositions.remove(photo);
					if (result != null && viewCache.get(targetPosition) != null) {
						((ImageView) viewCache.get(targetPosition)).setImageBitmap(result);
					} else if (viewCache.get(targetPosition) != null) {
						((ImageView) viewCache.get(targetPosition)).setImageResource(R.drawable.bg_default_photo);
					}
				}
			});
			task.setWidth(width);
			task.setHeight(height);
			// The task receives the ThemePic value and the local cache path.
			task.execute(new String[] { photo.getRawValue("ThemePic"), f.getAbsolutePath() });
		}
	}

}
