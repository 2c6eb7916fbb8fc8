/*
 * Main activity base on PageStackActivity that swaps BasePageFragments into a container with an
 * animation chosen by transition direction. replaceFragment gives MobileBaseFragment and the
 * BaseFragment of the other package a reference to the activity before committing; other fragments
 * get none. Most instance methods are empty hooks or return null until a subclass overrides them.
 */
package com.cyrotor.cces.base;

import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;

import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.mobile.MobileBaseFragment;

public class BaseMainActivity extends PageStackActivity implements View.OnClickListener {

	public static void replaceFragment(
		BaseMainActivity mainActivity, 
		int resId, 
		BasePageFragment fragment, 
		TransitionType type){
		// The reference is set before the commit because the transaction, and so the fragment's
		// lifecycle, runs later.
		if(fragment instanceof MobileBaseFragment){
			MobileBaseFragment mobilefrag = (MobileBaseFragment) fragment;
			mobilefrag.setMainBaseAct(mainActivity);
		}else if(fragment instanceof com.cyrotor.other.centahouse.BaseFragment){
			com.cyrotor.other.centahouse.BaseFragment houseFrag = (com.cyrotor.other.centahouse.BaseFragment) fragment;
			houseFrag.setMainBaseAct(mainActivity);
		}
		FragmentTransaction ft = mainActivity.getSupportFragmentManager().beginTransaction();
		// None fades, Push slides with the right-side animations and Pop with the left-side ones;
		// a null type throws NullPointerException at the switch.
		switch(type){
			case None:
				ft.setCustomAnimations(R.anim.jump_fade_in, R.anim.jump_fade_out);
				break;
			case Push:
				ft.setCustomAnimations(R.anim.jump_right_in, R.anim.jump_right_out);
				break;
			case Pop:
				ft.setCustomAnimations(R.anim.jump_left_in, R.anim.jump_left_out);
				break;
		}
		ft.replace(resId, fragment).commit();
	}

	public static void replaceFragmentWithDefault(
		BaseMainActivity mainActivity, 
		BasePageFragment fragment, 
		TransitionType type){
		// R.id.__content is the default page container.
		replaceFragment(mainActivity, R.id.__content, fragment, type);
	}

	public enum TransitionType {
		None, Push, Pop
	}

	public void onLoadData(DataHolder data) {

	}

	public void setTabUnreadCount(int tab, int count) {

	}

	public void startPage(Class<?> clazz, DataHolder data) {

	}

	public void startPageForResult(Class<?> clazz, DataHolder data,
		boolean ifHide) {

	}

	public void startPageWithTitle(String title, Class<?> clazz, DataHolder data) {

	}
	
	public void setLoading(boolean loading) {

	}

	public void onRefreshData(DataHolder data) {

	}

	public void replacePage(Class<?> clazz, DataHolder data) {

	}

	public void setShowProgress(boolean show) {

	}

	/**
	 * Returns null unless overridden, so callers must handle null.
	 */
	public FrameLayout getContentLayout() {

		return null;
	}

	public void onFinishAction() {

	}

	/**
	 * Returns null unless overridden, so callers must handle null.
	 */
	public BasePageFragment getCurrentFragment() {

		return null;
	}

	public void onReload() {

	}

	public void onDataChanged() {

	}

	public void onPageSelected2() {

	}

	public void onPageReset() {

	}

	public void onEnterAnimationStart() {

	}

	/** A page's enter animation has ended: the page change that markVisible() flagged is over. */
	public void onEnterAnimationEnd() {
		markHidden();
	}

	@Override
	public void onClick(View v) {

	}

}
