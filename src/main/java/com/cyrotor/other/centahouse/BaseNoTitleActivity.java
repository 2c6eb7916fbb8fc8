/*
 * Hosts pages in a title-less layout. onCreate installs ch___base_no_title, and after every
 * setContentView call a tap on the _content frame hides the keyboard. setTitle writes into the
 * layout's titlebar_title view rather than the window title.
 */
package com.cyrotor.other.centahouse;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.base.BaseFragment;
import com.cyrotor.cces.base.PageStackActivity;
import com.cyrotor.other.centahouse.util.KeyboardUtils;

public class BaseNoTitleActivity extends PageStackActivity {
	
	/**
	 * Takes the cces base BaseFragment, not the same-named class in this package. commit()
	 * schedules the replacement rather than running it at once.
	 */
	public static final void replaceFragment(FragmentManager fa, int id, BaseFragment f) {
		fa.beginTransaction().replace(id, f).commit();
	}
	
	/**
	 * 点击内容区域时关闭键盘，在setContentView之后调用
	 */
	protected void setupContentClick() {
		FrameLayout layout_content = (FrameLayout) this
				.findViewById(R.id._content);
		// Layouts without a _content frame are skipped.
		if (layout_content != null) {
			layout_content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					KeyboardUtils.hideKeyboard(BaseNoTitleActivity.this);
				}
			});
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ch___base_no_title);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		setupContentClick();
	}

	/**
	 * Needs a titlebar_title TextView in the current layout.
	 */
	@Override
	public void setTitle(CharSequence text) {
		((TextView)findViewById(R.id.titlebar_title)).setText(text);
	}
}
