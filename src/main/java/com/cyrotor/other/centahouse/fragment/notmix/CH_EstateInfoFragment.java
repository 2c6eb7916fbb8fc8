package com.cyrotor.other.centahouse.fragment.notmix;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.RongIMHelper;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.JsonParser;
import com.cyrotor.cces.data.WebServiceClient;
import com.cyrotor.cces.mobile.common.MortgageCalculatorFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.view.MyWebView;
import com.cyrotor.cces.wxapi.ShareUtils;
import com.cyrotor.other.centahouse.BaseFragment;
import com.cyrotor.other.centahouse.fragment.AddReferralFragment;
import com.cyrotor.other.centahouse.fragment.BrowseListFragment;
import com.cyrotor.other.centahouse.fragment.EstateDynamicTabFragment;
import com.cyrotor.other.centahouse.fragment.EstateMatchListFragment;
import com.cyrotor.other.centahouse.fragment.EstatePhotoFragment;
import com.cyrotor.other.centahouse.fragment.NearbyMapFragment;
import com.cyrotor.other.centahouse.fragment.RoomTypeFragment;
import com.cyrotor.other.centahouse.util.ScreenUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * 楼盘详情
 */
public class CH_EstateInfoFragment extends BaseFragment {

    /**
     * Created once each in initViews; the null checks keep repeated initViews calls from adding
     * duplicate views.
     */
    private View titleView;
    private MyWebView myWebView;
    /**
     * Read from the "EstateID" relation value; used in the page URL and handed to the photo, room
     * type and news screens.
     */
    private String estateIDStr;
    private DataNode relationData;
    /**
     * The "_Data" child of the relation data; a share button is added to the title bar only when
     * it is non-null.
     */
    private DataNode dataRecord;

    /**
     * Packs the estate ID and record under the keys "EstateID" and "_Data", which
     * onActivityCreated reads back, and returns the holder used to open this screen.
     */
    public static ObjectCache.DataHolder newInstance(BaseFragment fragment,
                                                     String estateID, DataNode dataRecord) {
        ObjectCache.DataHolder dataHolder = new ObjectCache.DataHolder();
        DataNode relationNode = new DataNode();
        relationNode.putValue("EstateID", estateID);
        relationNode.putChild("_Data", dataRecord);
        BaseFragment.setRelationData(fragment.getMyData(), dataHolder, relationNode);
        return dataHolder;
    }

    private void setTitle(String title) {
        ((TextView) titleView.findViewById(R.id.titlebar_title))
                .setText(title);
    }


    /**
     * dataRecord here is the key/value pairs parsed from the link, not the field of the same name.
     * Unmatched types do nothing. "ToUrl" and "Msg" only ask the page for data, which arrives
     * later in readString as "url" or "Msg".
     */
    private void toHandleSkipurl(String type, DataNode dataRecord) {
        Log.i("GZB", "返回的类型。。。" + type);
        if ("Calculator".equals(type)) {// 按揭计算器
            to(MortgageCalculatorFragment.class, null);
        } else if ("EstateImg".equals(type)) {// 楼盘图片
            to(EstatePhotoFragment.class,
                    EstatePhotoFragment
                            .createArguments(getFragment(), estateIDStr,
                                    dataRecord));
        } else if ("RoomType".equals(type)) {// 户型尺寸
            to(RoomTypeFragment.class, RoomTypeFragment
                    .createArguments(getFragment(), estateIDStr, dataRecord));
        } else if ("EstateAdd".equals(type)) {// 楼盘位置
            to(NearbyMapFragment.class, NearbyMapFragment.createRelationData(
                    getFragment(), dataRecord));
        } else if ("EstateNews".equals(type)) {// 楼盘动态(小区新闻)
            // The news screen receives the estate ID only through this record, so it is added
            // before the record is passed on.
            dataRecord.putValue("EstateID", estateIDStr);
            to(EstateDynamicTabFragment.class,
                    EstateDynamicTabFragment.createArguments(getFragment(),
                            dataRecord));
        } else if ("Referral".equals(type)) {
            to(AddReferralFragment.class, AddReferralFragment
                    .createReferralRelation(getFragment(), dataRecord));
        } else if ("Browse".equals(type)) {// 浏览记录
            to(BrowseListFragment.class,
                    BrowseListFragment.createBrowseRelation(getFragment(),
                            dataRecord));
        } else if ("Pair".equals(type)) {// 配对列表
            to(EstateMatchListFragment.class, EstateMatchListFragment
                    .newArguments(getFragment(), dataRecord));
        } else if ("ToUrl".equals(type)) {
            myWebView.executeJavascript("MoBase.readString('url', GetUrl());");
        } else if ("Msg".equals(type)) {
            myWebView.executeJavascript("MoBase.readString('Msg', GetMsgParams());");
        }
    }

    public static String getEstateUrl(Context context, String estateID) {
        return getEstateUrl(context, estateID, true);
    }

    /**
     * Every value except UserType is URL-encoded as UTF-8, so, for example, "a b" becomes "a+b".
     * param is assigned only after the whole expression succeeds, so if any encode call throws, no
     * parameters are appended at all.
     */
    public static String getEstateUrl(Context context, String estateID,
                                      boolean parameterSimple) {
        String param = "";
        try {
            param = "&EstateID=" + URLEncoder.encode(estateID, "UTF-8")
                    + "&EmpID=" + URLEncoder.encode(App.empID, "UTF-8")
                    + "&DeviceID=" + URLEncoder.encode(App.getDeviceId3(context), "UTF-8")
                    + "&CompanyPath=" + URLEncoder.encode(App.companyPath, "UTF-8")
                    + "&CustomerPlatform=" + URLEncoder.encode("2", "UTF-8")
                    + "&MyEmpCodeImageID="
                    + URLEncoder.encode(
                    App.loginInfo.getValueOrEmpty("MyEmpCodeImageID"),
                    "UTF-8");
            // The full form adds Source=1 and the role's UserType; getUrl uses this form, and the
            // one-argument overload uses the short one.
            if (!parameterSimple) {
                param += "&Source=1";
                param += "&UserType=" + App.roleItem.getRawValue("UserType");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The parameters all begin with "&" and are appended as is to the login info's
        // "EstateDetaileInfoUrl" before WebServiceClient.asUrl processes the result.
        return WebServiceClient.asUrl(App.loginInfo
                .getRawValue("EstateDetaileInfoUrl")
                + param);
    }

    private void toShare(String title, String url, String imageUrl, String description) {
        DataNode data = ShareUtils.buildShareData(title, url, imageUrl, description);
        ShareUtils.share(getMyBaseAct(), data);
    }

    /**
     * Builds the full-parameter URL once for the log and again for the return value.
     */
    private String getUrl() {
        Log.i("GZB", "楼盘详情的地址。。。" + getEstateUrl(context, estateIDStr, false));
        return getEstateUrl(context, estateIDStr, false);
    }

    public void initViews() {
        if (titleView == null) {
            titleView = addTitlebar(0, "", true);
            if (dataRecord != null) {
                RelativeLayout titlebar = (RelativeLayout) titleView;
                int wh = ScreenUtils.getDimensionSize(R.dimen.dp_48);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(wh, wh);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                ImageView share = new ImageView(context);
                share.setPadding(0, 0, 0, 0);
                share.setImageResource(R.drawable.ch__btn_share);
                titlebar.addView(share, lp);
                // The click does not share directly; it asks the page for ReturnParams(), and the
                // answer comes back to readString as "share".
                share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myWebView
                                .executeJavascript("MoBase.readString('share', ReturnParams());");
                    }
                });
            }
        }
        if (myWebView == null) {
            myWebView = new MyWebView(context);
            // Pages are always fetched fresh rather than from the WebView cache.
            myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            myWebView.setShowProgress(true);
            myWebView.setCanMove(false);
            // Android calls JavascriptInterface methods on a WebView background thread, so every
            // branch hands its work to the UI thread; JSON that fails to parse is dropped
            // silently.
            myWebView.getWebView().addJavascriptInterface(new Object() {

                @JavascriptInterface
                public void readString(String name, final String value) {
                    if ("share".equals(name)) {
                        try {
                            final DataNode record = JsonParser.parse(value);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    toShare(record.getRawValue("title"),
                                            record.getRawValue("url"),
                                            getDownloadUrlForEstateThumb(record
                                                    .getRawValue("imageID")),
                                            record.getRawValue("desc"));
                                }
                            });
                        } catch (Exception e) {
                        }
                    } else if ("url".equals(name)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                to(CH_ShowUrlFragment.class,
                                        CH_ShowUrlFragment
                                                .newInstance(getFragment(),
                                                        value, null));
                            }
                        });
                    } else if ("Msg".equals(name)) {
                        try {
                            final DataNode record = JsonParser.parse(value);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RongIMHelper.startPrivateChat(context,
                                            record.getRawValue("EmpID"),
                                            record.getRawValue("EmpName"));
                                }
                            });
                        } catch (Exception e) {
                        }
                    }
                }
            }, "MoBase");
            myWebView.setWebViewClient(new MyWebView.MyWebViewClient(myWebView) {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url != null) {
                        if (url.startsWith("skipurl://")) {
                            DataNode dataRecord = new DataNode();
                            bundle.putData("_Cache", dataRecord);
                            url = url.substring("skipurl://".length());
                            String[] args = url.split("/");
                            DataNode param = new DataNode();
                            try {
                                int count = args.length;
                                // Pairs start after the two type segments; an odd segment count
                                // makes args[i + 1] go out of bounds, and the catch keeps the
                                // pairs already read.
                                for (int i = 2; i < count; i += 2) {
                                    param.putValue(
                                            args[i],
                                            URLDecoder.decode(args[i + 1],
                                                    "UTF-8"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The first segment must be "Type" and a second segment must exist;
                            // otherwise only an error toast is shown.
                            if ("Type".equals(args[0]) && args.length > 1) {
                                String type = args[1];
                                toHandleSkipurl(type, param);
                            } else {
                                DialogUtils
                                        .showToast(
                                                context,
                                                "数据错误，请及时与开发者联系！");
                            }
                            return true;
                        } else if (url.startsWith("callnumber://")) {
                            // Everything after the scheme is taken as the number and confirmed in
                            // a dialog before calling.
                            String number = url.substring("callnumber://".length());
                            call("是否呼叫 " + number + " ？", number);
                            return true;
                        }
                    }
                    // Any other URL is loaded in this same web view, and returning true marks it
                    // as handled here.
                    view.loadUrl(url);
                    return true;
                }
            });
            myWebView.setWebChromeClient(new MyWebView.MyWebChromeClient(myWebView) {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    // The title bar follows the page's document title.
                    setTitle(title);
                }
            });
            layoutRoot.addView(myWebView, ScreenUtils.createMatchParentLayoutParams());
        }
    }

    @Override
    public void onActivityCreated(int action, Bundle savedInstanceState) {
        super.onActivityCreated(action, savedInstanceState);
        // The relation data comes from the bundle's backup, using the keys written by newInstance.
        relationData = getRelationData(bundle.getBackup());
        dataRecord = relationData.getChild("_Data");
        estateIDStr = relationData.getRawValue("EstateID");
        if (ifCreateView()) {
            initViews();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_back:
                exit();
                break;
        }
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // Loading waits until the enter transition ends. On the other path, a success result whose
        // response matches "21" makes the page run CallBack().
        if (ifCreateView()) {
            Log.i("GZB", "WebView的getUrl开始执行，，，");
            myWebView.loadUrl(getUrl());
        } else {
            DataNode relationData = getRelationData(bundle.getData());
            if (isResultSuccess(relationData)) {
                setResultSuccess(relationData, -1);
                if (compareResultResponse(relationData, "21")) {
                    myWebView.executeJavascript("CallBack()");
                }
            }
        }
    }
}
