/*
 * Serves a fixed list of prebuilt fragments to a ViewPager, with a parallel list of menu nodes
 * supplying each tab's title from "MenuName". Both lists are indexed by the same position, so
 * menuData must hold at least as many entries as fragments.
 */
package com.cyrotor.cces.mobile.coustom;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MobileBaseFragment;

import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {

    private List<MobileBaseFragment> fragments;
    private List<DataNode> menuData;
    private FragmentManager fragmentManager;

    public TabPagerAdapter(FragmentManager fm, List<MobileBaseFragment> fragments, List<DataNode> menuData){
        super(fm);
        fragmentManager = fm;
        this.fragments = fragments;
        this.menuData = menuData;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the existing fragment at this position rather than creating a new one.
        return getFragment(position);
    }

    public MobileBaseFragment getFragment(int position) {
        return fragments.get(position);
    }

    public DataNode getMenuData(int position) {
        return menuData.get(position);
    }

    @Override
    public int getCount() {
        // The page count comes from fragments alone.
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return menuData.get(position).getRawValue("MenuName");
    }
}
