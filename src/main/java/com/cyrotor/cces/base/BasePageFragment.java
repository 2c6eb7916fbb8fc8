/*
 * Abstract page fragment that builds its root view once and reuses it when the fragment's view is
 * recreated, reporting through ifCreateView whether the last onCreateView built or re-attached it.
 * Enter animations are loaded here so that onEnterAnimationStart and onEnterAnimationEnd fire.
 * getMyBackup packages the class and data as a DataProvider for the page stack.
 */
package com.cyrotor.cces.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.base.ObjectCache.DataProvider;

public abstract class BasePageFragment extends BaseFragment {

	private boolean addToStack;

	private boolean ifCreateView;
	private View mParentView;
	private View mView;

	public BasePageFragment(){
		super();
	}

	public BasePageFragment(DataHolder bundle){
		super(bundle);
	}

	public void back(){
		
	}

	public boolean canBack(){
		return true;
	}

	public boolean canBackToHome(){
		return true;
	}
	
	public final DataProvider getMyBackup() {
		// After setIfAddToStack(true) the provider also carries this instance through withCached;
		// otherwise only class and data.
		return addToStack ? new DataProvider(this.getClass(), bundle).withCached(this) 
			: new DataProvider(this.getClass(), bundle);
	}

	public boolean ifCreateView(){
		return this.ifCreateView;
	}

	@Override
	public Animation onCreateAnimation(int transit, final boolean enter,
		int nextAnim){
		Animation anim;
		// Exit animations and a zero resource fall back to the superclass; only an entering
		// animation resource is loaded here, through the context set in onCreate.
		if(nextAnim == 0 || !enter){
			anim = super.onCreateAnimation(transit, enter, nextAnim);
		}else{
			anim = AnimationUtils.loadAnimation(context, nextAnim);
			if(anim != null && enter){
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						onEnterAnimationStart();
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						onEnterAnimationEnd();
					}
				});
			}
		}
		return anim;
	}

	/**
	 * Called only when no view is cached, so subclasses build their layout once per fragment
	 * instance.
	 */
	public abstract View onCreateView(LayoutInflater inflater, Bundle savedInstanceState);

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mParentView = getView();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		// Builds the view once. If the cached view is still attached, ifCreateView stays true and
		// the view is detached from its old parent so it can be re-added.
		if(mView == null) {
			ifCreateView = true;
            mView = onCreateView(inflater, savedInstanceState);
        } else if (mView.getParent() != null) {
        	ifCreateView = true;
            ((ViewGroup) mView.getParent()).removeView(mView);
        } else {
        	// The cached view has no parent, so it is returned as is and ifCreateView reports
        	// false.
        	ifCreateView = false;
        }
        return mView;
	}

	@Override
	public void onDetach(){
		super.onDetach();
	}
	
	public void onEnterAnimationStart(){
		
	}
	
	public void onEnterAnimationEnd(){
		
	}

	protected void setIfAddToStack(boolean enabled){
		this.addToStack = enabled;
	}

}
