/*
 * Client for a JSON-over-HTTP server: each business method builds a DataNode request, attaches an
 * auth object under vAuthObj, posts it to a base URL plus an endpoint path, and converts the reply
 * to an ApiResult. Most methods post to the customer-centre URL from App.loginInfo with device
 * auth. The address-book, message-group and customer methods post to the city API URL with signed
 * auth instead. postRequest turns HTTP and transport failures into failed ApiResponse objects
 * rather than throwing, so callers only inspect the result code. The device id used for signing is
 * cached in preferences after its first lookup.
 */
package com.cyrotor.bagencyold.old.api;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.cyrotor.bagency.api.LocationUtils;
import com.cyrotor.cces.App;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.util.DataUtils;
import com.alvafen.task2.HttpTask;
import com.alvafen.util.ActivityStarter;
import com.alvafen.util.DateUtil;
import com.alvafen.util.NetworkUtil;
import com.cyrotor.cces.util.NumberUtils;
import com.alvafen.util.digest.Md5Util;

import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class RemoteApi
{
	/**
	 * Raw reply of one call: either a body still to be parsed or, when failed is set, a local
	 * error code and message. Code "-3" means a missing body or a non-200 status, and "-2" means
	 * an exception during the request.
	 */
	public static class ApiResponse
	{
		public String name;
		public String body;
		public boolean failed = false;
		public String code;
		public String message;

		/**
		 * A null body marks the response failed with code "-3". A non-null body leaves code null.
		 */
		public ApiResponse(String api, String body)
		{
			this.name = api;
			this.body = body;
			if (this.body == null)
			{
				this.failed = true;
				this.code = "-3";
				message = "网络错误";
			}
		}

		/**
		 * The boolean only selects this overload; its value is never read, and the response is
		 * always marked failed.
		 */
		public ApiResponse(String code, String msg, boolean styleNoUse)
		{
			this.failed = true;
			this.message = msg;
			this.code = code;
		}

		/**
		 * Failed responses pass on their own code and message. Otherwise the body is parsed,
		 * RtnCode and RtnMsg become the result's code and message, and the whole tree becomes its
		 * data. Any parse exception yields code "-1", so a garbled 200 reply is still reported as
		 * not successful.
		 */
		public ApiResult toResult()
		{
			ApiResult result;
			if (failed)
			{
				result = new ApiResult();
				result.setCode(code);
				result.setMessage(message);
			}
			else
			{
				try
				{
					DataNode dn = JsonUtil.parseRow(body);
					result = new ApiResult(dn.getRawValue("RtnCode"), dn.getRawValue("RtnMsg"));
					result.setData(dn);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					result = new ApiResult();
					result.setCode("-1");
					result.setMessage("数据出问题了！");
				}
			}
			return result;
		}

		@Override
		public String toString()
		{
			// Code is null only for a response built from a non-null body, so this prints the body
			// in that case and the error text otherwise.
			return code == null ? body : String.format("ERROR CODE: %s\n%s", code, message);
		}
	}

	public static String getWebUrl()
	{
		return App.loginInfo.getRawValue("CustomerCenterWebUrl");
	}

	public static String getApiUrl()
	{
		return App.getCityWebApiUrl();
	}

	/**
	 * Read from App.loginInfo, so login info must be loaded before any customer-centre call is
	 * made.
	 */
	public static String getCustomerApiUrl()
	{
		return App.loginInfo.getRawValue("CustomerCenterApiUrl");
	}

	/**
	 * Used only to build auth objects: the device id, the client version and the location.
	 */
	private Context context;

	public RemoteApi(Context context)
	{
		this.context = context;
	}

	// =========== common ===========

	private void addDeviceAuth(DataNode node)
	{
		// Each call builds a fresh auth object, so every request gets a new random value,
		// timestamp and signature.
		node.putChild("vAuthObj", buildDeviceParams(context));
	}

	private void addSignedAuth(DataNode node)
	{
		node.putChild("vAuthObj", buildSignedParams(context));
	}

	/**
	 * Blocking POST of jsonString to url + "/" + api; for example, base URL B and api
	 * "PhoneCall/Dial" post to B/PhoneCall/Dial. Exceptions are not propagated: a non-200 status
	 * gives code "-3" with the status in the message, and any exception gives "-2" with its text.
	 */
	private ApiResponse postRequest(HttpTask task, String url, String api, String jsonString)
	{
		StringBuilder sb = null;
		HttpClient httpClient = null;
		HttpResponse httpResponse = null;
		url = url + "/" + api;
		try
		{
			int status = 0;
			httpClient = task.createHttpClient();
			// The connection timeout is 5000 ms; no socket read timeout is set here.
			httpClient.getParams().setParameter("http.connection.timeout", 5000);

			HttpPost httpPost = new HttpPost(url);

			httpPost.setHeader("Host", NetworkUtil.extractHost(url));
			// Together with the shutdown in finally, Connection close limits each client to a
			// single request.
			httpPost.setHeader("Connection", "close");

			httpPost.setHeader("Content-Type", "application/json; charset=UTF-8");
			httpPost.setEntity(new StringEntity(jsonString, "UTF-8"));

			httpResponse = httpClient.execute(httpPost);
			status = httpResponse.getStatusLine().getStatusCode();
			if (status == HttpStatus.SC_OK)
			{
				String response = EntityUtils.toString(httpResponse.getEntity());
				return new ApiResponse(api, response);
			}
			else
			{
				sb = new StringBuilder();
				sb.append("网络错误，错误码为：【");
				sb.append(status);
				sb.append("】！");
				ApiResponse resp = new ApiResponse("-3", sb.toString(), false);
				// The error body is only printed; the caller sees just the status code.
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null)
				{
					String response = EntityUtils.toString(entity);
					System.out.println("【" + status + "】：" + response);
				}
				return resp;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return new ApiResponse("-2", e.toString(), false);
		}
		finally
		{
			try
			{
				// Releases the client's connections after every call. If createHttpClient failed,
				// httpClient is null and the resulting exception is swallowed here.
				httpClient.getConnectionManager().shutdown();
			}
			catch (Exception ignor)
			{
			}
		}
	}

	// =========== business ===========

	public ApiResult callEndpoint(HttpTask task, String endPoint)
	{
		// Sends only the device auth object, for endpoints that take no parameters.
		DataNode p = new DataNode();
		addDeviceAuth(p);
		return postRequest(task, getCustomerApiUrl(), endPoint, p.toJsonString()).toResult();
	}

	public ApiResult getCallState(HttpTask task, String sessionID)
	{
		DataNode p = new DataNode();
		addDeviceAuth(p);
		p.putValue("vSessionID", sessionID);
		return postRequest(task, getCustomerApiUrl(), "PhoneCall/GetCallState", p.toJsonString()).toResult();
	}

	public ApiResult dialOut(HttpTask task, String sessionID)
	{
		DataNode p = new DataNode();
		addDeviceAuth(p);
		p.putValue("vSessionID", sessionID);
		return postRequest(task, getCustomerApiUrl(), "PhoneCall/Dialout", p.toJsonString()).toResult();
	}

	public ApiResult deleteSeatTel(HttpTask task, String RowID)
	{
		DataNode p = new DataNode();
		addDeviceAuth(p);
		p.putValue("vRowID", RowID);
		return postRequest(task, getCustomerApiUrl(), "EmployeeSeatTel/DeleteSeatTel", p.toJsonString()).toResult();
	}

	public ApiResult getMySeatList(HttpTask task, DataNode pc, DataNode searchFields)
	{
		DataNode p = new DataNode();
		addDeviceAuth(p);
		// vFlagMenu is fixed at "0" here, whereas readWorkflowList and readCallTaskList take it
		// from the caller.
		p.putValue("vFlagMenu", "0");
		p.putChild("vPageAttribute", pc);
		p.putChild("vSearchFields", searchFields);
		return postRequest(task, getCustomerApiUrl(), "EmployeeSeatTel/GetMySeatList", p.toJsonString()).toResult();
	}

	public ApiResult setDefaultSeatTel(HttpTask task, String rowID)
	{
		DataNode p = new DataNode();
		addDeviceAuth(p);
		p.putValue("vRowID", rowID);
		return postRequest(task, getCustomerApiUrl(), "EmployeeSeatTel/SetDefault", p.toJsonString()).toResult();
	}

	public ApiResult getPickupLayout(HttpTask task)
	{
		DataNode p = new DataNode();
		addDeviceAuth(p);
		return postRequest(task, getCustomerApiUrl(), "CallTask/GetLayoutOfPickup", p.toJsonString()).toResult();
	}

	public ApiResult readTelSupplierList(HttpTask task, DataNode pc, DataNode searchFields)
	{
		DataNode p = new DataNode();
		addDeviceAuth(p);
		p.putValue("vFlagMenu", "0");
		p.putChild("vPageAttribute", pc);
		p.putChild("vSearchFields", searchFields);
		return postRequest(task, getCustomerApiUrl(), "EmployeeSeatTel/ReadTelSupplierList", p.toJsonString()).toResult();
	}

	public ApiResult setDefaultSupplier(HttpTask task, String rowID)
	{
		DataNode p = new DataNode();
		addDeviceAuth(p);
		p.putValue("vRowID", rowID);
		return postRequest(task, getCustomerApiUrl(), "EmployeeSeatTel/SetDefaultSupplier", p.toJsonString()).toResult();
	}

	public ApiResult validateContact(HttpTask task, DataNode jsonData)
	{
		DataNode p = new DataNode();
		addDeviceAuth(p);
		// jsonData is serialized and stored as a string value, so it arrives as JSON text nested
		// inside the outer JSON body.
		p.putValue("vJsonData", jsonData.toJsonString());
		return postRequest(task, getCustomerApiUrl(), "Utility/ValidateContact", p.toJsonString()).toResult();
	}

	public ApiResult pickupCallTask(HttpTask task, DataNode jsonData)
	{
		DataNode p = new DataNode();
		addDeviceAuth(p);
		p.putValue("vJsonData", jsonData.toJsonString());
		return postRequest(task, getCustomerApiUrl(), "CallTask/CallTaskPickup", p.toJsonString()).toResult();
	}

	public ApiResult getParamList(HttpTask task, String paramName, String parentValue, String key, String extraData)
	{
		DataNode p = new DataNode();
		addDeviceAuth(p);
		p.putValue("vParamName", paramName);
		p.putValue("vParentValue", parentValue);
		p.putValue("vKey", key);
		p.putValue("vExtraData", extraData);
		return postRequest(task, getCustomerApiUrl(), "SystemReference/GetParamList", p.toJsonString()).toResult();
	}

	public ApiResult readWorkflowList(HttpTask task, String flagMenu, DataNode pc, DataNode searchFields)
	{
		DataNode p = new DataNode();
		addDeviceAuth(p);
		p.putValue("vFlagMenu", flagMenu);
		p.putChild("vPageAttribute", pc);
		p.putChild("vSearchFields", searchFields);
		return postRequest(task, getCustomerApiUrl(), "Workflow/ReadList", p.toJsonString()).toResult();
	}

	public ApiResult applySeatTel(HttpTask task, String tel)
	{
		DataNode p = new DataNode();
		addDeviceAuth(p);
		p.putValue("vTel", tel);
		return postRequest(task, getCustomerApiUrl(), "EmployeeSeatTel/ApplyNew", p.toJsonString()).toResult();
	}

	/**
	 * Auth object for customer-centre calls. Sign is the MD5 hex of a fixed prefix, a random UUID,
	 * the device id, the current time, the employee id and a fixed suffix, in that order. Random,
	 * MachineCode, Time and EmpID carry the same values that went into the hash.
	 */
	public static DataNode buildDeviceParams(Context context)
	{
		DataNode node = new DataNode();
		// getEmpId turns a null employee id into "", so the signature source never contains the
		// text null here.
		String empId = getEmpId();
		String deviceId = getDeviceId2(context);
		String nowTime = DateUtil.formatNow();
		String randomString = UUID.randomUUID().toString();
		final String equalJob = "SIGN_PREFIX_PLACEHOLDER";
		final String equalString = "SIGN_SUFFIX_PLACEHOLDER";
		String sign = com.alvafen.util.digest.Md5Util
				.md5Hex(equalJob + randomString + deviceId + nowTime + empId + equalString);

		node.putValue("CompanyPath", App.companyPath);
		node.putValue("EstateID", App.estateID);
		node.putValue("EmpID", empId);
		node.putValue("MachineCode", deviceId);
		node.putValue("Random", randomString);
		node.putValue("Time", nowTime);
		node.putValue("Sign", sign);
		// Location is sent empty in this auth object, while buildSignedParams fills it from
		// LocationUtils.
		node.putValue("Latitude", "");
		node.putValue("Longitude", "");
		node.putValue("ClientVersion", ActivityStarter.getClientVersion(context));
		node.putValue("PlatForm", "Android");
		// DeviceModel carries the SDK level and DeviceName carries Build.MODEL.
		node.putValue("DeviceModel", getSdkVersion());
		node.putValue("OSVersion", getOsVersion());
		node.putValue("DeviceName", getDeviceModel());

		return node;
	}

	/**
	 * Auth object for city API calls. It uses the same signature base as buildDeviceParams, and
	 * when a mobile auth key is present, the unwrapped key plus a fixed key suffix are appended
	 * before hashing. It also carries location, the WeiXin nickname, and PlatForm "2" instead of
	 * "Android".
	 */
	public static DataNode buildSignedParams(Context context)
	{
		DataNode node = new DataNode();
		String mobileAuthKey = App.getMobileAuthKey();
		String strKey = mobileAuthKey;
		String empId = App.empID;
		String deviceId = getDeviceId2(context);
		String nowTime = DateUtil.formatNow();
		String randomString = UUID.randomUUID().toString();
		final String equalJob = "SIGN_PREFIX_PLACEHOLDER";
		final String equalString = "SIGN_SUFFIX_PLACEHOLDER";
		String signSource = equalJob + randomString + deviceId + nowTime + empId + equalString;
		if (!DataUtils.isEmpty(strKey))
		{
			String strKey2 = "KEY_SUFFIX_PLACEHOLDER";
			try
			{
				// 前两个字符给出首尾填充的长度，去掉填充后 Base64 解码，再按同样方式去一次填充
				int numberofplusSearch = NumberUtils.parseIntOrZero(Character.toString(strKey.charAt(0)));
				int numberofplusSearch2 = NumberUtils.parseIntOrZero(Character.toString(strKey.charAt(1)));
				// Made-up example: for "12XQUJDYZ", the digits 1 and 2 cut one character after
				// them and two at the end, leaving "QUJD", which is then Base64-decoded and
				// unwrapped the same way. A non-digit counts as 0 through parseIntOrZero.
				String encodedKey = strKey.substring(numberofplusSearch + 2, strKey.length() - numberofplusSearch2);// 取出的字符串
				String decodedKey = new String(Base64.decode(encodedKey.getBytes(), Base64.DEFAULT));// Base64解码
				numberofplusSearch = NumberUtils.parseIntOrZero(Character.toString(decodedKey.charAt(0)));
				numberofplusSearch2 = NumberUtils.parseIntOrZero(Character.toString(decodedKey.charAt(1)));
				strKey = decodedKey.substring(numberofplusSearch + 2, decodedKey.length() - numberofplusSearch2);// 取出的字符串
			}
			catch (Exception e)
			{
			}
			// If unwrapping threw, strKey still holds the raw mobile auth key at this point,
			// because it is reassigned only after every step succeeds.
			signSource += strKey + strKey2;
		}
		String sign = Md5Util.md5Hex(signSource);

		node.putValue("EmpID", empId);
		node.putValue("MachineCode", deviceId);
		node.putValue("Random", randomString);
		node.putValue("Time", nowTime);
		node.putValue("Sign", sign);
		node.putValue("Latitude", LocationUtils.getLatitude(context));
		node.putValue("Longitude", LocationUtils.getLongitude(context));
		node.putValue("ClientVersion", ActivityStarter.getClientVersion(context));
		node.putValue("DeviceModel", getSdkVersion());

		node.putValue("EstateID", App.estateID);
		node.putValue("CompanyPath", App.companyPath);
		node.putValue("PlatForm", "2");
		// App.loginInfo is dereferenced here, so login info must exist before any signed call.
		node.putValue("WeiXinNickname", App.loginInfo.getRawValue("WeiXinNickname"));
		return node;
	}

	/**
	 * Stable device id. The value cached under DeviceID in preferences wins; otherwise it tries
	 * the telephony device id, then ANDROID_ID, then a random UUID. Whichever is chosen is stored,
	 * so later calls return it.
	 */
	public static String getDeviceId2(Context context)
	{
		String uuid = Prefs.System.getString3(context, "DeviceID");
		if (DataUtils.isEmpty(uuid))
		{
			// This lookup needs the phone-state permission, and a SecurityException from it is not
			// caught here.
			uuid = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			if (uuid == null)
			{
				uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				// ANDROID_ID is rejected when it is empty or equal to the one listed value, and
				// the code then falls back to a random UUID.
				if (DataUtils.isEmpty(uuid) || "9774d56d682e549c".equals(uuid))
				{
					uuid = UUID.randomUUID().toString();
				}
			}
			// An empty telephony id is stored as well, but the isEmpty check above makes the next
			// call look it up again.
			Prefs.System.putString3(context, "DeviceID", uuid);
		}
		return uuid;
	}

	public static final String getDeviceModel()
	{
		return android.os.Build.MODEL;
	}

	public static String getOsVersion()
	{
		return android.os.Build.VERSION.RELEASE;
	}

	public static String getSdkVersion()
	{
		// Build.VERSION.SDK is the API level as a string.
		return android.os.Build.VERSION.SDK;
	}

	private static String getEmpId()
	{
		return App.empID == null ? "" : App.empID;
	}

	public ApiResult cacheHuaweiIms(HttpTask task)
	{
		DataNode p = new DataNode();
		addDeviceAuth(p);
		return postRequest(task, getCustomerApiUrl(), "PhoneCall/CacheToRedisOfHuaweiIms", p.toJsonString()).toResult();
	}

	public ApiResult buyHuaweiFeePoints(HttpTask task, String rowId)
	{
		DataNode p = new DataNode();
		addDeviceAuth(p);
		p.putValue("vRowID", rowId);
		return postRequest(task, getCustomerApiUrl(), "PhoneCall/HuaweiBuyFeePoints", p.toJsonString()).toResult();
	}

	public ApiResult buyAllHuaweiFeePoints(HttpTask task)
	{
		DataNode p = new DataNode();
		addDeviceAuth(p);
		return postRequest(task, getCustomerApiUrl(), "PhoneCall/HuaweiBuyFeePointsForAll", p.toJsonString()).toResult();
	}

	public ApiResult regHuaweiTel(HttpTask task)
	{
		DataNode p = new DataNode();
		addDeviceAuth(p);
		return postRequest(task, getCustomerApiUrl(), "PhoneCall/HuaweiRegTel", p.toJsonString()).toResult();
	}

	public ApiResult readHuaweiChargeNumbers(HttpTask task, DataNode pc, DataNode searchFields)
	{
		DataNode p = new DataNode();
		addDeviceAuth(p);
		// Same paged-list shape as getMySeatList: a fixed vFlagMenu "0", a paging node and a
		// search-field node.
		p.putValue("vFlagMenu", "0");
		p.putChild("vPageAttribute", pc);
		p.putChild("vSearchFields", searchFields);
		return postRequest(task, getCustomerApiUrl(), "PhoneCall/ReadHuaweiChargeNumberList", p.toJsonString()).toResult();
	}

	public ApiResult dial(HttpTask task, String refTable, String refId, String telRowId, String tel)
	{
		DataNode p = new DataNode();
		addDeviceAuth(p);
		p.putValue("vRefTable", refTable);
		p.putValue("vRefID", refId);
		p.putValue("vTelRowID", telRowId);
		p.putValue("vTel", tel);
		return postRequest(task, getCustomerApiUrl(), "PhoneCall/Dial", p.toJsonString()).toResult();
	}

	public ApiResult auditWorkflow(HttpTask task, String workflowID, String actionType, String flagAudit,
			String auditDesc, String refTable2, String refId2)
	{
		DataNode p = new DataNode();
		addDeviceAuth(p);
		p.putValue("vWorkflowID", workflowID);
		p.putValue("vActionType", actionType);
		p.putValue("vFlagAudit", flagAudit);
		p.putValue("vAuditDesc", auditDesc);
		p.putValue("vRefTable", refTable2);
		p.putValue("vRefID", refId2);
		return postRequest(task, getCustomerApiUrl(), "Workflow/Audit", p.toJsonString()).toResult();
	}

	public ApiResult getProcessLayout(HttpTask task, String taskId, String refTable, String refId)
	{
		DataNode p = new DataNode();
		addDeviceAuth(p);
		p.putValue("vTaskID", taskId);
		p.putValue("vRefTable", refTable);
		p.putValue("vRefID", refId);
		return postRequest(task, getCustomerApiUrl(), "CallTask/GetLayoutOfProcess", p.toJsonString()).toResult();
	}

	public ApiResult getHomePageWorkCount(HttpTask task, String flagWorkType, String flagTimeDimension)
	{
		DataNode p = new DataNode();
		addDeviceAuth(p);
		// Parameter names differ from the wire names: flagWorkType goes as vWorkType and
		// flagTimeDimension as vReportDimension.
		p.putValue("vWorkType", flagWorkType);
		p.putValue("vReportDimension", flagTimeDimension);
		return postRequest(task, getCustomerApiUrl(), "ReportOfMy/HomePageWorkCount", p.toJsonString()).toResult();
	}

	public ApiResult saveCallTaskProcess(HttpTask task, String actionType, DataNode jsonData)
	{
		DataNode p = new DataNode();
		addDeviceAuth(p);
		p.putValue("vActionType", actionType);
		p.putValue("vJsonData", jsonData.toJsonString());
		return postRequest(task, getCustomerApiUrl(), "CallTask/SaveProcess", p.toJsonString()).toResult();
	}

	public ApiResult readCallTaskList(HttpTask task, String flagMenu, DataNode pc, DataNode searchFields)
	{
		DataNode p = new DataNode();
		addDeviceAuth(p);
		p.putValue("vFlagMenu", flagMenu);
		p.putChild("vPageAttribute", pc);
		p.putChild("vSearchFields", searchFields);
		return postRequest(task, getCustomerApiUrl(), "CallTask/ReadList", p.toJsonString()).toResult();
	}

	/**
	 * Signed-auth calls post to getApiUrl rather than to the customer-centre URL.
	 */
	public ApiResult getAddressBook(HttpTask task, DataNode pc, DataNode estate)
	{
		DataNode p = new DataNode();
		addSignedAuth(p);
		p.putChild("vPageAttribute", pc);
		p.putChild("vEstate", estate);
		return postRequest(task, getApiUrl(), "Msg/GetAddressBook", p.toJsonString()).toResult();
	}

	public ApiResult createMsgGroup(HttpTask task, DataNode groupInfo)
	{
		DataNode p = new DataNode();
		addSignedAuth(p);
		p.putChild("vGroupInfo", groupInfo);
		return postRequest(task, getApiUrl(), "Msg/CreateMsgGroup", p.toJsonString()).toResult();
	}

	public ApiResult getCustomerInfo(HttpTask task, DataNode customerInfo)
	{
		DataNode p = new DataNode();
		// vCustomerInfo is added before the auth object; the two use different keys, so the order
		// does not change which values are sent.
		p.putChild("vCustomerInfo", customerInfo);
		addSignedAuth(p);
		return postRequest(task, getApiUrl(), "Customer/GetCustomerInfo", p.toJsonString()).toResult();
	}

	public ApiResult getCustomerOtherInfo(HttpTask task, DataNode customerInfo, DataNode pageAttribute)
	{
		DataNode p = new DataNode();
		p.putChild("vCustomerInfo", customerInfo);
		p.putChild("vPageAttribute", pageAttribute);
		addSignedAuth(p);
		return postRequest(task, getApiUrl(), "Customer/GetCustomerOtherInfo", p.toJsonString()).toResult();
	}

}
