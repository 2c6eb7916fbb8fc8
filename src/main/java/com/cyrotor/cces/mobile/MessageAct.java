/*
 * Shows a messages screen with four tabs. Each tap builds a new MessageListFragment whose backup
 * carries a MesFlag filter for that tab, and swaps it in as the content. onDestroy saves the
 * chosen tab index under "_CurType", and it is read back after the enter animation. onPause copies
 * the list's "_selectIndex", "_offsetY" and extra into this screen's bundle, so the next recovery
 * can hand them to a new list.
 */
package com.cyrotor.cces.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.util.NumberUtils;

public class MessageAct extends MobileBaseFragment
{
	public static final String TAG = null;
	
	/**
	 * typeIds, typeNames and typeViews are parallel arrays indexed by tab position; initTabs also
	 * stores that position as each view's tag.
	 */
	private int[] typeIds = { R.id.type_1, R.id.type_2, R.id.type_3, R.id.type_4 };
	private String[] typeNames = { "所有", "跟进", "预约", "转介" };
	private TextView[] typeViews = new TextView[typeIds.length];
	private int selectedType;
	private MessageListFragment currentFragment;
	
	public MessageAct()
	{
		// -1 means no tab chosen yet; onDestroy may save it, and a later recovery treats it as
		// tab 0.
		selectedType = -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.my_notification, null);
	}

	@Override
	public void onActivityCreated(int type, Bundle savedInstanceState)
	{
		super.onActivityCreated(type, savedInstanceState);
		if(ifCreateView())
		{
			initTabs();
		}
	}
	
	private void initTabs()
	{
		setTitle("消息");
		setTitleLeftBtn("返回");
		
		int size = typeIds.length;
		for (int i = 0; i < size; i++)
		{
			typeViews[i] = (TextView) findViewById(typeIds[i]);
			typeViews[i].setText(typeNames[i]);
			typeViews[i].setOnClickListener(this);
			typeViews[i].setTag(Integer.valueOf(i));
		}
	}
	
	private void selectType(View v, boolean recoverY)
	{
		// The tag set in initTabs gives the tab position, 0 to 3.
		int index = ((Integer)v.getTag()).intValue();
		
		DataHolder holder;
		// When recovering, the saved scroll data and extras of this screen's bundle are copied
		// into a new holder; a tab tap starts from a new holder.
		if(recoverY)
		{
			holder = new DataHolder();
			holder.getBackup().putValue("_selectIndex", bundle.getBackup().getRawValue("_selectIndex"));
			holder.getBackup().putValue("_offsetY", bundle.getBackup().getRawValue("_offsetY"));
			holder.setExtra(bundle.getExtra());
		}
		else
		{
			holder = new DataHolder();
		}
		
		selectedType = index;
		int size = typeViews.length;
		// Only the tapped view is marked selected, so one tab looks active at a time.
		for (int i = 0; i < size; i++)
		{
			if(v == typeViews[i])
			{
				typeViews[i].setSelected(true);
			}
			else
			{
				typeViews[i].setSelected(false);
			}
		}
		// Tab 0, "all", sets no MesFlag, so the list applies no flag filter.
		switch (selectedType)
		{
			case 1 :
				holder.putBackupString("MesFlag", "001");
				break;
			case 2 :
				holder.putBackupString("MesFlag", "002");
				break;
			case 3 :
				holder.putBackupString("MesFlag", "01");
				break;
			default :
				break;
		}
		// A new list fragment is made on every switch, so earlier list state carries over only
		// through the holder passed here.
		currentFragment = new MessageListFragment();
		currentFragment.setMyData(holder);
		currentFragment.setMainBaseAct(getMainBaseAct());
		replaceContent(currentFragment);
	}
	
	@Override
	public void onEnterAnimationEnd()
	{
		super.onEnterAnimationEnd();
		// A missing or unparsable value parses to 0, and a saved -1 is raised to 0 by Math.max.
		// Example: "2" reopens tab 2 with its saved scroll data.
		String selectedType = this.bundle.getBackup().getRawValue("_CurType");
		selectType(typeViews[Math.max(0, NumberUtils.parseIntOrZero(selectedType))], true);
	}
	
	@Override
	public void onDestroy()
	{
		this.bundle.getBackup().putValue("_CurType", selectedType+"");
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.titlebar_btn_left :
				back();
				break;
			case R.id.type_1 :
			case R.id.type_2 :
			case R.id.type_3 :
			case R.id.type_4 :
				selectType(v, false);
				break;
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		DataHolder holder;
		// Before any tab is chosen there is no list, so nothing is copied.
		if(currentFragment != null)
		{
			holder = currentFragment.getMyData();
			this.bundle.getBackup().putValue("_selectIndex", holder.getBackup().getRawValue("_selectIndex"));
			this.bundle.getBackup().putValue("_offsetY", holder.getBackup().getRawValue("_offsetY"));
			this.bundle.setExtra(holder.getExtra());
		}
	}
}
