/*
 * A general in-app browser that shows either a URL or a short text snippet described by a
 * DataNode, and exposes a "BAgency" JavaScript bridge to the page. Callers build the record with
 * newDataRecord or newDataRecordForHtml and wrap it with newInstance. onActivityCreated reads the
 * record back, builds the web view and adds it to the root. After the enter animation,
 * refreshMyself loads the content and adds a device-parameter header when the host rules allow it.
 * Bridge calls post their work to a Handler and answer the page by evaluating a JavaScript
 * callback named in the request's "CallBack" field.
 */
package com.cyrotor.cces.mobile.notmix;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyrotor.bagencyold.old.api.ApiResult;
import com.cyrotor.bagencyold.old.api.JsonUtil;
import com.cyrotor.bagencyold.old.api.LocationUtil;
import com.cyrotor.bagencyold.old.api.RemoteApi;
import com.cyrotor.bagencyold.old.dial.BaseFragment;
import com.cyrotor.bagencyold.old.pulldown.PullSearchListMenu;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.PhotoShowAct;
import com.alvafen.image.ImageCacheUtil;
import com.alvafen.task2.HttpTask;
import com.alvafen.util.ScreenUtil;
import com.alvafen.util.UiUtils;
import com.alvafen.views.MyWebView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebBrowserFragment extends BaseFragment {

	private MyWebView myWebView;
	private DataNode dataRecord;
	/**
	 * Holds the record's "content" child, which may be absent.
	 */
	private DataNode otherRecord;
	private MyFunction myFunction;

	/**
	 * 新建以url显示的dataRecord
	 */
	public static DataNode newDataRecord(String title, String url,
			DataNode content) {
		// The "UrlContent" key puts refreshMyself in URL mode. The content child may be null, as
		// it is in webNavigate.
		DataNode newRecord = new DataNode();
		newRecord.putValue("Title", title);
		newRecord.putValue("UrlContent", url);
		newRecord.putChild("content", content);
		return newRecord;
	}

	/**
	 * 新建以html显示的dataRecord
	 */
	public static DataNode newDataRecordForHtml(String title, String html,
			DataNode content) {
		// The "_Data" key makes refreshMyself take the HTML branch, because it checks that key
		// before "UrlContent".
		DataNode newRecord = new DataNode();
		newRecord.putValue("Title", title);
		newRecord.putValue("_Data", html);
		newRecord.putChild("content", content);
		return newRecord;
	}

	/**
	 * 新实例
	 */
	public static ObjectCache.DataHolder newInstance(BaseFragment from, int code,
			DataNode dataRecord) {
		// The record goes in under "_Data", the key onActivityCreated reads with request.getChild.
		HashMap<String, DataNode> extData = new HashMap<String, DataNode>();
		extData.put("_Data", dataRecord);
		return newInstanceData(from, code, null, extData);
	}

	private void refreshMyself() {
		if (dataRecord.containsKey("_Data")) {
			String dataStr = dataRecord.getRawValue("_Data");
			// The stored text is shown as a single heading, with a line break added above it.
			String html = "<br><h1>" + dataStr + "</h1>";
			myWebView.loadHtml(html);
		} else {
			String url = dataRecord.getValueOrEmpty("UrlContent");
			myWebView.setWebDescByUrl(url);
			Map<String, String> headers = new HashMap<String, String>();
			String host = Uri.parse(url).getHost();
			// A record without "AuthHost" always gets the vObjAuth header. A record with one gets
			// it only when the URL host matches ignoring case. Example: AuthHost "hostA" with URL
			// host "HOSTA" sends the header, while host "hostB", or a URL with no host, sends
			// none.
			if (!dataRecord.containsKey("AuthHost")
					|| (host != null && host.length() > 0 && host.equalsIgnoreCase(authHost())))
				headers.put("vObjAuth", RemoteApi.buildDeviceParams(context)
						.toJsonString());
			myWebView.loadUrlWithHeaders(url, headers);
		}
	}

	/**
	 * Returns the explicit AuthHost if one is set, otherwise the host of UrlContent. It returns ""
	 * when the URL has no host.
	 */
	private String authHost() {
		if (dataRecord.containsKey("AuthHost"))
			return dataRecord.getValueOrEmpty("AuthHost");
		String host = Uri.parse(dataRecord.getValueOrEmpty("UrlContent")).getHost();
		return host == null ? "" : host;
	}

	@Override
	public boolean canBack() {
		// While the page has history, back steps through it and returns false so the fragment
		// stays open. Only when there is no history does the base class decide.
		if (myWebView.canGoBack()) {
			myWebView.goBack();
			return false;
		}
		return super.canBack();
	}

	@Override
	public void onActivityCreated(int requestCode, DataNode request) {
		super.onActivityCreated(requestCode, request);
		dataRecord = request.getChild("_Data");
		otherRecord = dataRecord.getChild("content");
		if (ifCreateView()) {
			setTitle(dataRecord.getRawValue("Title"));
			setTitleLeftBtn(R.drawable.b_btn_back);
			setTitleRightBtn(R.drawable.b_btn_more, null);
			// The more button stays hidden until the page calls hiddenMoreButton with a value
			// other than "1".
			showTitleRightBtn(false);
			myWebView = new MyWebView(context);
			myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			myWebView.getWebView().addJavascriptInterface(
					myFunction = new MyFunction(this, myWebView), "BAgency");
			myWebView.setWebViewClient(new MyWebView.PageWebViewClient(myWebView) {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
				}
			});
			myWebView.setWebChromeClient(new MyWebView.ProgressChromeClient(myWebView) {
				@Override
				public boolean onJsAlert(WebView view, String url,
						String message, JsResult result) {
					// The JavaScript alert is confirmed at once so the script can go on. Its
					// message is shown in a native dialog instead.
					result.confirm();
					UiUtils.showAlertDialog(context, message, null);
					return true;
				}

				@Override
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view, title);
					// The page's own title replaces the one from the record, including the empty
					// title that webNavigate sets.
					setTitle(title);
				}
			});
			myWebView.setCanMove(true);
			myWebView.setShowProgress(true);
			addViewToRoot(myWebView, ScreenUtil.LayoutParamsHelper.linearMatchFill());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void titleRightOnClick() {
	}

	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		if (ifCreateView()) {
			refreshMyself();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public static class MyFunction {

		String mParam;
		WebBrowserFragment fragment;
		Context mContext;
		MyWebView myWebView;
		Handler handler;

		public MyFunction(WebBrowserFragment fragment, MyWebView myWebView) {
			super();
			this.fragment = fragment;
			this.mContext = fragment.context;
			this.myWebView = myWebView;
			// The Handler binds to the looper of the thread that builds MyFunction. The bridge
			// methods post their UI work through it.
			handler = new Handler();
		}

		@JavascriptInterface
		public void browseImages(String imagesData) {
			// Expects JSON of the form {"images":[url,...],"index":n}. Example: three URLs with
			// index 1 open the viewer at the second image, using cached file paths. A JSON error
			// or a negative index opens nothing.
			String[] images = null, imgsUrls = null;
			int current = -1;
			try {
				JSONObject jsonObj = new JSONObject(imagesData);
				JSONArray array = jsonObj.getJSONArray("images");
				imgsUrls = new String[array.length()];
				images = new String[imgsUrls.length];
				for (int i = 0, len = imgsUrls.length; i < len; i++) {
					imgsUrls[i] = array.getString(i);
					images[i] = ImageCacheUtil.getCacheFile(imgsUrls[i])
							.getAbsolutePath();
				}
				current = jsonObj.getInt("index");
			} catch (JSONException e) {
				e.printStackTrace();
				current = -1;
			}
			if (current >= 0) {
				final String[] urls = imgsUrls;
				final String[] paths = images;
				final int currentIndex = current;
				handler.post(new Runnable() {

					@Override
					public void run() {
						PhotoShowAct.startImageViewer(mContext, paths, urls,
								currentIndex);
					}
				});
			}
		}
		
		@JavascriptInterface
		public void browseImages(String[] urls, int index) {
			// A null or empty array does nothing. Each URL is paired with its image-cache file
			// path, in order.
			if (urls != null && urls.length > 0) {
				String[] paths = new String[urls.length];
				for (int i = 0, len = urls.length; i < len; i++)
					paths[i] = ImageCacheUtil.getCacheFile(urls[i]).getAbsolutePath();
				PhotoShowAct.startImageViewer(mContext, paths, urls, index);
			}
		}

		@JavascriptInterface
		public void customerBrowse(String json) {
		}

		@JavascriptInterface
		public void customerReferral(String json) {
		}

		@JavascriptInterface
		public void getMyInfo(String json) {
			// The request must parse and name a "CallBack". That function receives the latitude
			// and longitude JSON as one single-quoted string, whereas getMyLocation passes it as
			// an object literal through fragment.callback.
			final DataNode jsonRecord = fragment.toRecords(json);
			if (jsonRecord != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						DataNode dataRecord = new DataNode();
						dataRecord.putValue("latitude",
								LocationUtil.getLatitudeText(mContext));
						dataRecord.putValue("longitude",
								LocationUtil.getLongitudeText(mContext));
						String infoData = dataRecord.toJsonString();
						myWebView.evaluateJs(jsonRecord
								.getRawValue("CallBack") + "('" + infoData
								+ "')");
					}
				});
			}
		}

		@JavascriptInterface
		public void getMyLocation(String json) {
			final DataNode jsonRecord = fragment.toRecords(json);
			if (jsonRecord != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						DataNode dataRecord = new DataNode();
						dataRecord.putValue("latitude",
								LocationUtil.getLatitudeText(mContext));
						dataRecord.putValue("longitude",
								LocationUtil.getLongitudeText(mContext));
						fragment.callback(jsonRecord.getRawValue("CallBack"),
								dataRecord);
					}
				});
			}
		}

		@JavascriptInterface
		public void paramSelect(String json) {
			final DataNode jsonRecord = fragment.toRecords(json);
			if (jsonRecord != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						// The list menu is shown from the Handler's thread, not from the bridge
						// thread that calls this method.
						fragment.toSelect(jsonRecord);
					}
				});
			}
		}

		@JavascriptInterface
		public void userLogin() {
		}

		@JavascriptInterface
		public void hiddenMoreButton(final String status) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// Only "1" hides the more button. Any other value, including null, shows it.
					if ("1".equals(status)) {
						fragment.showTitleRightBtn(false);
					} else {
						fragment.showTitleRightBtn(true);
					}
				}
			});
		}

		@JavascriptInterface
		public void webNavigate(final String url) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// The new browser starts with an empty title and inherits this page's auth
					// host, so the header rule in refreshMyself follows the user to the new page.
					DataNode dataRecord = WebBrowserFragment.newDataRecord("",
							url, null);
					dataRecord.putValue("AuthHost", fragment.authHost());
					ObjectCache.DataHolder holder = WebBrowserFragment.newInstance(fragment, 0, dataRecord);
					fragment.to(WebBrowserFragment.class, holder);
				}
			});
		}
	}

	/**
	 * Returns null when parsing throws. The bridge methods check for null and then skip the call.
	 */
	public DataNode toRecords(String json) {
		DataNode dataRecord = null;
		try {
			dataRecord = JsonUtil.parseRow(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataRecord;
	}

	public void callback(String callback, DataNode dataRecord) {
		// Example: callback "onLoc" gives "onLoc({...})", with the record's JSON as an object
		// literal.
		myWebView.evaluateJs(callback + "(" + dataRecord.toJsonString() + ")");
	}

	public void callback(String callback, String ctrlId, DataNode dataRecord) {
		// Example: "fill", "c1" gives "fill('c1',{...})", so the page knows which control the
		// picked record belongs to.
		myWebView.evaluateJs(callback + "('" + ctrlId + "',"
				+ dataRecord.toJsonString() + ")");
	}

	public void toSelect(final DataNode dataRecord) {
		// No network request is made here: doInBackground just returns ApiResult.unfinished(). The
		// request record is the current selection, and rows match it by equal "Code" values. The
		// search bar appears only for DataType "sos". A picked row is sent to the page's CallBack
		// together with CtrlID.
		showDraneRenForListSearch(new PullSearchListMenu.SearchCallback() {

			@Override
			public boolean canSearchInFirst() {
				return true;
			}

			@Override
			public boolean compare(DataNode dataRecord, DataNode targetRecord) {
				if (targetRecord == null)
					return false;
				String codeStr = targetRecord.getValueOrEmpty("Code");
				return codeStr.equals(dataRecord.getRawValue("Code"));
			}

			@Override
			public ApiResult doInBackground(HttpTask task, String pageIndex) {
				return ApiResult.unfinished();
			}

			@Override
			public DataNode getSelectRecord() {
				return dataRecord;
			}

			@Override
			public String getTitleStr() {
				return dataRecord.getRawValue("Caption");
			}

			@Override
			public List<DataNode> onPostExecute(Context context,
					ApiResult apiResult) {
				return apiResult.isSuccess() ? apiResult.getContentList()
						: null;
			}

			@Override
			public boolean showSearchBar() {
				if ("sos".equals(dataRecord.getRawValue("DataType")))
					return true;
				return false;
			}

			@Override
			public void success(int position, DataNode clickRecord) {
				callback(dataRecord.getRawValue("CallBack"),
						dataRecord.getRawValue("CtrlID"), clickRecord);
			}
		});
	}
}
