/*
 * Provides the abstract base for screens hosted by a BaseActivity, built on RequestFragment.
 * onCreateView picks one of three root layouts and onActivityCreated binds the root and title bar
 * views, so the title setters only work after that call. setTitle then wires title clicks and
 * gestures the first time it runs. The two onActivityResult overloads read the FormAdapter kept in
 * myTag to refresh photo grids and table fields. Static helpers build thumbnail and watermark URLs
 * and load images with Picasso, and instance helpers open pull-up menus, dial numbers, send SMS
 * and open other fragments through the host activity.
 */
package com.cyrotor.bagency.condition;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.bagency.api.PreferenceStore;
import com.cyrotor.bagency.form.FormAdapter;
import com.cyrotor.bagency.form.FormRow;
import com.cyrotor.bagency.form.PhotoGridItem;
import com.cyrotor.bagency.form.TableField;
import com.cyrotor.bagency.popup.ActionItem;
import com.cyrotor.bagency.popup.PullUpButtonMenu;
import com.cyrotor.bagency.popup.PullUpGridMenu;
import com.cyrotor.bagency.popup.PullUpSearchMenu;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.mobile.LoginAct;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.base.KeyboardHideActivity;
import com.alvafen.base.RequestFragment;
import com.alvafen.base.RequestResponse;
import com.alvafen.base.ReferralDetailFragment.FragmentArgs;
import com.alvafen.image.ImageFileUtil;
import com.alvafen.task.BitmapTask;
import com.alvafen.util.ActivityStarter;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.ContextUtils;
import com.alvafen.util.ScreenUtil;
import com.alvafen.util.UiUtils;
import com.alvafen.views.MyScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 这个是fragment 的基类
 * <p/>
 *
 * @ClassName: BaseFragment
 * @Description: This is a Fragment base class.
 */
public abstract class BaseFragment extends RequestFragment {

    static {
        // Runs once when the class loads, before any instance exists. It installs the shared
        // controller: redirect opens the login screen, and readiness follows App.isLoggedIn().
        controller = new Controller() {
            @Override
            public void redirect(Context context) {
                toLoginAct(context);
            }

            @Override
            public boolean isReady() {
                return App.isLoggedIn();
            }
        };
    }

    public BaseFragment() {
    }

    /**
     * Hands the arguments to RequestFragment, which keeps them as this fragment's bundle used by
     * getRequestCode, toFragment and toFragmentWithoutPush.
     */
    public BaseFragment(FragmentArgs data) {
        super(data);
    }

    /**
     * Bound in onActivityCreated to the view with id __root, or null if the inflated layout lacks
     * it; addViewToRoot and addLinearLayoutParent add children here, so they need that lookup to
     * have succeeded.
     */
    protected LinearLayout layoutRoot;

    protected View titleBarLayout;
    protected TextView titleBarTitle;
    protected ImageView titleBarBackImg;
    private TextView titleBarBackText;
    private View titleBarBackLayout;
    protected ImageView titleBarRightImg;
    private TextView titleBarRightText;
    private View titleBarRightLayout;
    /**
     * Stays null until the first setTitle call runs initTitle, and setTitle uses it as the marker
     * that the title listeners are already wired, so they are attached only once.
     */
    private GestureDetector gestureDetector;


    /**
     * Swaps the fragment shown in the container layoutId through BaseActivity.replaceFragment with
     * no transition, using this fragment's FragmentManager.
     */
    public void replaceContent(com.alvafen.base.BaseFragment fragment, int layoutId) {
        BaseActivity.replaceFragment(
                getFragmentManager(), layoutId, fragment,
                KeyboardHideActivity.TransitionType.None);
    }

    public void setTitleLeftBtn(String text) {
        setTitleLeftBtn(-1, text);
    }

    public void setTitleLeftBtn(int resId) {
        setTitleLeftBtn(resId, null);
    }

    /**
     * A resId of -1 hides the icon and a null text hides the label, and the whole left button is
     * then made visible either way. For example, setTitleLeftBtn("Back") passes -1, so only the
     * text shows. The call does nothing when hasTitleBar() is false.
     */
    public void setTitleLeftBtn(int resId, String text) {
        if (!hasTitleBar())
            return;
        if (resId == -1) {
            titleBarBackImg.setVisibility(View.GONE);
        } else {
            titleBarBackImg.setImageResource(resId);
            if (titleBarBackImg.getVisibility() != View.VISIBLE)
                titleBarBackImg.setVisibility(View.VISIBLE);
        }
        if (text == null) {
            titleBarBackText.setVisibility(View.GONE);
        } else {
            titleBarBackText.setText(text);
            if (titleBarBackText.getVisibility() != View.VISIBLE)
                titleBarBackText.setVisibility(View.VISIBLE);
        }
        showTitleLeftBtn(true);
    }

    /**
     * Same rules as setTitleLeftBtn for the right button: -1 hides the icon, null hides the label,
     * and the right layout is always shown afterwards.
     */
    public void setTitleRightBtn(int resId, String text) {
        if (!hasTitleBar())
            return;
        if (resId == -1) {
            titleBarRightImg.setVisibility(View.GONE);
        } else {
            titleBarRightImg.setImageResource(resId);
            if (titleBarRightImg.getVisibility() != View.VISIBLE)
                titleBarRightImg.setVisibility(View.VISIBLE);
        }
        if (text == null) {
            titleBarRightText.setVisibility(View.GONE);
        } else {
            titleBarRightText.setText(text);
            if (titleBarRightText.getVisibility() != View.VISIBLE)
                titleBarRightText.setVisibility(View.VISIBLE);
        }
        showTitleRightBtn(true);
    }

    protected View getTitleBarRightLayout() {
        return titleBarRightLayout;
    }

    /**
     * Toggles the whole button area between VISIBLE and GONE, so GONE also frees its space in the
     * title bar.
     */
    public void showTitleLeftBtn(boolean show) {
        if (!hasTitleBar())
            return;
        if (show)
            titleBarBackLayout.setVisibility(View.VISIBLE);
        else
            titleBarBackLayout.setVisibility(View.GONE);
    }

    public void showTitleRightBtn(boolean show) {
        if (!hasTitleBar())
            return;
        if (show)
            titleBarRightLayout.setVisibility(View.VISIBLE);
        else
            titleBarRightLayout.setVisibility(View.GONE);
    }

    public void setTitleRightBtn(String text) {
        setTitleRightBtn(-1, text);
    }

    /**
     * Routes clicks on both button layouts by view id to titleLeftOnClick or titleRightOnClick.
     * Title text taps go through a GestureDetector so that single and double taps reach separate
     * hooks. Runs only from setTitle, so these buttons ignore clicks until setTitle has been
     * called once.
     */
    private void initTitle() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.titlebar_btn_left) {
                    titleLeftOnClick();
                } else if (v.getId() == R.id.titlebar_btn_right) {
                    titleRightOnClick();
                }
            }
        };
        titleBarBackLayout.setOnClickListener(clickListener);
        titleBarRightLayout.setOnClickListener(clickListener);
        // GestureDetector reports onSingleTapConfirmed only when no second tap follows, so a
        // double tap calls titleOnDoubleClick without also calling titleOnClick.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                titleOnDoubleClick();
                return super.onDoubleTap(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                titleOnClick();
                return super.onSingleTapConfirmed(e);
            }
        });
        // Every touch on the title text goes through the detector first, and the detector's return
        // value decides whether the event counts as consumed.
        titleBarTitle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        // The fragment itself is also registered as the title's click listener, alongside the
        // gesture hooks.
        titleBarTitle.setOnClickListener(this);
    }

    /**
     * By default the left button runs back(); subclasses override this to change what the button
     * does.
     */
    protected void titleLeftOnClick() {
        back();
    }

    /**
     * Empty hooks for the right button and for title taps; subclasses override the ones they need.
     */
    protected void titleRightOnClick() {

    }

    protected void titleOnDoubleClick() {

    }

    protected void titleOnClick() {

    }


    /**
     * Like the other host calls below, this casts getActivity() to BaseActivity, so the fragment
     * must be attached to a BaseActivity or the cast throws.
     */
    public void back() {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.onInitData();
    }

    /**
     * Subclasses return true to get the scroll root layout; onCreateView reads it only when
     * hasTitleBar() is true.
     */
    public boolean isScrollViewAlignTop() {
        return false;
    }

    /**
     * hiddenTabLayout, showTabLayout and backAndStopPrev each forward to one BaseActivity method:
     * onPageStart, onRefreshData and onPageStop.
     */
    protected void hiddenTabLayout() {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.onPageStart();
    }

    protected void showTabLayout() {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.onRefreshData();
    }

    public void backAndStopPrev() {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.onPageStop();
    }

    /**
     * hasTitleBar() is checked before isScrollViewAlignTop(), so a fragment without a title bar
     * always gets _main_layout2 whatever the scroll setting. Layouts are inflated with no parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        if (!hasTitleBar()) {
            return inflater.inflate(R.layout._main_layout2, null);
        } else if (isScrollViewAlignTop()) {
            return inflater.inflate(R.layout._main_layout_with_scroll, null);
        } else {
            return inflater.inflate(R.layout._main_layout, null);
        }
    }

    /**
     * Fills the root and title bar fields from the inflated layout. It must run before any title
     * setter or addViewToRoot call. Title views are looked up only when hasTitleBar() is true, and
     * a tap on the root hides the soft keyboard.
     */
    @Override
    public void onActivityCreated(int requestCode,
                                  HashMap<String, Object> bundle) {
        layoutRoot = (LinearLayout) findViewById(R.id.__root);
        if (layoutRoot != null) {
            layoutRoot.setOnClickListener(hideImeOnClickListener);
        }
        if (hasTitleBar()) {
            titleBarTitle = (TextView) findViewById(R.id.titlebar_title);
            titleBarBackText = (TextView) findViewById(R.id.titlebar_back_text);
            titleBarBackLayout = findViewById(R.id.titlebar_btn_left);
            titleBarBackImg = (ImageView) findViewById(R.id.titlebar_back_img);
            titleBarRightText = (TextView) findViewById(R.id.titlebar_right_text);
            titleBarRightImg = (ImageView) findViewById(R.id.titlebar_right_img);
            titleBarRightLayout = findViewById(R.id.titlebar_btn_right);
            // The title bar container is the parent of the title text view; it is tinted with
            // App.primaryColor.
            titleBarLayout = (View) titleBarTitle.getParent();
            // Setup Title Bar by theme.
            titleBarLayout.setBackgroundColor(App.primaryColor);
        }
    }


    /**
     * Request 2001 is handled whatever the result code: every image the adapter loads is added to
     * the photo grid for the adapter's tagged record, or straight into that record's "List"
     * children if no grid view is found. Nothing happens unless myTag holds a FormAdapter whose
     * tag is a DataNode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2001) {
            if (getMyTag() instanceof FormAdapter) {
                FormAdapter adapter = (FormAdapter) getMyTag();
                if (adapter.getTag() instanceof DataNode) {
                    DataNode record = (DataNode) adapter.getTag();
                    PhotoGridItem grid = (PhotoGridItem) adapter.findView(record);
                    // An empty or missing image list leaves the grid and the record unchanged.
                    List<DataNode> tempArray = adapter.loadAllImages();
                    if (!CommonUtils.isEmptyList(tempArray)) {
                        if (grid != null) {
                            grid.addItems(tempArray);
                        } else {
                            // With no grid on screen, the images go into the record's data so they
                            // still appear when the grid is built later.
                            record.getChildren("List").addAll(tempArray);
                        }
                    }
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // request 2001 is handled above, so this branch is never reached
            if (requestCode == 2001) {
                if (getMyTag() instanceof FormAdapter) {
                    FormAdapter adapter = (FormAdapter) getMyTag();
                    if (adapter.getTag() instanceof DataNode) {
                        DataNode record = (DataNode) adapter.getTag();
                        PhotoGridItem grid = (PhotoGridItem) adapter.findView(record);
                        try {
                            String path = ActivityStarter.getPathFromUri(
                                    getActivity(), data.getData());
                            adapter.getPendingPhoto().putValue("ImagePath", path);
                        } catch (Exception e) {
                            try {
                                Uri uri = data.getData();
                                final Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                                        getActivity().getContentResolver(), uri);
                                String uuid = CommonUtils.generateUuid();
                                adapter.getPendingPhoto().putValue("ImageID", uuid);

                                final String originPath = ImageFileUtil.getImageFile(uuid).getAbsolutePath();
                                adapter.getPendingPhoto().putValue("ImagePath", originPath);
                                new Thread() {
                                    @Override
                                    public void run() {
                                        ImageFileUtil.saveBitmap(bitmap, originPath);
                                    }
                                }.start();
                                return;
                            } catch (Exception e1) {
                                UiUtils.showToast(context, "未能找到文件");
                                return;
                            }
                        }
                        if (grid != null) {
                            grid.addItem(adapter.getPendingPhoto());
                        } else {
                            record.getChildren("List").add(adapter.getPendingPhoto());
                        }
                    }
                }
            } else if (requestCode == 2002) {
                // Request 2002 with RESULT_OK adds the adapter's single pending photo, again to
                // the grid if found, otherwise to the record's "List" children.
                if (getMyTag() instanceof FormAdapter) {
                    FormAdapter adapter = (FormAdapter) getMyTag();
                    if (adapter.getTag() instanceof DataNode) {
                        DataNode record = (DataNode) adapter.getTag();
                        PhotoGridItem grid = (PhotoGridItem) adapter.findView(record);
                        if (grid != null) {
                            grid.addItem(adapter.getPendingPhoto());
                        } else {
                            record.getChildren("List").add(adapter.getPendingPhoto());
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results passed between fragments as maps. Result 300 for requests 1002 or 1003
     * rebuilds a table field, and result 400 rebuilds the photo grid of the adapter's tagged
     * record. Both cases return without calling super. Any other combination, including 300 with
     * another request code, goes to RequestFragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 HashMap<String, Object> data) {
        if (resultCode == 300) {
            // The returned "_ItemRows" node's "Name" is used to find the matching list record, and
            // afterBuild runs only when that record's row is a TableField.
            if (requestCode == 1003 || requestCode == 1002) {
                if (getMyTag() instanceof FormAdapter) {
                    FormAdapter adapter = (FormAdapter) getMyTag();
                    if (adapter != null) {
                        DataNode itemRows = (DataNode) data.get("_ItemRows");
                        if (itemRows != null) {
                            FormRow row = adapter.findView(adapter.findListRecord(itemRows.getRawValue("Name")));
                            if (row instanceof TableField) {
                                TableField tableField = (TableField) row;
                                tableField.afterBuild();
                            }
                        }
                    }
                }
                return;
            }
        } else if (resultCode == 400 && getMyTag() instanceof FormAdapter) {
            // Result 400 only redraws an existing grid; unlike request 2001 it adds nothing to the
            // record.
            FormAdapter adapter = (FormAdapter) getMyTag();
            if (adapter.getTag() instanceof DataNode) {
                DataNode record = (DataNode) adapter.getTag();
                PhotoGridItem grid = (PhotoGridItem) adapter.findView(record);
                if (grid != null) {
                    grid.afterBuild();
                }
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * onActivityResult acts on form results only when this tag holds a FormAdapter, so callers set
     * it before starting the request whose result they want applied.
     */
    public Object getMyTag() {
        return myTag;
    }

    public void setMyTag(Object mytag) {
        this.myTag = mytag;
    }

    /**
     * Reads this fragment's own RequestResponse from its bundle; both getters return 0 when none
     * was set, for example when the page was opened with empty args.
     */
    public int getRequestCode() {
        RequestResponse rsq = getMyRequestResponse(bundle);
        return rsq != null ? rsq.getCode() : 0;
    }

    public int getResponseCode() {
        RequestResponse rsq = getMyRequestResponse(bundle);
        return rsq != null ? rsq.getResultCode() : 0;
    }

    /**
     * Subclasses return false for a page without a title bar. The title setters then do nothing
     * and the title fields stay null.
     */
    public boolean hasTitleBar() {
        return true;
    }

    /**
     * The first call wires the title listeners through initTitle; later calls only change the
     * text.
     */
    public void setTitle(String title) {
        if (!hasTitleBar())
            return;
        if (gestureDetector == null) {
            initTitle();
        }
        titleBarTitle.setText(title);
    }

    private Object myTag;

    /**
     * The host is paused for the length of the enter animation and resumed when it ends, each
     * before the RequestFragment handling.
     */
    @Override
    public void onEnterAnimationStart() {
        BaseActivity activity = ((BaseActivity) getActivity());
        activity.pause();
        super.onEnterAnimationStart();
    }

    @Override
    public void onEnterAnimationEnd() {
        BaseActivity activity = ((BaseActivity) getActivity());
        activity.resume();
        super.onEnterAnimationEnd();
    }

    /**
     * Adds views with match-parent width and wrap-content height unless params are given;
     * layoutRoot must have been bound in onActivityCreated.
     */
    public void addViewToRoot(View view) {
        layoutRoot.addView(view, ScreenUtil.LayoutParamsHelper.linearMatchWrap());
    }

    public void addViewToRoot(View view, LinearLayout.LayoutParams layoutParams) {
        layoutRoot.addView(view, layoutParams);
    }

    public LinearLayout addLinearLayoutParent() {
        return addLinearLayoutParent(true);
    }

    /**
     * Creates a vertical container filling the root, wrapped in a MyScrollView when scroll is true
     * (the no-argument overload passes true), and returns the inner LinearLayout so callers add
     * content to it. Tapping empty space hides the keyboard.
     */
    public LinearLayout addLinearLayoutParent(boolean scroll) {
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = ScreenUtil.LayoutParamsHelper.linearMatchFill();
        if (scroll) {
            MyScrollView scrollView = new MyScrollView(context);
            scrollView.addView(ll);
            layoutRoot.addView(scrollView, params);
        } else {
            layoutRoot.addView(ll, params);
        }
        ll.setOnClickListener(hideImeOnClickListener);
        return ll;
    }

    /**
     * Appends size parameters unless the URL already contains "&ImageWidth=". For example "a?x=1"
     * with 100 and 80 becomes "a?x=1&ImageWidth=100&ImageHeight=80&IsThumb=1". A null url becomes
     * "" first, and the watermark flag is not read.
     */
    public static final String getDownloadUrlForThumb(String url, int width, int height, boolean watermark) {
        String thumbUrl = url == null ? "" : url;
        if (thumbUrl.indexOf("&ImageWidth=") < 0) {
            thumbUrl = thumbUrl + "&ImageWidth=" + width + "&ImageHeight=" + height + "&IsThumb=1";
        }
        return thumbUrl;
    }

    /**
     * Also adds ImageID, choosing "?" when the URL has no query yet and "&" otherwise: "a" with id
     * k, 100 and 80 gives "a?ImageID=k&ImageWidth=100&ImageHeight=80&IsThumb=1". A URL that
     * already has "&ImageWidth=" is returned unchanged.
     */
    public static final String getDownloadUrlForThumb(String url, String imageId, int width, int height, boolean watermark) {
        String thumbUrl = url == null ? "" : url;
        if (thumbUrl.indexOf("&ImageWidth=") < 0) {
            thumbUrl = thumbUrl + (thumbUrl == null || thumbUrl.indexOf("?") < 0 ? "?" : "&") + "ImageID=" + imageId + "&ImageWidth=" + width + "&ImageHeight=" + height + "&IsThumb=1";
        }
        return thumbUrl;
    }


    /**
     * Converts pixel sizes with ScreenUtil.pxToDp before building the URL, so the request carries
     * dp values.
     */
    public static final String getDownloadUrlForThumbWithPixel(String url, int width, int height, boolean watermark) {
        return getDownloadUrlForThumb(url, ScreenUtil.pxToDp(width), ScreenUtil.pxToDp(height), watermark);
    }

    public static final String getDownloadUrlForThumbWithPixel(String url, String imageId, int width, int height, boolean watermark) {
        return getDownloadUrlForThumb(url, imageId, ScreenUtil.pxToDp(width), ScreenUtil.pxToDp(height), watermark);
    }

    /**
     * Appends "&IsWatermark=1" only when that text is absent, so repeated calls don't add it
     * twice; null is treated as "".
     */
    public static final String surroundWatermark(String url) {
        String newUrl = url == null ? "" : url;
        if (newUrl.indexOf("IsWatermark=1") < 0)
            newUrl = newUrl + "&IsWatermark=1";
        return newUrl;
    }

    /**
     * An empty or null url is swapped for a fixed non-empty string before loading. A placeholder
     * or error of 0 means none is set, which the _bgPic*Loading constants rely on. The callback is
     * attached only when not null. width and height are not used.
     */
    public static final void loadImageWithPicasso(ImageView imageView, String url, int width, int height, int placeholder, int error, com.squareup.picasso.Callback imageLoadCallback) {
        if (CommonUtils.isEmptyString(url)) {
            url = "123";
        }
        RequestCreator request = Picasso.with(imageView.getContext()).load(url);
        if (placeholder != 0) {
            request = request.placeholder(placeholder);
        }
        if (error != 0) {
            request = request.error(error);
        }
        if (imageLoadCallback == null) {
            request.into(imageView);
        } else {
            request.into(imageView, imageLoadCallback);
        }
    }

    public static final void loadImageWithPicassoFile(ImageView imageView, String url, int width, int height, int placeholder, int error, com.squareup.picasso.Callback imageLoadCallback) {
        loadImageWithPicassoFile(imageView, new File(url), width, height, placeholder, error, imageLoadCallback);
    }

    /**
     * Same request building as loadImageWithPicasso but loads from a local file, with no
     * empty-path substitution.
     */
    public static final void loadImageWithPicassoFile(ImageView imageView, File file, int width, int height, int placeholder, int error, com.squareup.picasso.Callback imageLoadCallback) {
        RequestCreator request = Picasso.with(imageView.getContext()).load(file);
        if (placeholder != 0) {
            request = request.placeholder(placeholder);
        }
        if (error != 0) {
            request = request.error(error);
        }
        if (imageLoadCallback == null) {
            request.into(imageView);
        } else {
            request.into(imageView, imageLoadCallback);
        }
    }

    /**
     * Opens LoginAct; the static controller calls this as its redirect.
     */
    public static final void toLoginAct(Context context) {
        ActivityStarter.start(context, LoginAct.class);
    }

    /**
     * Without a source fragment (a page opened from outside, e.g. MainActForSecond) the params
     * still reach the new page, but no fragment receives its result.
     */
    public static FragmentArgs newInstanceData(BaseFragment fragment, int requestCode, HashMap<String, Object> params) {
        // The source fragment's own args (getMyData) are handed to setRequestResponse together
        // with the new args, the request code and the params.
        FragmentArgs data = new FragmentArgs();
        setRequestResponse(fragment != null ? fragment.getMyData() : new FragmentArgs(), data, requestCode, params);
        return data;
    }

    /**
     * The frame returned by the host activity is the container every pull-up menu below is shown
     * in.
     */
    public FrameLayout getDraneRenView() {
        BaseActivity activity = (BaseActivity) getActivity();
        return activity.getDraneRen();
    }

    /**
     * Empty text shows nothing. Tapping the text or the drawer calls the host's onLoadMore.
     */
    protected void showTopdrawerString(String text) {
        if (CommonUtils.isEmptyString(text)) {
            return;
        }
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).onLoadMore();
            }
        };
        View view = getLayoutInflater().inflate(R.layout.topdrawer_string, null);
        ((TextView) view.findViewById(R.id.topdrawer_text))
                .setText(text);
        view.findViewById(R.id.topdrawer_text).setOnClickListener(clickListener);
        view.setOnClickListener(clickListener);
        ((BaseActivity) getActivity()).showTopdrawer(view);
    }

    /**
     * The drawer opens at once with a progress bar, and the image loads afterwards.
     */
    protected void showTopdrawerImage(File file) {
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).onLoadMore();
            }
        };
        final View view = getLayoutInflater().inflate(R.layout.topdrawer_image, null);
        view.findViewById(R.id.topdrawer_probar).setVisibility(View.VISIBLE);
        view.findViewById(R.id.topdrawer_image).setOnClickListener(clickListener);
        view.setOnClickListener(clickListener);
        ((BaseActivity) getActivity()).showTopdrawer(view);
        // BitmapTask reads the file's absolute path. When it finishes, the progress bar is hidden
        // and the default photo is shown if no bitmap came back.
        BitmapTask task = new BitmapTask(context);
        task.setCallback(new BitmapTask.BitmapCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bmp) {
                view.findViewById(R.id.topdrawer_probar).setVisibility(View.GONE);
                if (bmp == null) {
                    ((ImageView) view.findViewById(R.id.topdrawer_image)).setImageResource(R.drawable.bg_default_photo);
                } else {
                    ((ImageView) view.findViewById(R.id.topdrawer_image)).setImageBitmap(bmp);
                }
            }
        });
        task.execute("", file.getAbsolutePath());
    }

    public void setTabUnreadIcon(int pos, int unreadCount) {
        ((BaseActivity) getActivity()).setTabUnreadCount(pos, unreadCount);
    }

    /**
     * Nothing is shown for a null or empty list. This overload never shows a cancel button; the
     * next overload lets the caller choose.
     */
    public void showDraneRenForButton(String caption, List<ActionItem> items, ActionItem.ActionListener listener) {

        if (!CommonUtils.isEmptyList(items)) {
            PullUpButtonMenu buttonMenu = new PullUpButtonMenu(context, getDraneRenView(), caption, items);
            buttonMenu.setOnItemClickListener(listener);
            buttonMenu.setShowCancelButton(false);
            buttonMenu.show();
        }
    }

    public void showDraneRenForButton(boolean showCancelBtn, String caption, List<ActionItem> items, ActionItem.ActionListener listener) {
        if (!CommonUtils.isEmptyList(items)) {
            PullUpButtonMenu buttonMenu = new PullUpButtonMenu(context, getDraneRenView(), caption, items);
            buttonMenu.setOnItemClickListener(listener);
            buttonMenu.setShowCancelButton(showCancelBtn);
            buttonMenu.show();
        }
    }

    public void showDraneRenForListSearch(PullUpSearchMenu.SearchCallback callback) {
        PullUpSearchMenu searchMenu = new PullUpSearchMenu(context, getDraneRenView(), callback);
        searchMenu.show();
    }

    /**
     * Unlike the button menu, the grid menu opens even when items is empty.
     */
    public void showDraneRenForGrid(String caption, List<ActionItem> items, ActionItem.ActionListener listener) {
        PullUpGridMenu gridMenu = new PullUpGridMenu(context, getDraneRenView(), caption, items);
        gridMenu.setOnItemClickListener(listener);
        gridMenu.show();
    }

    public void runOnUiThread(Runnable runnable) {
        getActivity().runOnUiThread(runnable);
    }

    /**
     * Shows an alert when there are no numbers. With several numbers the user picks from a menu
     * labelled by each record's "Name", and the chosen record (the menu index matches the list
     * index) is called through callTelephone(DataNode). With one number it is called directly.
     */
    public void callTelephone(List<DataNode> phoneArray) {
        if (CommonUtils.isEmptyList(phoneArray)) {
            UiUtils.showAlertDialog(context, "该客户没有联系方式，请先添加！", null);
        } else if (phoneArray.size() > 1) {
            List<ActionItem> items = new ArrayList<>();
            final int length = phoneArray.size();
            for (int i = 0; i < length; i++) {
                items.add(new ActionItem(i, phoneArray.get(i).getRawValue("Name")));
            }
            showDraneRenForButton("请选择要拨打的电话", items, new ActionItem.ActionListener() {
                @Override
                public void onAction(int index) {
                    callTelephone(phoneArray.get(index));
                }
            });
        } else
            callTelephone(phoneArray.get(0));
    }

    /**
     * Packs the arguments into the record keys that callTelephone(DataNode) reads: "Code" holds
     * the number.
     */
    public void callTelephone(String refTableName, String recIdString, String recId, String custName, String phone) {
        DataNode record = new DataNode();
        record.putValue("RefTable", refTableName);
        record.putValue("RefID", recIdString);
        record.putValue("RowID", recId);
        record.putValue("CustName", custName);
        record.putValue("Code", phone);
        callTelephone(record);
    }

    /**
     * Always returns "1", so callTelephone(DataNode) always opens CallWindow. The dial path is
     * reached only when another value is passed explicitly.
     */
    private String isOpenCallCenter() {
        return "1";
    }

    /**
     * The second argument comes from isOpenCallCenter.
     */
    protected void callTelephone(DataNode record) {
        callTelephone(record, isOpenCallCenter());
    }

    /**
     * "1" opens CallWindow with the record's reference fields and its "Code" number. Any other
     * value dials "Code", first asking for confirmation when the WarnBeforeCall system preference
     * is set.
     */
    protected void callTelephone(DataNode record, String openCallCenter) {
        final String phone = record.getRawValue("Code");
        if ("1".equals(openCallCenter)) {
            CallWindow.show(context,
                    record.getRawValue("RefTable"),
                    record.getRawValue("RefID"),
                    record.getRawValue("RowID"),
                    phone,
                    record.getRawValue("CustName"));
        } else {
            if (PreferenceStore.System.getBoolean2(context, "WarnBeforeCall")) {
                UiUtils.showConfirmDialog(context, "是否呼叫" + phone + "？", new UiUtils.ClickCallback() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityStarter.dial(context, phone);
                    }
                }, null);
            } else {
                ActivityStarter.dial(context, phone);
            }
        }
    }

    /**
     * Dials the number directly, with no empty check and no confirmation.
     */
    protected void callTelephone(String phone) {
        ActivityStarter.dial(context, phone);
    }

    /**
     * Same selection flow as callTelephone(List), but each chosen record's "Name" is what gets
     * dialled, not "Code".
     */
    public void callTelephoneForLocal(List<DataNode> phoneArray) {
        if (CommonUtils.isEmptyList(phoneArray)) {
            UiUtils.showAlertDialog(context, "该客户没有联系方式，请先添加！", null);
        } else if (phoneArray.size() > 1) {
            List<ActionItem> items = new ArrayList<>();
            final int length = phoneArray.size();
            for (int i = 0; i < length; i++) {
                items.add(new ActionItem(i, phoneArray.get(i).getRawValue("Name")));
            }
            showDraneRenForButton("请选择要拨打的电话", items, new ActionItem.ActionListener() {
                @Override
                public void onAction(int index) {
                    callTelephoneForLocal(phoneArray.get(index));
                }
            });
        } else
            callTelephoneForLocal(phoneArray.get(0));
    }

    protected void callTelephoneForLocal(DataNode record) {
        callTelephoneForLocal(record.getRawValue("Name"));
    }

    /**
     * An empty number shows the no-contact alert instead of dialling.
     */
    protected void callTelephoneForLocal(String phone) {
        if (CommonUtils.isEmptyString(phone)) {
            UiUtils.showAlertDialog(context, "该客户没有联系方式，请先添加！", null);
            return;
        }
        ActivityStarter.dial(context, phone);
    }

    /**
     * Joins every record's "Code" with commas: codes a and b build ",a,b", and substring(1) drops
     * the leading comma to give "a,b".
     */
    public void callSMS(List<DataNode> phoneArray) {
        if (CommonUtils.isEmptyList(phoneArray)) {
            UiUtils.showAlertDialog(context, "该客户没有联系方式，请先添加！", null);
        } else {
            StringBuilder phone = new StringBuilder();
            for (int i = 0, j = phoneArray.size(); i < j; i++) {
                phone.append(",").append(phoneArray.get(i).getRawValue("Code"));
            }
            callSMS(phone.substring(1));
        }
    }

    /**
     * Only a comma after the first character makes this a multi-recipient message, so "a,b" is
     * split into two recipients. A string starting with a comma, or with no comma, goes whole to
     * sendSms. Both paths send an empty body.
     */
    public void callSMS(String phone) {
        if (CommonUtils.isEmptyString(phone)) {
            UiUtils.showAlertDialog(context, "该客户没有联系方式，请先添加！", null);
            return;
        }
        if (phone.indexOf(",") > 0) {
            String[] arr = phone.split(",");
            List<String> strList = new ArrayList<>();
            for (int i = 0; i < arr.length; i++) {
                strList.add(arr[i]);
            }
            ActivityStarter.sendSmsToMultiple(context, strList, "");
        } else
            ActivityStarter.sendSms(context, phone, "");

    }

    /**
     * A null data becomes empty args. If no downward RequestResponse is present yet, one is made
     * from this fragment's bundle with request code 0 and empty params, so the new page can answer
     * this fragment. The page is then opened through the host with push set to true.
     */
    public void toFragment(Class<? extends BaseFragment> target, FragmentArgs data) {
        if (data == null) {
            data = new FragmentArgs();
        }
        if (getDownRequestResponse(data) == null)
            setRequestResponse(bundle, data, 0, new HashMap<String, Object>());
        BaseActivity activity = (BaseActivity) getActivity();
        activity.onNewPageWithCache(target, data, true);
    }

    public void toFragmentWithoutPush(Class<? extends BaseFragment> target, FragmentArgs data) {
        if (data == null) {
            data = new FragmentArgs();
        }
        // Copies this fragment's own "_MyRequestResponse" into the new args as
        // "_DownRequestResponse", replacing any value there, and opens the page with push set to
        // false.
        data.put("_DownRequestResponse", bundle.get("_MyRequestResponse"));
        BaseActivity activity = (BaseActivity) getActivity();
        activity.onNewPageWithCache(target, data, false);
    }

    /**
     * Returns this, which lets anonymous inner classes reach the fragment.
     */
    public BaseFragment getFragment() {
        return this;
    }

    /**
     * One shared listener that hides the soft keyboard for whatever context the tapped view
     * belongs to; the root and the added containers use it.
     */
    public static final View.OnClickListener hideImeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ContextUtils.hideSoftInput(v.getContext());
        }
    };
    /**
     * Error and loading resources for Picasso calls; the loading values are 0, which
     * loadImageWithPicasso treats as no placeholder.
     */
    public static final int _bgPicBigError = R.drawable.ch__bg_pic_big;
    public static final int _bgPicBigLoading = 0;
    public static final int _bgPicError = R.drawable.ch__bg_pic;
    public static final int _bgPicLoading = 0;

    /**
     * Separator lines are plain Views sized by the given params: LAVENDER_TINT for addLineSepView,
     * GREY_SURFACE for addLineView.
     */
    public static final void addLineSepView(LinearLayout parent, LinearLayout.LayoutParams params) {
        View line = new View(parent.getContext());
        line.setBackgroundColor(ColorPalette.LAVENDER_TINT);
        parent.addView(line, params);
    }

    public static final void addLineView(LinearLayout parent) {
        View line = new View(parent.getContext());
        line.setBackgroundColor(ColorPalette.GREY_SURFACE);
        parent.addView(line, _lineLayoutParams);
    }

    public static final void addLineView(LinearLayout parent, LinearLayout.LayoutParams params) {
        View line = new View(parent.getContext());
        line.setBackgroundColor(ColorPalette.GREY_SURFACE);
        parent.addView(line, params);
    }

    /**
     * A single shared params object used by every addLineView(LinearLayout) call: match-parent
     * width and ScreenUtil.Dimens.dimenMedium height.
     */
    private static final LinearLayout.LayoutParams _lineLayoutParams = ScreenUtil.LayoutParamsHelper.linearParams(
            LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtil.Dimens.dimenMedium);
}
