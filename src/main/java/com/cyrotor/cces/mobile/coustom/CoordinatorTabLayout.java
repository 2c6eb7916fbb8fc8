/*
 * Builds a collapsing app-bar screen by inflating a fixed layout into this CoordinatorLayout, then
 * colours its scrim, tab indicator and tab text from XML attributes. The two attribute-taking
 * constructors do the inflation and styling, except in the layout editor. The context-only
 * constructor does neither, so every getter returns null for a view built that way. Callers reach
 * the inner toolbar, tabs, image views, app bar and step view through getters, and link the tabs
 * to a ViewPager with setupWithViewPager.
 */
package com.cyrotor.cces.mobile.coustom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.view.stepview.HorizontalStepView;

public class CoordinatorTabLayout extends android.support.design.widget.CoordinatorLayout {

	private Toolbar toolbar;
	private AppBarLayout appBarLayout;
	private CollapsingToolbarLayout collapsingToolbar;
	private TabLayout tabLayout;
	private ImageView imageView;
	private ImageView backImageView;
	private ImageView helpImageView;

	private HorizontalStepView stepView;

	/**
	 * Saved by every constructor; applyStyleAttributes resolves the theme colour through it.
	 */
	private Context context;
	private int defaultIcon = R.drawable.ic_launcher;

	public CoordinatorTabLayout(Context context) {
		super(context);
		this.context = context;
	}

	public CoordinatorTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		if (!isInEditMode()) {
			// initViews must run first, because applyStyleAttributes writes to collapsingToolbar
			// and tabLayout, which stay null until the layout is inflated.
			initViews(context);
			applyStyleAttributes(context, attrs);
		}
	}

	public CoordinatorTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		if (!isInEditMode()) {
			initViews(context);
			applyStyleAttributes(context, attrs);
		}
	}

	private void initViews(Context context) {
		// With attachToRoot set to true, the inflated children are added directly to this layout,
		// so the findViewById calls below search inside it.
		LayoutInflater.from(context).inflate(R.layout.view_coordinatortablayout, this, true);
		initToolbar();
		collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingtoolbarlayout);
		tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		imageView = (ImageView) findViewById(R.id.imageview);
		appBarLayout = (AppBarLayout) findViewById(R.id.appbar_layout);
		stepView = (HorizontalStepView)findViewById(R.id.step_view);
		//返回键
		backImageView = (ImageView)findViewById(R.id.titlebar_back_img);
		//求助
		helpImageView = (ImageView)findViewById(R.id.titlebar_btn_other);
	}

	private void applyStyleAttributes(Context context, AttributeSet attrs) {
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CoordinatorTabLayout);
		TypedValue typedValue = new TypedValue();
		// The theme's colorPrimary becomes the scrim fallback when the attribute is absent;
		// passing true follows references through to the final colour value.
		this.context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
		// attribute indexes: 0 content scrim, 1 tab indicator, 2 tab text
		int contentScrimColor = attributes.getColor(0, typedValue.data);
		collapsingToolbar.setContentScrimColor(contentScrimColor);
		// The indicator and text colours fall back to opaque white.
		int tabIndicatorColor = attributes.getColor(1, 0xffffffff);
		tabLayout.setSelectedTabIndicatorColor(tabIndicatorColor);
		int tabTextColor = attributes.getColor(2, 0xffffffff);
		// A single-colour list makes selected and unselected tabs the same colour.
		tabLayout.setTabTextColors(ColorStateList.valueOf(tabTextColor));
		// The TypedArray is recycled after every read, so no value may be read from it afterwards.
		attributes.recycle();
	}

	private void initToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
	}

	public CoordinatorTabLayout setupWithViewPager(ViewPager viewPager) {
		tabLayout.setupWithViewPager(viewPager);
		// Returns this so calls can be chained.
		return this;
	}

	public ImageView getBackImageView(){
		return backImageView;
	}

	public ImageView getImageView() {
		return imageView;
	}

	public TabLayout getTabLayout() {
		return tabLayout;
	}

	public AppBarLayout getmAppbarLayout() {
		return appBarLayout;
	}

	public ImageView getmImageViewHelp() {
		return helpImageView;
	}

	public HorizontalStepView getmStepView() {
		return stepView;
	}

	public Toolbar getmToolbar() {
		return toolbar;
	}
}
