/*
 * Activity that forwards every fragment and callback lookup by key to one ReferralDetailFragment
 * instance it owns. It also keeps a paused flag that changes only through explicit resume and
 * pause calls.
 */
package com.alvafen.base;

/**
 * DataStoreActivity
 */
public class DataStoreActivity extends KeyboardHideActivity {

    private ReferralDetailFragment store = new ReferralDetailFragment();

    /**
     * Defaults to false; nothing here ties it to onPause or onResume.
     */
    private boolean paused;

    /**
     * getFragment
     */
    public RequestFragment getFragment(String key){
        return store.getFragment(key);
    }


    /**
     * putFragment
     */
    public void putFragment(String key, RequestFragment fragment){
        store.putFragment(key, fragment);
    }


    /**
     * putCallback
     */
    public void putCallback(String key, ReferralDetailFragment.FragmentBackup callback){
        store.putCallback(key, callback);
    }

    /**
     * takeFragment
     */
    public RequestFragment takeFragment(String key){
        return store.takeFragment(key);
    }

    /**
     * containsFragment
     */
    public boolean containsFragment(String key){
        return store.containsFragment(key);
    }

    /**
     * resume
     */
    public void resume(){
        paused = false;
    }

    /**
     * pause
     */
    public void pause(){
        paused = true;
    }

    /**
     * isPaused
     */
    public boolean isPaused(){
        return paused;
    }

}
