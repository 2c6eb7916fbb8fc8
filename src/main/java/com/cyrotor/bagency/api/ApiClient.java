/*
 * Builds authenticated JSON POST requests to the city web API and turns each reply into a Result.
 * Each public endpoint method creates a DataNode of arguments and attaches the shared signed block
 * from buildCommonParams under "vAuthObj" through addAuthParams. It then serializes the node and
 * sends it with postRequest to getAppKey() plus a fixed path. The reply comes back as an
 * ApiResponse whose toResult maps network, HTTP, exception and parse failures to codes "-3", "-2"
 * and "-1". Session values such as the employee ID, auth key, estate and login info are read from
 * App on every call.
 */
package com.cyrotor.bagency.api;

import android.content.Context;

import com.cyrotor.cces.App;
import com.cyrotor.cces.util.DataUtils;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.ActivityStarter;
import com.alvafen.util.DateUtil;
import com.alvafen.util.NetworkUtil;
import com.cyrotor.cces.util.NumberUtils;
import com.alvafen.util.BitmapUtils;
import com.alvafen.util.digest.Md5Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class ApiClient {

	/**
	 * Raw outcome of one POST: either the response body with its path, or a failure with a code
	 * and message. toResult turns it into a Result.
	 */
	public static class ApiResponse{
		public boolean failed=false;
		public String path;
		public String body;
		public String errorCode;
		public String errorMessage;
		/**
		 * The success constructor. A null body, for example when the entity could not be read into
		 * text, marks the response failed with code "-3" and the fixed network error message.
		 */
		public ApiResponse(String path,String body){
			this.path=path;
			this.body=body;
			if(this.body==null){
				failed=true;
				this.errorCode="-3";
				this.errorMessage="网络错误";
			}
		}
		/**
		 * The failure constructor; it marks the response failed whatever the boolean argument is,
		 * and leaves path and body null.
		 */
		public ApiResponse(String errorCode,String errorMessage,boolean failed){
			this.failed=true;
			this.errorMessage=errorMessage;
			this.errorCode=errorCode;
		}
		/**
		 * Failed responses become a Result carrying only the code and message. Otherwise the body
		 * is parsed as a JSON record, and the server's RtnCode and RtnMsg become the Result's code
		 * and message, with the whole record attached as data.
		 */
		public Result toResult(){
			Result result;
			if(failed){
				result=new Result();
				result.setCode(errorCode);
				result.setMessage(errorMessage);
				return result;
			}
			DataNode record;
			try {
				record = JsonParser.parseRecord(body);
				result=new Result(record.getRawValue("RtnCode"),record.getRawValue("RtnMsg"));
				result.setData(record);
			} catch (Exception e) {
				e.printStackTrace();
				result=new Result();
				result.setCode("-1");
				result.setMessage("数据出问题了！");
			}
			return result;
		}
		@Override
		public String toString() {
			// Successful responses leave errorCode null, so they print their body; failures print
			// the code and message.
			return errorCode==null?body:String.format("ERROR CODE: %s\n%s",errorCode,errorMessage);
		}
	}
	
	/**
	 * Used only by addAuthParams, which passes it to buildCommonParams for the device, location
	 * and client-version lookups.
	 */
	private Context context;
	public ApiClient(Context context){
		this.context=context;
	}
	/**
	 * Builds the per-request authentication and client-info block. It draws a fresh UUID and the
	 * current time, concatenates fixed text with Random, MachineCode, Time and empID, and appends
	 * the decoded key when one exists. The MD5 hex of that string goes into "Sign". Because Random
	 * and Time change on every call, two calls never produce the same Sign.
	 */
	public static  DataNode buildCommonParams(Context context){
		DataNode paramRecord=new DataNode();
		String vAuthObj=App.getMobileAuthKey();
		String empID=App.empID;
		String MachineCode=getMachineCode(context);
		String Time=DateUtil.formatNow();
		String Random=UUID.randomUUID().toString();
	
		// The concatenation order is part of the signature input; reordering these pieces changes
		// every Sign value.
		String SignNoPass="SIGN_PREFIX_PLACEHOLDER"+Random+MachineCode+Time+empID+"SIGN_SUFFIX_PLACEHOLDER";
		String SignPass="";
		String md5Pwd=vAuthObj;
		// With an empty auth key the signature covers only the unkeyed string, with no key or
		// trailing text.
		if(!DataUtils.isEmpty(vAuthObj)){
			try {
				// the key is wrapped twice: strip the padding, base64-decode, strip the padding again
				int indexOfa=NumberUtils.parseIntOrZero(Character.toString(vAuthObj.charAt(0)));
				int indexOfb=NumberUtils.parseIntOrZero(Character.toString(vAuthObj.charAt(1)));
				// Each wrapping layer begins with two digit characters: the first gives how many
				// characters to drop after those two digits, and the second how many to drop from
				// the end. For example, with "2" and "1" the kept text runs from index 4 to
				// length-1.
				String decodeStr=vAuthObj.substring(indexOfa+2,vAuthObj.length()-indexOfb);
				// The outer layer's inner text is Base64, and its decoded bytes are read again
				// with the same two-digit layout to reach the key.
				decodeStr=new String(android.util.Base64.decode(decodeStr.getBytes(), android.util.Base64.DEFAULT));
				indexOfa=NumberUtils.parseIntOrZero(Character.toString(decodeStr.charAt(0)));
				indexOfb=NumberUtils.parseIntOrZero(Character.toString(decodeStr.charAt(1)));
				String md5key=decodeStr.substring(indexOfa+2,decodeStr.length()-indexOfb);
				md5Pwd=md5key;
			} catch (Exception e) {
				// on failure the raw key is used
			}
			// The keyed signature input is the unkeyed string, then the decoded key (or the raw
			// key if decoding threw), then one more fixed piece of text.
			SignPass=SignNoPass+md5Pwd+"SIGN_KEY_SUFFIX_PLACEHOLDER";
		}else{
			SignPass=SignNoPass;
		}
		
		
		paramRecord.putValue("EmpID", empID);
		paramRecord.putValue("MachineCode", MachineCode);
		paramRecord.putValue("Random", Random);
		paramRecord.putValue("Time",Time);
		// Only the MD5 hex digest is sent; the key itself never goes into the request.
		paramRecord.putValue("Sign", Md5Util.md5Hex(SignPass));
		// Location, client version and SDK level are fetched on each call, so they reflect the
		// device state when the request is built.
		paramRecord.putValue("Latitude", LocationUtils.getLatitude(context));
		paramRecord.putValue("Longitude", LocationUtils.getLongitude(context));
		paramRecord.putValue("ClientVersion", ActivityStarter.getClientVersion(context));
		paramRecord.putValue("DeviceModel", getSdkVersion());
		paramRecord.putValue("EstateID", App.estateID);
		paramRecord.putValue("CompanyPath", App.companyPath);
		// A constant platform identifier sent with every request.
		paramRecord.putValue("PlatForm", "2");
		// App.loginInfo must be set before any request is built, because its WeiXinNickname is
		// read here.
		paramRecord.putValue("WeiXinNickname", App.loginInfo.getRawValue("WeiXinNickname"));
		return paramRecord;
	}
	
	/**
	 * Target size for image compression before upload. Values that are not positive fall back to a
	 * width of 1000 and a height of 80.
	 */
	public static final class ImageSpec{
		private int width;
		private int height;
		/**
		 * Height is first stored as given, then replaced by the checked value, so only the checked
		 * value remains.
		 */
		public ImageSpec(int width,int height){
			this.height=height;
			if(width>0){
				this.width=width;
			}else{
				this.width=1000;
			}
			if(height>0){
				this.height=height;
			}else{
				this.height=80;
			}
		}
		/**
		 * Width is parsed as an int and height as a double scaled by 100; for example "0.8"
		 * becomes 80. An unparseable height becomes 0 through parseDoubleOrZero, and so falls back
		 * to 80.
		 */
		public ImageSpec(String width,String height){
			this(NumberUtils.parseIntOrZero(width),(int)(NumberUtils.parseDoubleOrZero(height)*100.0));
		}
		public int getWidth() {
			return width;
		}
		public int getHeight() {
			return height;
		}
	}
	/**
	 * One upload entry: the image file at imagePath is compressed to the spec's width and height
	 * and embedded as Base64 text next to its ID and type.
	 */
	private DataNode buildImageParams(String imagePath,String imageID,String imageType,ImageSpec spec){
		DataNode record=new DataNode();
		record.putValue("ImageType", imageType);
		record.putValue("ImageID", imageID);
		record.putValue("ImageDataBase64",BitmapUtils.compressToBase64(new File(imagePath),spec.getWidth(), spec.getHeight()));
		return record;
	}
	/**
	 * Returns the base web API URL, not a key; postRequest joins it to each endpoint path with
	 * "/".
	 */
	public static String getAppKey(){
		return App.getCityWebApiUrl();
	}
	/**
	 * Every endpoint nests the signed block under "vAuthObj". A fresh block with a new Random,
	 * Time and Sign is built for each call.
	 */
	private void addAuthParams(DataNode params){
		DataNode paramRecord=buildCommonParams(context);
		params.putChild("vAuthObj",paramRecord);
	}
	public static String getSdkVersion(){
		return android.os.Build.VERSION.SDK;
	}
	public static String getMachineCode(Context context){
		return App.getDeviceId3(context);
	}
	/**
	 * Plain requests use the short 5-second connect timeout.
	 */
	private ApiResponse postRequest(ApiAsyncTask task,String appKey,String path,String json){
		return postRequest(task, appKey, path, json, false);
	}
	/**
	 * Sends json as a UTF-8 POST body on the task's HTTP client and never throws. A 200 reply
	 * returns its body; any other status returns code "-3" with the status in the message; any
	 * exception returns "-2" with the exception text.
	 */
	private ApiResponse postRequest(ApiAsyncTask task,String appKey,String path,String json,boolean isUpdate){
		String url=appKey+"/"+path;
		 HttpClient mHttpClient=null;
		try{
			 mHttpClient = task.createHttpClient();
			// The long timeouts allow 30 seconds to connect and 120 seconds to wait for data.
			// Otherwise only the connect timeout is set, so the read timeout stays at whatever the
			// task's client already has.
			if(isUpdate){
				mHttpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30 * 1000);
				mHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 120 * 1000);
			}else{
				mHttpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5 * 1000);
			}
			HttpPost httpPost = new HttpPost(url);
			// Host is set explicitly from the URL, and Connection: close asks the server not to
			// keep the socket open after this one exchange.
			httpPost.setHeader("Host",NetworkUtil.extractHost(url));
			httpPost.setHeader("Connection", "close");
			httpPost.setHeader("Content-Type", "application/json; charset=UTF-8");

	         StringEntity entity = new StringEntity(json, HTTP.UTF_8); 
	            httpPost.setEntity(entity); 
	            
	            HttpResponse response = mHttpClient.execute(httpPost); 
	            int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					return new ApiResponse(path,EntityUtils.toString(response.getEntity()));
	            }else{
	            	// The error body of a non-200 reply is read and printed only for diagnostics;
	            	// the caller receives only the status code in the message.
	            	ApiResponse response2=new ApiResponse("-3", "网络错误，错误码为：【"+statusCode+"】！", false);
	            	HttpEntity entity2 = response.getEntity();
	    			if (null != entity2) {
	    				String result = EntityUtils.toString(entity2);
	    				System.out.println("【"+statusCode+"】："+result);
	    			}
	    			return response2;
	            }
		}catch(Exception e){
			e.printStackTrace();
			return new ApiResponse("-2", e.toString(), false);
		}
	}
	public Result getSearchHomePage(ApiAsyncTask task){
		DataNode params=new DataNode();
		addAuthParams(params);
		return postRequest(task, getAppKey(), "Home/GetSearchEstateHomePage_New", params.toJsonString()).toResult();
	}
	public Result saveCustomerReferral(ApiAsyncTask task,DataNode customerReferral){
		DataNode params=new DataNode();
		addAuthParams(params);
		// vJsonData is sent as a JSON string nested inside the outer JSON, not as a child object;
		// the same applies in every method that stores vJsonData with putValue.
		params.putValue("vJsonData", customerReferral.toJsonString());
		return postRequest(task, getAppKey(), "RefEstateList/SaveCustomerReferral", params.toJsonString()).toResult();
	}
	/**
	 * Sends a fixed menu descriptor for the estate-list search tab, plus the page index as a
	 * string, the flag menu and the caller's search fields.
	 */
	public Result getMyFocus(ApiAsyncTask task,DataNode vSearchFields,int pageIndex,String flagMenu){
		DataNode params=new DataNode();
		DataNode vMenuDto=new DataNode();
		vMenuDto.putValue("SearchFlag", "");
		vMenuDto.putValue("ShowTop", "EstateList");
		vMenuDto.putValue("Tab_Name", "Mobile_EstateListSearch");
		params.putChild("vMenuDto",vMenuDto);
		DataNode vPageAttribute=new DataNode();
		vPageAttribute.putValue("PageIndex",pageIndex+"");
		params.putChild("vPageAttribute",vPageAttribute);
		params.putValue("vFlagMenu", flagMenu);
		params.putChild("vSearchFields", vSearchFields);
		addAuthParams(params);
		return postRequest(task, getAppKey(), "MyView/Get_MyFocus", params.toJsonString()).toResult();
	}
	public Result getMsgGroup(ApiAsyncTask task,DataNode vPageAttribute,DataNode vMessageInfo){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putChild("vPageAttribute",vPageAttribute);
		params.putChild("vMessageInfo",vMessageInfo);
		return postRequest(task, getAppKey(), "Msg/GetMsgGroup", params.toJsonString()).toResult();
	}
	/**
	 * 获取推荐报备信息
	 */
	public Result getReferralInfo(ApiAsyncTask task,DataNode vPageAttribute,DataNode vSearchFields,DataNode vReferralInfo){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putChild("vReferralInfo",vReferralInfo);
		params.putChild("vPageAttribute",vPageAttribute);
		params.putChild("vSearchFields",vSearchFields);
		return postRequest(task, getAppKey(), "RefEstateList/GetReferralInfo", params.toJsonString()).toResult();
		
	}
	public Result getEstateListByKey(ApiAsyncTask task,DataNode vPageAttribute,String vSearchKey){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putValue("vSearchKey",vSearchKey);
		params.putChild("vPageAttribute",vPageAttribute);
		return postRequest(task, getAppKey(), "RefEstateList/GetEstateListByKey", params.toJsonString()).toResult();		
	}
	/**
	 * Uploads a report together with its images. Each entry in vFiles must hold ImagePath, ImageID
	 * and ImageType, and each image file is compressed and Base64-encoded here on the calling
	 * thread before the request is sent. An empty list sends an empty vFiles array.
	 */
	public Result saveEstateReport(ApiAsyncTask task,DataNode vJsonData,List<DataNode> vFiles,ImageSpec spec){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putValue("vJsonData",vJsonData.toJsonString());
		List<DataNode> files=new ArrayList<DataNode>();
		int filesize=vFiles.size();
		for (int i = 0; i < filesize; i++) {
			DataNode item=vFiles.get(i);
			DataNode imageRecord=buildImageParams(item.getRawValue("ImagePath"), item.getRawValue("ImageID"), item.getRawValue("ImageType"),spec);
			files.add(imageRecord);
		}
		// The images are sent as an array of child nodes, while vJsonData above is a string.
		params.putChildren("vFiles", files);
		return postRequest(task, getAppKey(), "RefEstateList/SaveEstateReport", params.toJsonString()).toResult();	
	}
	public Result getMobileRefDetail(ApiAsyncTask task,String vActivitiesID){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putValue("vActivitiesID",vActivitiesID);
		return postRequest(task, getAppKey(), "RefEstateList/Get_MobileRefDetailInfo", params.toJsonString()).toResult();	
	}
	public Result getEstateListByMap(ApiAsyncTask task,String vFlagMenu,DataNode vPageAttribute,DataNode vSearchFields,DataNode vMenuDto,DataNode vDefaultSearch){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putValue("vFlagMenu",vFlagMenu);
		params.putChild("vPageAttribute",vPageAttribute);
		params.putChild("vSearchFields",vSearchFields);
		params.putChild("vMenuDto",vMenuDto);
		params.putChild("vDefaultSearch",vDefaultSearch);
		return postRequest(task, getAppKey(), "RefEstateList/GetEstateListByMap", params.toJsonString()).toResult();
	}
	/**
	 * Unlike getEstateListByMap, vMenuDto and vDefaultSearch are sent here as plain strings rather
	 * than child nodes.
	 */
	public Result getEstateList(ApiAsyncTask task,String vFlagMenu,DataNode vPageAttribute,DataNode vSearchFields,String vMenuDto,String vDefaultSearch){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putValue("vFlagMenu",vFlagMenu);
		params.putValue("vDefaultSearch",vDefaultSearch);
		params.putChild("vPageAttribute",vPageAttribute);
		params.putChild("vSearchFields",vSearchFields);
		params.putValue("vMenuDto",vMenuDto);
		return postRequest(task, getAppKey(), "RefEstateList/GetEstateList", params.toJsonString()).toResult();
		
	}
	public Result saveShareNewsToWxLog(ApiAsyncTask task,String vDoCode,String vOutID){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putValue("vDoCode",vDoCode);
		params.putValue("vOutID",vOutID);
		
		return postRequest(task, getAppKey(), "RefEstateList/SaveShareNewsToWxLog", params.toJsonString()).toResult();
	}
	/**
	 * Generic endpoint for any path: the auth block and vDefaultSearch are added to a deep copy of
	 * params, so the caller's node is left unchanged and can be reused. A null params sends only
	 * those two entries.
	 */
	public Result postToPath(ApiAsyncTask task,String path,String vDefaultSearch,DataNode params){
		if(params==null){
			params=new DataNode();
		}else{
			params=DataNode.deepCopy(params);
		}
		addAuthParams(params);
		params.putValue("vDefaultSearch",vDefaultSearch);
		return postRequest(task, getAppKey(), path, params.toJsonString()).toResult();
	}
	/**
	 * Wraps the four lookup arguments in a single vParamObj child rather than sending them at the
	 * top level.
	 */
	public Result getParamList(ApiAsyncTask task,String vParamName,String vParentValue,String vKey,String vExtraData){
		DataNode params=new DataNode();
		addAuthParams(params);
		DataNode vParamObj=new DataNode();
		vParamObj.putValue("vParamName",vParamName);
		vParamObj.putValue("vParentValue",vParentValue);
		vParamObj.putValue("vKey",vKey);
		vParamObj.putValue("vExtraData",vExtraData);
		params.putChild("vParamObj",vParamObj);
		return postRequest(task, getAppKey(), "SystemParam/GetParamList", params.toJsonString()).toResult();
	}
	public Result deleteCustomers(ApiAsyncTask task,List<DataNode> vCustomerList){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putChildren("vCustomerList",vCustomerList);
		return postRequest(task, getAppKey(), "Customer/DeleteCustomer", params.toJsonString()).toResult();
	}
	public Result getHomeMsgList(ApiAsyncTask task){
		DataNode params=new DataNode();
		addAuthParams(params);
		return postRequest(task, getAppKey(), "Home/GetHomeMsgList", params.toJsonString()).toResult();
	}
	public Result customerReferral(ApiAsyncTask task,DataNode vReferral){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putChild("vReferral",vReferral);
		return postRequest(task, getAppKey(), "RefEstateList/CustomerReferral", params.toJsonString()).toResult();
	}
	public Result getHotActivityList(ApiAsyncTask task,DataNode vPageAttribute,DataNode vHotActivity){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putChild("vPageAttribute",vPageAttribute);
		params.putChild("vHotActivity",vHotActivity);
		return postRequest(task, getAppKey(), "RefEstateList/GetHotActivityList", params.toJsonString()).toResult();
	}
	public Result getMyReport(ApiAsyncTask task,DataNode vPageAttribute,String vEmpID){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putValue("vEmpID",vEmpID);
		params.putChild("vPageAttribute",vPageAttribute);
		return postRequest(task, getAppKey(), "MyView/GetMyReport", params.toJsonString()).toResult();
	}
	public Result getRoomTypes(ApiAsyncTask task,String vEstateID){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putValue("vEstateID",vEstateID);
		return postRequest(task, getAppKey(), "RefEstateList/GetRoomTypeByEstateID", params.toJsonString()).toResult();
	}
	public Result dialPhone(ApiAsyncTask task,String vRefTable,String vRefID,String vTelRowID,String vTel){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putValue("vRefTable",vRefTable);
		params.putValue("vRefID",vRefID);
		params.putValue("vTelRowID",vTelRowID);
		params.putValue("vTel",vTel);
		return postRequest(task, getAppKey(), "PhoneCall/Dial", params.toJsonString()).toResult();
	}
	/**
	 * Always requests the form for a new entry by fixing vActionType to "New".
	 */
	public Result getUserFeedForm(ApiAsyncTask task){
		DataNode params=new DataNode();
		params.putValue("vActionType", "New");
		addAuthParams(params);
		return postRequest(task, getAppKey(), "MyView/Get_UserFeedForm", params.toJsonString()).toResult();
	}
	public Result removeMsgSession(ApiAsyncTask task,DataNode vKey){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putChild("vKey",vKey);
		return postRequest(task, getAppKey(), "Msg/RemoveMsgSession", params.toJsonString()).toResult();
	}
	public Result getGoodNewsList(ApiAsyncTask task,DataNode vPageAttribute,DataNode vGoodNews){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putChild("vPageAttribute",vPageAttribute);
		params.putChild("vGoodNews",vGoodNews);
		return postRequest(task, getAppKey(), "RefEstateList/GetEstGoodNewsList", params.toJsonString()).toResult();
	}
	public Result getEstatePhotos(ApiAsyncTask task,String vEstateID){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putValue("vEstateID",vEstateID);
		return postRequest(task, getAppKey(), "RefEstateList/GetPhotoByEstateID", params.toJsonString()).toResult();
	}
	public Result getMyViewToolbar(ApiAsyncTask task){
		DataNode params=new DataNode();
		addAuthParams(params);
		return postRequest(task, getAppKey(), "MyView/MyViewToolbar", params.toJsonString()).toResult();
	}
	public Result updateNewMessageCount(ApiAsyncTask task,DataNode vMessageInfo){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putChild("vMessageInfo",vMessageInfo);
		return postRequest(task, getAppKey(), "Msg/UpdateNewMessageCount", params.toJsonString()).toResult();
	}
	public Result getMyCustomerList(ApiAsyncTask task,DataNode vPageAttribute,DataNode vSearchFields){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putChild("vPageAttribute",vPageAttribute);
		params.putChild("vSearchFields",vSearchFields);
		return postRequest(task, getAppKey(), "Customer/Get_MyCustomerList", params.toJsonString()).toResult();
	}
	public Result bindWeiXin(ApiAsyncTask task,String vWeiXinCode){
		DataNode params=new DataNode();
		params.putValue("vWeiXinCode", vWeiXinCode);
		addAuthParams(params);
		return postRequest(task, getAppKey(), "MyView/SetAccountBindingWeiXin", params.toJsonString()).toResult();
	}
	public Result getRongCloudUserInfo(ApiAsyncTask task,DataNode vGroupInfo){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putChild("vGroupInfo",vGroupInfo);
		return postRequest(task, getAppKey(), "Msg/GetRongCloudGroupOrUserInfo", params.toJsonString()).toResult();
	}
	public Result getAddressBook(ApiAsyncTask task,DataNode vPageAttribute,DataNode vEstate){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putChild("vPageAttribute",vPageAttribute);
		params.putChild("vEstate",vEstate);
		return postRequest(task, getAppKey(), "Msg/GetAddressBook", params.toJsonString()).toResult();
	}
	public Result unbindWeiXin(ApiAsyncTask task,String vWeiXinCode){
		DataNode params=new DataNode();
		params.putValue("vWeiXinCode", vWeiXinCode);
		addAuthParams(params);
		return postRequest(task, getAppKey(), "MyView/SetRelieveAccountBindingWeiXin", params.toJsonString()).toResult();
	}
	public Result saveCustomerInfo(ApiAsyncTask task,DataNode vJsonData){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putValue("vJsonData", vJsonData.toJsonString());
		return postRequest(task, getAppKey(), "Customer/SaveCustomerInfo", params.toJsonString()).toResult();
	}
	public Result getEstateBrowseList(ApiAsyncTask task,DataNode vPageAttribute,DataNode vEstateBrowse){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putChild("vPageAttribute",vPageAttribute);
		params.putChild("vEstateBrowse",vEstateBrowse);
		return postRequest(task, getAppKey(), "RefEstateList/GetEstateBrowseList", params.toJsonString()).toResult();
	}
	public Result getCallState(ApiAsyncTask task,String vSessionID){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putValue("vSessionID",vSessionID);
		return postRequest(task, getAppKey(), "PhoneCall/GetCallState", params.toJsonString()).toResult();
	}
	public Result saveMsg(ApiAsyncTask task,DataNode vMessageInfo){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putChild("vMessageInfo",vMessageInfo);
		return postRequest(task, getAppKey(), "Msg/SaveMsg", params.toJsonString()).toResult();
	}
	public Result getMsgSession(ApiAsyncTask task,DataNode vPageAttribute,DataNode vMsg){
		DataNode params=new DataNode();
		params.putChild("vPageAttribute",vPageAttribute);
		params.putChild("vMsg",vMsg);
		addAuthParams(params);
		return postRequest(task, getAppKey(), "Msg/GetMsgSession", params.toJsonString()).toResult();
	}
	/**
	 * 拨出
	 * @param task
	 * @param vSessionID
	 * @return
	 */
	public Result dialOut(ApiAsyncTask task,String vSessionID){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putValue("vSessionID", vSessionID);
		return postRequest(task, getAppKey(), "PhoneCall/Dialout", params.toJsonString()).toResult();
	}
	public Result getCustomerForm(ApiAsyncTask task,DataNode vCustomerObj){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putChild("vCustomerObj", vCustomerObj);
		return postRequest(task, getAppKey(), "Customer/Get_MyCustomerForm", params.toJsonString()).toResult();
	}
	/**
	 * Sends a fixed vGoodNews filter with IsRecommend "0" next to the caller's paging;
	 * getRefDynamicList builds the same body for a different path.
	 */
	public Result getCentaNewsList(ApiAsyncTask task,DataNode vPageAttribute){
		DataNode params=new DataNode();
		addAuthParams(params);
		DataNode vGoodNews=new DataNode();
		vGoodNews.putValue("IsRecommend", "0");
		params.putChild("vPageAttribute", vPageAttribute);
		params.putChild("vGoodNews", vGoodNews);
		return postRequest(task, getAppKey(), "RefEstateList/GetCentaNewsList", params.toJsonString()).toResult();
	}
	public Result getRefDynamicList(ApiAsyncTask task,DataNode vPageAttribute){
		DataNode params=new DataNode();
		addAuthParams(params);
		DataNode vGoodNews=new DataNode();
		vGoodNews.putValue("IsRecommend", "0");
		params.putChild("vPageAttribute", vPageAttribute);
		params.putChild("vGoodNews", vGoodNews);
		return postRequest(task, getAppKey(), "RefEstateList/GetEstRefDynamicList", params.toJsonString()).toResult();
	}
	public Result getMyReportInfo(ApiAsyncTask task,DataNode vReport){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putChild("vReport", vReport);
		return postRequest(task, getAppKey(), "MyView/GetMyReportInfo", params.toJsonString()).toResult();
	}
	public Result saveMsgGroup(ApiAsyncTask task,DataNode vMessageInfo){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putChild("vMessageInfo", vMessageInfo);
		return postRequest(task, getAppKey(), "Msg/SaveMsgGroup", params.toJsonString()).toResult();
	}
	public Result createMsgGroup(ApiAsyncTask task,DataNode vGroupInfo){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putChild("vGroupInfo", vGroupInfo);
		return postRequest(task, getAppKey(), "Msg/CreateMsgGroup", params.toJsonString()).toResult();
	}
	public Result cancelConcernEstate(ApiAsyncTask task,DataNode vConcern){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putChild("vConcern", vConcern);
		return postRequest(task, getAppKey(), "RefEstateList/CancelConcernEstate", params.toJsonString()).toResult();	
	}
	public Result addConcernEstate(ApiAsyncTask task,DataNode vConcern){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putChild("vConcern", vConcern);
		return postRequest(task, getAppKey(), "RefEstateList/AddConcernEstate", params.toJsonString()).toResult();	
	}
	public Result saveUserFeed(ApiAsyncTask task,DataNode vJsonData){
		DataNode params=new DataNode();
		params.putValue("vJsonData",vJsonData.toJsonString());
		addAuthParams(params);
		return postRequest(task, getAppKey(), "MyView/Save_UserFeed", params.toJsonString()).toResult();
	}
	public Result submitEstateReport(ApiAsyncTask task,DataNode vEstateReport){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putChild("vEstateReport", vEstateReport);
		return postRequest(task, getAppKey(), "RefEstateList/EstateReport", params.toJsonString()).toResult();	
	}
	public Result uploadHeadPortrait(ApiAsyncTask task,DataNode vPhotoDtoObj){
		DataNode params=new DataNode();
		params.putChild("vPhotoDtoObj", vPhotoDtoObj);
		addAuthParams(params);
		return postRequest(task, getAppKey(), "MyView/UploadMyHeadPortrait", params.toJsonString()).toResult();
	}
	public Result getEstateInfo(ApiAsyncTask task,DataNode vEstateInfo){
		DataNode params=new DataNode();
		params.putChild("vEstateInfo", vEstateInfo);
		addAuthParams(params);
		return postRequest(task, getAppKey(), "RefEstateList/GetEstateInfo", params.toJsonString()).toResult();
	}
	/**
	 * The contact data goes as a serialized JSON string under vJsonData, like the other save
	 * calls.
	 */
	public Result validateContact(ApiAsyncTask task,DataNode vJsonData){
		DataNode params=new DataNode();
		addAuthParams(params);
		params.putValue("vJsonData", vJsonData.toJsonString());
		return postRequest(task, getAppKey(), "Utility/ValidateContact", params.toJsonString()).toResult();
	}
}
