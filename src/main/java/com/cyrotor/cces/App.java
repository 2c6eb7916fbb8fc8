/*
 * Holds the app's process-wide state in static fields. onCreate builds the service clients and
 * caches once, and loadLoginInfo copies the login reply into the employee, role, permission,
 * system and estate fields. buildUserParams and buildSignedParams then read those fields, the
 * stored CityCode and facts about the device to build the JSON base item each request carries.
 * Before a login, that item carries whatever the fields hold at the time. The other static helpers
 * derive device ids, versions, masked phones and image urls sized to the screen, and several of
 * them read loginInfo or roleItem, so they need a login first.
 */
package com.cyrotor.cces;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.alvafen.image.ImageLoader;
import com.alvafen.util.ContextUtils;
import com.alvafen.util.ScreenUtil;
import com.alvafen.util.digest.Md5Util;
import com.cyrotor.bagency.api.ApiClient;
import com.cyrotor.bagency.api.DatabaseManager;
import com.cyrotor.bagencyold.old.api.RemoteApi;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.WebServiceClient;
import com.cyrotor.cces.user.CacheDatabase;
import com.cyrotor.cces.user.PreferenceScope;
import com.cyrotor.cces.util.DataUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The application: the service clients, the login state that loadLoginInfo fills from the login
 * reply, the request parameters every call carries, settings and device helpers.
 */
public class App extends Application {

	/**
	 * Set in onCreate; getContext, buildBaseItem, getCityWebApiUrl and getBagencyHelper all go
	 * through it and see null before Application.onCreate has run.
	 */
	private static App instance;

	/** SOAP client of the city's web service. */
	public static WebServiceClient sessionManager;
	/** JSON client of the city's web api. */
	public static ApiClient bagencyManager;
	/** JSON client of the customer centre. */
	public static RemoteApi oldBagencyClient;
	public static CacheDatabase localCache;
	public static ImageLoader imageLoader;
	/**
	 * Not built in onCreate; getBagencyHelper makes it on first use and then reuses it.
	 */
	private static DatabaseManager bagencyHelper;

	/** The login reply's Obj; null while nobody is logged in. */
	public static DataNode loginInfo;
	public static DataNode roleItem;
	public static DataNode currentEstate;
	public static DataNode systemConfig;
	/**
	 * Each login puts new maps here instead of clearing these ones, so a caller that kept the
	 * earlier map still sees the earlier user's entries.
	 */
	public static HashMap<String, String> userConfig = new HashMap<String, String>();
	public static HashMap<String, String> permissions = new HashMap<String, String>();
	public static String empID;
	public static String empName;
	public static String estateID;
	public static String companyPath;
	public static String roleName;
	public static String groupPath;
	public static String adUserID;

	/**
	 * Emptied at each loadLoginInfo, so entries never outlive the login that made them.
	 */
	public static Map<String, boolean[]> signCache = new HashMap<String, boolean[]>();
	public static List<MenuOptions.MenuOption> estateList;
	public static boolean isSpecialUser;
	public static boolean isNewMenuLayout;
	/**
	 * setCurrentEstate resets this to false, so a change of estate makes the estate template count
	 * as not cached.
	 */
	public static boolean estateTemplateCached;
	public static boolean useAttentionList;
	public static boolean inBagencyApp;
	public static boolean justLoggedIn;
	public static int primaryColor;

	/**
	 * Held only in memory by this class; nothing here writes it to preferences.
	 */
	private static HashMap<String, String> settings = new HashMap<String, String>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ScreenUtil.init(this);
		ContextUtils.init(this);
		com.cyrotor.other.centahouse.util.ScreenUtils.init(this);
		primaryColor = getResources().getColor(R.color.colorPrimary);
		sessionManager = new WebServiceClient(this);
		bagencyManager = new ApiClient(this);
		oldBagencyClient = new RemoteApi(this);
		localCache = new CacheDatabase(this);
		imageLoader = new ImageLoader(this);
	}

	public static Context getContext() {
		return instance;
	}

	/**
	 * Fills the login state from the login reply's Obj: the employee (empID, empName, CompanyPath,
	 * RoleName, GroupPath, ADUserID), roleItem (its values are the user config), powerItem (the
	 * permissions), systemItem (the system config) and the first of estateItem as the current estate.
	 */
	public static void loadLoginInfo(Context context, DataNode loginObj) {
		// Set before any field is read, so isLoggedIn turns true at this point.
		loginInfo = loginObj;
		empID = loginObj.getValueOrEmpty("empID");
		empName = loginObj.getValueOrEmpty("empName");
		companyPath = loginObj.getValueOrEmpty("CompanyPath");
		// A reply with an empty CompanyPath falls back to the CityCode stored in the System
		// preferences.
		if (DataUtils.isEmpty(companyPath))
			companyPath = PreferenceScope.System.getString(context, "CityCode");
		roleName = loginObj.getValueOrEmpty("RoleName");
		groupPath = loginObj.getValueOrEmpty("GroupPath");
		adUserID = loginObj.getValueOrEmpty("ADUserID");

		roleItem = loginObj.getChild("roleItem");
		// Missing children are replaced by empty nodes, so getRoleValue and the readers of
		// systemConfig need no null check after a login.
		if (roleItem == null) roleItem = new DataNode();
		userConfig = new HashMap<String, String>(roleItem.getValues());
		DataNode powerItem = loginObj.getChild("powerItem");
		// Copies the values, so later changes to permissions don't touch powerItem.
		permissions = powerItem == null ? new HashMap<String, String>() : new HashMap<String, String>(powerItem.getValues());
		systemConfig = loginObj.getChild("systemItem");
		if (systemConfig == null) systemConfig = new DataNode();

		// Only the first estate becomes current. For example, estateItem [A, B] gives A's
		// estateID, and no estates gives an empty node with estateID "".
		List<DataNode> estates = loginObj.getChildren("estateItem");
		if (estates != null && estates.size() > 0) {
			setCurrentEstate(context, estates.get(0));
		} else {
			currentEstate = new DataNode();
			estateID = "";
		}
		signCache.clear();
	}

	/** Makes estate the current one; the estate template cached for the last one is fetched again. */
	public static void setCurrentEstate(Context context, DataNode estate) {
		currentEstate = estate;
		estateID = estate.getValueOrEmpty("estateID");
		estateTemplateCached = false;
	}

	/** The strBaseItem of a request: who asks, for which estate, from which device. */
	public static String buildUserParams() {
		return buildBaseItem().toJsonString();
	}

	/** The strBaseItem of a request that carries the caller's permission flag. */
	public static String buildSignedParams(String flag) {
		// The base item with FlagMenu added on top; every other key is the same as in
		// buildUserParams.
		DataNode node = buildBaseItem();
		node.putValue("FlagMenu", flag);
		return node.toJsonString();
	}

	private static DataNode buildBaseItem() {
		DataNode node = new DataNode();
		node.putValue("EmpID", empID);
		node.putValue("EstateID", estateID);
		node.putValue("CompanyPath", companyPath);
		// CityCode comes from the preferences and is sent next to companyPath, even when
		// loadLoginInfo copied it into companyPath.
		node.putValue("CityCode", PreferenceScope.System.getString(instance, "CityCode"));
		// On its first call this may make a device id and store it in the preferences.
		node.putValue("DeviceID", getDeviceId3(instance));
		node.putValue("DeviceName", Build.USER);
		node.putValue("DeviceModel", getDeviceModel());
		node.putValue("OsVersion", getOsVersion());
		node.putValue("AppVersion", getAppVersion(instance));
		return node;
	}

	public static String getMobileAuthKey() {
		// Guarded against no login and gives "" then; getEstateInfoUrl, getRoleValue and
		// buildImageUrl have no such guard and need a login.
		return loginInfo == null ? "" : loginInfo.getValueOrEmpty("MobileAuthKey");
	}

	public static String getCityWebApiUrl() {
		return PreferenceScope.System.getString(instance, "CityWebApiUrl");
	}

	public static String getEstateInfoUrl() {
		return loginInfo.getValueOrEmpty("EstateDetaileInfoUrl");
	}

	public static String getRoleValue(String key) {
		return roleItem.getValueOrEmpty(key);
	}

	public static String getSetting(String key) {
		return settings.get(key);
	}

	public static void putSetting(String key, String value) {
		settings.put(key, value);
	}

	public static DatabaseManager getBagencyHelper() {
		if (bagencyHelper == null) bagencyHelper = new DatabaseManager(instance);
		return bagencyHelper;
	}

	/** Logged in and ready to serve requests. */
	public static boolean isLoggedIn() {
		return loginInfo != null;
	}

	public static boolean isDebugMode() {
		// True only when the installed build carries the debuggable flag.
		return (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static void killProcess() {
		// Ends the process; System.exit runs only if killProcess returns.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	/** A device id kept in the System preferences once made. */
	public static String getDeviceId3(Context context) {
		// The stored id wins, so the value stays the same across runs until the preference is
		// cleared.
		String id = PreferenceScope.System.getString(context, "DeviceID");
		if (DataUtils.isEmpty(id)) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// An empty ANDROID_ID, or this one listed value, is replaced by a random UUID before
			// it is stored.
			if (DataUtils.isEmpty(id) || "9774d56d682e549c".equals(id)) {
				id = UUID.randomUUID().toString();
			}
			PreferenceScope.System.putString(context, "DeviceID", id);
		}
		return id;
	}

	public static String getMacAddress2(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			// A null connection info, a null address or any exception gives "".
			String mac = info == null ? null : info.getMacAddress();
			return mac == null ? "" : mac;
		} catch (Exception e) {
			return "";
		}
	}

	/** The machine name: the device's first account, or its model. */
	public static String getAccountEmail(Context context) {
		try {
			Account[] accounts = AccountManager.get(context).getAccounts();
			// The first account's name; no accounts, or an exception from the account lookup,
			// falls through to the model name.
			if (accounts.length > 0) return accounts[0].name;
		} catch (Exception e) {
		}
		return getDeviceModel();
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getAppVersion(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Any failure of the package lookup gives "", and getAppBuild gives 0 in the same
			// case.
			return info.versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static int getAppBuild(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	public static String newUuid() {
		return DataUtils.generateUuid();
	}

	public static String digest(String text) {
		return Md5Util.md5Hex(text);
	}

	/** 13812345678 -> 138****5678. */
	public static String maskPhone(String phone) {
		// Null or shorter than 7 comes back unchanged. Otherwise it keeps the first 3 and last 4
		// characters, so "1234567" becomes "123****4567", which is longer than the input.
		if (phone == null || phone.length() < 7) return phone;
		return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
	}

	/** "yyyy-MM-dd HH:mm" -> "yyyy-MM-dd". */
	public static String trimAfterSpace(String text) {
		if (text == null) return "";
		// Cuts at the first space only; text without a space comes back whole.
		int index = text.indexOf(' ');
		return index < 0 ? text : text.substring(0, index);
	}

	/** The "不限" (any) entry of a picker stands for no value. */
	public static String filterDefault(String name) {
		return "不限".equals(name) ? "" : name;
	}

	public static int indexOfByField(String value, List<DataNode> items, String field) {
		// Returns the first matching index, or -1 for a null list or no match.
		if (items == null) return -1;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getValueOrEmpty(field).equals(value)) return i;
		}
		return -1;
	}

	public static int indexOfInArray(String value, String[] values) {
		for (int i = 0; i < values.length; i++) {
			// Every element must be non-null; a null value never matches and gives -1.
			if (values[i].equals(value)) return i;
		}
		return -1;
	}

	/** Adds the size parameters to an image url; an empty url stays empty. */
	public static String appendImageSize(String url, int width, int height, boolean thumb) {
		if (DataUtils.isEmpty(url)) return url;
		// For example, "a.jpg" with 100, 50 and true gives
		// "a.jpg?ImageWidth=100&ImageHeight=50&IsThumb=1"; a url that already has "?" gets "&"
		// instead.
		return url + (url.indexOf("?") >= 0 ? "&" : "?") + "ImageWidth=" + width + "&ImageHeight=" + height + "&IsThumb=" + (thumb ? "1" : "0");
	}

	/** The image at imgUrl, or else the image imageId of the ShowImageUrl service. */
	public static String buildImageUrl(String imgUrl, String imageId, int width, int height, boolean thumb) {
		if (!DataUtils.isEmpty(imgUrl)) {
			// A given url gets size parameters only when it already has a query, so "a.jpg" comes
			// back as it is.
			return imgUrl.indexOf("?") >= 0 ? appendImageSize(imgUrl, width, height, thumb) : imgUrl;
		}
		// With no url, the id is put on loginInfo's ShowImageUrl. The query then always has "?",
		// so the size is joined with "&".
		return appendImageSize(loginInfo.getValueOrEmpty("ShowImageUrl") + "?ImageID=" + imageId, width, height, thumb);
	}

	private static String imageUrl(DataNode item, int[] size, boolean thumb) {
		return buildImageUrl(item.getValueOrEmpty("ImgUrl"), item.getValueOrEmpty("ImageID"), size[0], size[1], thumb);
	}

	public static String getThumbImageUrl(DataNode item) {
		// Sized for a list row picture, 95 by 65 dp.
		return imageUrl(item, getInnerHeaderSize(), true);
	}

	public static String getThumbUrl(DataNode item) {
		return imageUrl(item, getThumbSizes(), true);
	}

	public static String getPhotoUrl(DataNode item) {
		return imageUrl(item, getGallerySizes(), false);
	}

	public static String getBigPhotoUrl(DataNode item) {
		// Same size and thumb flag as getPhotoUrl, so both give the same url for an item.
		return imageUrl(item, getGallerySizes(), false);
	}

	public static String getFullImageUrl(DataNode item) {
		return imageUrl(item, getHeaderImageSize(), false);
	}

	public static String getEmpHeaderUrl(DataNode item) {
		// Head pictures always ask for 128 by 128 px as a thumbnail, whatever the screen.
		return buildImageUrl(item.getValueOrEmpty("HeadPicUrl"), item.getValueOrEmpty("HeadImageID"), 128, 128, true);
	}

	/** The home page header: full width, half as high. */
	public static int[] getHeaderImageSize() {
		int width = ScreenUtil.getScreenWidth();
		// Integer half of the width, so a 1080 px screen gives {1080, 540} and an odd width rounds
		// the height down.
		return new int[] { width, width / 2 };
	}

	/** The picture of a list row. */
	public static int[] getInnerHeaderSize() {
		return new int[] { ScreenUtil.dpToPx(95), ScreenUtil.dpToPx(65) };
	}

	public static int[] getThumbSizes() {
		return new int[] { ScreenUtil.dpToPx(80), ScreenUtil.dpToPx(60) };
	}

	public static int[] getGallerySizes() {
		// The full screen in px, used for the photos and big photos.
		return new int[] { ScreenUtil.getScreenWidth(), ScreenUtil.getScreenHeight() };
	}
}
