/*
 * Base fragment that passes request and result data between fragments through their FragmentArgs,
 * under three private keys, and caches its content view across re-creation. The static
 * setRequestResponse puts the same new RequestResponse into the caller's args as its "my" entry
 * and into the target's args as its "down" entry. The target reads that request in
 * onActivityCreated and records its answer with setResult. When an entering animation of the
 * caller ends, onEnterAnimationEnd takes the "my" entry, clears it and passes its contents to
 * onActivityResult. A static controller that is not ready makes the fragment redirect and exit
 * instead of running its setup.
 */
package com.alvafen.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 带请求/结果数据传递的Fragment基类
 */
public abstract class RequestFragment extends BaseFragment {

    /**
     * Key for the request this fragment sent, read back in onEnterAnimationEnd.
     */
    private static final String _MyRequestResponse = "_MyRequestResponse";
    /**
     * Key for the request this fragment received, read in onActivityCreated and answered through
     * setResult.
     */
    private static final String _DownRequestResponse = "_DownRequestResponse";
    /**
     * Key for a copy of a caller's received request, stored in another fragment's args by
     * setCacheRequestResponse.
     */
    private static final String _CacheRequestResponse = "_CacheRequestResponse";

    /**
     * Controller
     */
    public interface Controller {

        /**
         * Checked in onActivityCreated. When it returns false, redirect gets this fragment's
         * context and the fragment calls exit.
         */
        public boolean isReady();
        public void redirect(Context context);
    }

    /**
     * 全局控制器，未就绪时跳转并退出
     */
    public static Controller controller;

    /**
     * Never null after construction, because setMyData replaces null with an empty FragmentArgs.
     * onActivityCreated and the request helpers rely on that.
     */
    protected ReferralDetailFragment.FragmentArgs bundle;
    private View mParentView;
    /**
     * Holds the view built by the abstract onCreateView, so a later view creation returns it
     * instead of inflating again.
     */
    private View mView;
    /**
     * Records whether the most recent onCreateView built a new view (true) or returned the cached
     * one (false).
     */
    private boolean ifCreateView;

    /**
     * getMyData
     */
    public ReferralDetailFragment.FragmentArgs getMyData() {
        return bundle;
    }

    protected List<EditText> editList;

    /**
     * getEditListItems获取编辑框列表
     */
    public List<EditText> getEditListItems(){
        return editList;
    }

    /**
     * RequestFragment
     */
    public RequestFragment(){
        // Even without arguments the fragment gets empty args through setMyData(null).
        this(null);
    }

    public boolean isOn(){
        return isVisible();
    }

    /**
     * RequestFragment
     */
    public RequestFragment(ReferralDetailFragment.FragmentArgs bundle){
        setMyData(bundle);
    }

    /**
     * setMyData
     */
    public void setMyData(ReferralDetailFragment.FragmentArgs bundle){
        this.bundle = bundle;
        if(this.bundle == null)
            this.bundle = new ReferralDetailFragment.FragmentArgs();
    }

    /**
     * onCreateView
     */
    public abstract View onCreateView(LayoutInflater inflater, Bundle savedInstanceState);

    /**
     * Final so that subclasses implement the two-argument overload. That overload runs only while
     * mView is null; later calls return the cached view.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(mView==null){
            ifCreateView = true;
            mView = onCreateView(inflater, savedInstanceState);
        }else{
            ifCreateView = false;
        }
        return mView;
    }

    public boolean ifCreateView(){
        return ifCreateView;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Kept so that onDetach can remove the root view from its parent, which lets the cached
        // view be attached to a new container later.
        mParentView = getView();
        // When a controller exists and is not ready, the subclass's onActivityCreated is skipped.
        // With no controller, setup always runs.
        if (controller != null && !controller.isReady()) {
            controller.redirect(context);
            exit();
        } else {
            // A fragment opened without a request gets code 0 and an empty HashMap, so params is
            // never null in the subclass.
            RequestResponse res = getDownRequestResponse(bundle);
            if (res != null) {
                onActivityCreated(res.getCode(), res.getRequestParams());
            } else {
                onActivityCreated(0, new HashMap<String, Object>());
            }
        }
        // Runs on both paths. The flag is reset after the callback so it fires once each time it
        // is set.
        if (bundle.isCallbackSuccess()) {
            onCallbackSuccess();
            bundle.setCallbackSuccess(false);
        }
    }

    /**
     * onbackSuccess回调
     */
    protected void onCallbackSuccess() {
    }

    /**
     * 动画模式判断
     */
    public Animation onCreateAnimation (int transit, boolean enter, int nextAnim) {
        // Only entering transitions with a custom animation resource are loaded here, so only they
        // trigger onEnterAnimationStart and onEnterAnimationEnd. Other transitions go to the
        // superclass and fire neither hook.
        Animation anim = null;
        if(nextAnim != 0 && enter){
            anim = AnimationUtils.loadAnimation(context, nextAnim);
            if(anim != null){
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation){
                        onEnterAnimationEnd();
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation){
                    }
                    @Override
                    public void onAnimationStart(Animation animation){
                        onEnterAnimationStart();
                    }
                });
            }
        }else{
            anim = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return anim;
    }

    /**
     * onActivityCreated
     */
    public abstract void onActivityCreated(int code, HashMap<String, Object> params);

    protected boolean isPermanent(){
        return false;
    }

    protected String getCallbackTags(){
        return null;
    }

    protected ReferralDetailFragment.FragmentCallback getMyCallback(){
        return null;
    }

    public final ReferralDetailFragment.FragmentBackup getMyBackup(){
        // Builds a record from this class, its args and the overridable callback-tag, callback and
        // permanence hooks.
        return new ReferralDetailFragment.FragmentBackup(getClass(), bundle).setCallback(getCallbackTags(), getMyCallback()).setPermanent(isPermanent());
    }

    /**
     * 设置
     */
    public final ReferralDetailFragment.FragmentArgs setRequestResponse(int requestCode, HashMap<String, Object> requestParams){
        // Uses this fragment's own args as the sender and passes no target args, so a fresh
        // FragmentArgs is created and returned for the target.
        return setRequestResponse(bundle, null, requestCode, requestParams);
    }

    protected final static void changeMyRequestResponse(ReferralDetailFragment.FragmentArgs up, RequestResponse my){
        // When my is not null, up must already hold a down request, because its code is read
        // without a check. my takes that code and replaces the down entry.
        RequestResponse down = getDownRequestResponse(up);
        if (my != null) {
            my.setCode(down.getCode());
            up.put(_DownRequestResponse, my);
        }
    }

    protected final static void setCacheRequestResponse(ReferralDetailFragment.FragmentArgs up, ReferralDetailFragment.FragmentArgs down){
        // Stores the request that up received under the cache key of down. getCacheRequestResponse
        // reads it back.
        down.put(_CacheRequestResponse, getDownRequestResponse(up));
    }

    protected final static RequestResponse getCacheRequestResponse(ReferralDetailFragment.FragmentArgs down){
        return (RequestResponse) down.get(_CacheRequestResponse);
    }

    protected final static RequestResponse getMyRequestResponse(ReferralDetailFragment.FragmentArgs up){
        return (RequestResponse) up.get(_MyRequestResponse);
    }

    protected final static RequestResponse getDownRequestResponse(ReferralDetailFragment.FragmentArgs down){
        return (RequestResponse) down.get(_DownRequestResponse);
    }

    protected final static void clearMyRequestResponse(ReferralDetailFragment.FragmentArgs up){
        // Overwrites the entry with null, so the next onEnterAnimationEnd finds no pending result.
        up.put(_MyRequestResponse, null);
    }

    public final static ReferralDetailFragment.FragmentArgs setRequestResponse(ReferralDetailFragment.FragmentArgs up, int requestCode, HashMap<String, Object> requestParams){
        return setRequestResponse(up, null, requestCode, requestParams);
    }

    /**
     * 新建一个datastore
     */
    public final static ReferralDetailFragment.FragmentArgs setRequestResponse(ReferralDetailFragment.FragmentArgs up, ReferralDetailFragment.FragmentArgs down, int requestCode, HashMap<String, Object> requestParams){
        // The same RequestResponse instance is put under the target's down key and the caller's my
        // key. A null down gets a new FragmentArgs, while up must not be null.
        RequestResponse requestResponse = new RequestResponse();
        requestResponse.setRequest(requestCode, requestParams);
        if(down == null)
            down = new ReferralDetailFragment.FragmentArgs();
        down.put(_DownRequestResponse, requestResponse);
        up.put(_MyRequestResponse, requestResponse);

        return down;
    }

    /**
     * onEnterAnimationStart
     */
    public void onEnterAnimationStart (){
    }

    /**
     * onEnterAnimationEnd
     */
    public void onEnterAnimationEnd(){
        // The entry is cleared before onActivityResult runs, so the result is not delivered again
        // on the next enter animation.
        RequestResponse res = getMyRequestResponse(bundle);
        if (res != null) {
            clearMyRequestResponse(bundle);
            onActivityResult(res.getCode(), res.getResultCode(), res.getResultParams());
        }
    }

    /**
     * activeEditListItem
     */
    public boolean activeEditListItem(){
        return false;
    }

    /**
     * canBack
     */
    public boolean canBack(){
        return true;
    }

    /**
     * onActivityResult
     */
    public void onActivityResult(int requestCode, int resultCode, HashMap<String, Object> resultParams){

    }

    /**
     * addEditListItem
     */
    public void addEditListItem(EditText et) {
        // The list is created on first use and accepts duplicates.
        if (editList == null)
            editList = new ArrayList<EditText>();
        editList.add(et);
    }

    /**
     * removeEditListItem
     */
    public boolean removeEditListItem(EditText et) {
        // Removes the first matching entry. Returns false when the list was never created or the
        // field is not in it.
        if (editList != null)
            return editList.remove(et);
        return false;
    }

    /**
     * setResult
     */
    public void setResult(int resultCode, HashMap<String, Object> resultParams){
        // Writes into the request this fragment received. When the fragment was opened without
        // one, nothing is recorded.
        RequestResponse res = getDownRequestResponse(bundle);
        if(res != null)
            res.setResult(resultCode, resultParams);
    }

    /**
     * setResult
     */
    public void setResult(int resultCode, String[] keys, Object[] objects){
        HashMap<String, Object> params = new HashMap<String, Object>();
        if(keys != null && objects != null){
            // Keys and values are paired by index, and the extra items of the longer array are
            // ignored. For example, three keys and two objects store two entries. Null arrays give
            // an empty map, but the result code is still set.
            int count = Math.min(keys.length, objects.length);
            for(int i = 0; i < count; i++){
                params.put(keys[i], objects[i]);
            }
        }
        RequestResponse res = getDownRequestResponse(bundle);
        if(res != null)
            res.setResult(resultCode, params);
    }

    @Override
    public void onDetach() {
        // Removes the root view from its container so that the cached view can be added to a new
        // parent on the next onCreateView.
        if(mParentView != null){
            if(mParentView.getParent() instanceof ViewGroup)
                ((ViewGroup)mParentView.getParent()).removeView(mParentView);
            mParentView = null;
        }
        super.onDetach();
    }
}
