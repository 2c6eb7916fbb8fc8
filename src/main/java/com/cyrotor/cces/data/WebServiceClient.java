/*
 * Builds SOAP and multipart HTTP requests for the app's backend web services and turns each reply
 * into a Result. Most public methods fill an XmlBuilder with named string parts (usually strJson,
 * strBaseItem and strFormat) and pass it to callService. callService reads the city service URL
 * from system preferences; callSoap serialises the parts, and postSoapDefault posts a SOAP
 * envelope and extracts the method's CDATA payload. ServiceResult carries either that payload or
 * an error code, and its toApiResult parses the payload as JSON into a Result. A few calls go to a
 * fixed hub address or to the workflow service beside the city URL, and saveContractInfo
 * compresses images before a multipart upload. MobileApi, reached through getMobileApi, is a
 * second set of calls over the same callService path.
 */
package com.cyrotor.cces.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.Build;

import com.cyrotor.cces.App;
import com.cyrotor.cces.user.PreferenceScope;
import com.cyrotor.cces.util.BitmapUtils;
import com.cyrotor.cces.util.FileUtils;
import com.cyrotor.cces.util.IntentUtils;
import com.cyrotor.cces.util.NetUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Holds no connection state between calls, since every request opens and shuts down its own
 * DefaultHttpClient. Each public call blocks the calling thread until a reply arrives or a timeout
 * fires, so on Android it has to run off the main thread.
 */
public class WebServiceClient {
    /**
     * Used to read and write preferences (city service URL, city code, cached estate list) and to
     * look up app and device values, for the client's whole lifetime.
     */
    private final Context context;
    /**
     * Created once in the constructor and returned by getMobileApi; it calls back into this
     * client's callService, so both sets of calls share the same city URL lookup.
     */
    private MobileApi mobile;

    public WebServiceClient(Context context) {
        this.context = context;
        // Passing this lets MobileApi reuse callService; MobileApi only stores the reference while
        // it is constructed.
        this.mobile = new MobileApi(this);
    }

    public MobileApi getMobileApi() {
        return mobile;
    }

    /**
     * Serialises the parts with an empty prefix argument and always uses postSoapDefault, so every
     * call through here gets its fixed 30-second connection timeout rather than a caller-chosen
     * one.
     */
    private ServiceResult callSoap(String path, String methodName, XmlBuilder params) {
        // 转为SOAP XML
        String cdata = params.toXml("");
        return postSoapDefault(path, methodName, cdata);
    }

    /**
     * 按指定的超时时间发送SOAP请求，并将返回的CDATA数据转换成Json字符串
     * @param path
     * @param methodName
     * @param cdata
     * @param timeout
     * @return
     */
    private ServiceResult postSoap(String path, String methodName, String cdata, int timeout) {

        // asUrl returns its argument unchanged, so path must already be a complete URL; the Host
        // header below is derived from it.
        String url = asUrl(path);
        // A new client per call: nothing is pooled or reused across requests, and the finally
        // block shuts its connection manager down however the method exits.
        DefaultHttpClient httpClient = new DefaultHttpClient();

        try {
            // 设置连接超时和读取超时
            httpClient.getParams().setParameter("http.connection.timeout", timeout);
            // The connect and socket (read) timeouts take the same millisecond value;
            // getAppStartAdPage passes 5000, so a connect or a read gap longer than five seconds
            // throws and becomes a -2 result below.
            httpClient.getParams().setParameter("http.socket.timeout", timeout);

            HttpPost post = new HttpPost(url);
            post.setHeader("Host", NetUtils.extractHost(url));
            // application/soap+xml is the SOAP 1.2 media type; the declared UTF-8 charset has to
            // agree with how the entity is encoded next.
            post.setHeader("Content-Type", "application/soap+xml; charset=UTF-8");
            // 转换为标准的SOAP格式
            final String xml = NetUtils.buildSoapEnvelope(methodName, "", cdata);
            // StringEntity with "UTF-8" encodes the envelope in the charset the header declares,
            // so non-ASCII parameter text reaches the server intact.
            post.setEntity(new StringEntity(xml, "UTF-8"));

            // 执行到服务器
            HttpResponse response = httpClient.execute(post);

            // 如果获取到了数据
            int statusCode = response.getStatusLine().getStatusCode();
            // Only an exact 200 counts as success; any other status, including other 2xx codes,
            // becomes a -3 result.
            if (statusCode == 200) {
                // 读取数据并保存到临时变量
                HttpEntity entity = response.getEntity();
                // EntityUtils.toString reads the whole body into memory and decodes it with the
                // entity's declared charset, falling back to ISO-8859-1 when none is declared.
                String temp = EntityUtils.toString(entity);
                // The JSON text sits inside the SOAP reply; extractCdata pulls out the payload for
                // this method name. If that yields null, the ServiceResult constructor marks the
                // result failed with code -3.
                final String json = NetUtils.extractCdata(temp, methodName);
                // 转换为JSON封装返回
                return new ServiceResult(methodName, json);
            } else {
                // The message embeds the numeric status; a 500 reply, for example, gives a message
                // containing 【500】. The server's error body is only printed to stdout and never
                // reaches the caller.
                String msg = "网络错误，错误码为：【" + statusCode + "】！";
                // 打印服务端返回的详细错误
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    String temp = EntityUtils.toString(entity);
                    System.out.println("【" + statusCode + "】" + "：" + temp);
                }
                // 封装成应用格式的错误信息返回
                return new ServiceResult("-3", msg, false);
            }
        } catch (Exception e) {
            // 记录堆栈，但不终止调用，改为返回请求出错信息
            e.printStackTrace();
            // Any Exception (unknown host, timeout, I/O error, bad URL) becomes code -2 with the
            // exception's toString as message, so callers never receive a thrown Exception from
            // this method.
            return new ServiceResult("-2", e.toString(), false);
        } finally {
            // Runs on success, HTTP error and exception alike, releasing the per-call client's
            // connections.
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * 将返回的HTML中的CDATA数据转换成Json字符串
     * @param path
     * @param methodName
     * @param cdata
     * @return
     */
    private ServiceResult postSoapDefault(String path, String methodName, String cdata) {

        // Request building and reply handling match postSoap; callSoap routes every city-service
        // and hub call through here.
        String url = asUrl(path);
        DefaultHttpClient httpClient = new DefaultHttpClient();

        try {
            // 设置超时
            httpClient.getParams().setParameter("http.connection.timeout", 30000);

            HttpPost post = new HttpPost(url);
            post.setHeader("Host", NetUtils.extractHost(url));
            post.setHeader("Content-Type", "application/soap+xml; charset=UTF-8");
            // 转换为标准的SOAP格式
            final String xml = NetUtils.buildSoapEnvelope(methodName, "", cdata);
            post.setEntity(new StringEntity(xml, "UTF-8"));

            // 执行到服务器
            HttpResponse response = httpClient.execute(post);

            // 如果获取到了数据
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                // 读取数据并保存到临时变量
                HttpEntity entity = response.getEntity();
                String temp = EntityUtils.toString(entity);
                final String json = NetUtils.extractCdata(temp, methodName);
                // 转换为JSON封装返回
                return new ServiceResult(methodName, json);
            } else {
                String msg = "网络错误，错误码为：【" + statusCode + "】！";
                // 打印服务端返回的详细错误
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    String temp = EntityUtils.toString(entity);
                    System.out.println("【" + statusCode + "】" + "：" + temp);
                }
                // 封装成应用格式的错误信息返回
                return new ServiceResult("-3", msg, false);
            }
        } catch (Exception e) {
            // 记录堆栈，但不终止调用，改为返回请求出错信息
            e.printStackTrace();
            return new ServiceResult("-2", e.toString(), false);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Produces the three-part parameter set that buildCommonParams relies on: the node serialised
     * to JSON as strJson, plus the given base item and format.
     */
    private XmlBuilder buildParams(DataNode dataNode, String baseItem, String format) {
        XmlBuilder xmlBuilder = new XmlBuilder();
        // 必需参数1：业务逻辑数据
        xmlBuilder.put("strJson", dataNode.toJsonString());
        // 必需参数2：基础参数
        xmlBuilder.put("strBaseItem", baseItem);
        // 必需参数3：格式定义
        xmlBuilder.put("strFormat", format);
        return xmlBuilder;
    }

    /**
     * 文件上传接口
     * @param methodName Web Serive方法名
     * @param url 要上传地址，不要求参数
     * @param params 业务参数
     * @param fileNames 需要上传的文件
     * @param option 上传选项
     * @return
     */
    private static Result uploadMultipart(String methodName, String url, HashMap<String, String> params, HashMap<String, File> fileNames, UploadOptions option) {
        // 参数验证
        if (option == null) option = new UploadOptions();

        // 先压缩成临时文件，然后获取这个文件的名
        HashMap<String, File> files = new HashMap<String, File>();
        // With a null option the defaults are 1000x1000 at JPEG quality 80. Each file goes through
        // compressImage before any network work, which returns either the original or the temp
        // file, so the map can mix originals and compressed copies under the caller's part names.
        for (Map.Entry<String, File> entry : fileNames.entrySet()) {
            // The temp location is derived from the source file's name by Helpers.FilePaths;
            // compressImage writes there only when it actually shrinks the image.
            File temp = Helpers.FilePaths.tempFile(entry.getValue().getName());
            File compressed = compressImage(entry.getValue(), temp, option.getMaxWidth(), option.getMaxHeight(), option.getQuality());
            files.put(entry.getKey(), compressed);
        }

        // Typed as the HttpClient interface but still a new DefaultHttpClient per upload, shut
        // down in the finally block.
        HttpClient httpClient = new DefaultHttpClient();

        ServiceResult result = null;
        try {
            HttpPost httpPost = new HttpPost(url);
            Charset charSet = Charset.forName("UTF-8");
            // Sets the protocol-level content charset; the text parts below also carry UTF-8
            // explicitly through StringBody.
            httpClient.getParams().setParameter("http.protocol.content-charset", charSet);
            // The no-argument MultipartEntity uses the library's default strict mode.
            MultipartEntity multipartEntity = new MultipartEntity();
            // 文件
            for (Map.Entry<String, File> entry : files.entrySet()) {
                // NamedFileBody reports a filename built from the part key plus the file's
                // extension, so key img1 with a file named x.jpg is sent as img1.jpg rather than
                // under the temp file's own name.
                FileBody body = new NamedFileBody(entry.getKey(), entry.getValue());
                multipartEntity.addPart(entry.getKey(), body);
            }
            // 参数
            for (Map.Entry<String, String> entry : params.entrySet()) {
                StringBody body = new StringBody(entry.getValue(), charSet);
                multipartEntity.addPart(entry.getKey(), body);
            }
            httpPost.setEntity(multipartEntity);

            HttpResponse response = httpClient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                // Unlike the SOAP path, a 200 body is taken as-is with no CDATA extraction, so the
                // upload reply has to be bare JSON for toApiResult to parse it; otherwise the
                // caller gets -1.
                String resultString = EntityUtils.toString(entity);
                // 转换为JSON封装返回
                result = new ServiceResult(methodName, resultString);
            } else {
                HttpEntity httpEntity = response.getEntity();
                // The error body is read and dropped, consuming the entity before shutdown; only
                // the status code reaches the caller.
                EntityUtils.toString(httpEntity);
                String msg = "网络错误，错误码为：【" + statusCode + "】！";
                // 封装成应用格式的错误信息返回
                result = new ServiceResult("-3", msg, false);
            }
        } catch (Exception e) {
            // 记录堆栈，但不终止调用，改为返回请求出错信息
            e.printStackTrace();
            result = new ServiceResult("-2", e.toString(), false);
        } finally {
            // Shutdown failures are swallowed so they cannot replace the result already built.
            try {
                httpClient.getConnectionManager().shutdown();
            } catch (Exception e) {
            }
        }

        // result is never null here, since the 200 branch, the error branch and the catch block
        // each assign it.
        Result apiResult = result.toApiResult();
        // 上传成功后删除临时目录
        if (apiResult.isSuccess()) {
            // Cleanup happens only on success; after a failed upload the compressed copies stay.
            // Both the temp picture directory and the general temp directory are deleted whole.
            FileUtils.deleteDirectory(Helpers.FilePaths.getTempPicturesDir().getAbsolutePath());
            FileUtils.deleteDirectory(Helpers.FilePaths.getTempDir().getAbsolutePath());
        }
        return apiResult;
    }

    /**
     * Returns tempFile whenever both dimensions exceed the limits and no IOException occurs;
     * otherwise (non-positive limits, small image, I/O error) it returns imageFile. Example: a
     * 4000x3000 photo with limits 1000x1000 gets factor max(0.25, 0.333) = 0.333 and becomes
     * 1333x1000, so the shorter side lands on its limit and the longer one stays above it.
     */
    public static File compressImage(File imageFile, File tempFile, int maxWidth, int maxHeight, int quality) {
        if (maxWidth > 0 && maxHeight > 0) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inJustDecodeBounds makes decodeFile read only the header and fill
                // outWidth/outHeight without allocating pixels; for a file that cannot be decoded
                // those fields are -1, which fails the size test and returns the original.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                int imgWidth = options.outWidth;
                int imgHeight = options.outHeight;
                // 只有当原图片宽高都大于所指定的尺寸时，才需要压缩，否则原图上传
                if (imgWidth > maxWidth && imgHeight > maxHeight) {
                    // Taking the larger ratio makes the scaled image cover the limit box on both
                    // axes instead of fitting inside it; a 3000x4000 portrait with 1000x1000 also
                    // uses 0.333 and gives 1000x1333. An image that exceeds only one limit, such
                    // as 1200x800, is sent unchanged.
                    final float factor = Math.max((float) maxWidth / imgWidth, (float) maxHeight / imgHeight);

                    // Decoding goes through BitmapUtils.decodeSampledBitmap with the target limits
                    // rather than a full decode of the file.
                    Bitmap bitmap = BitmapUtils.decodeSampledBitmap(imageFile.getAbsolutePath(), maxWidth, maxHeight);
                    Matrix matrix = new Matrix();
                    matrix.postScale(factor, factor);
                    // extractThumbnail scales and centre-crops to the requested size; since that
                    // size keeps the original aspect ratio, the crop trims at most about a pixel.
                    // Adding 0.5f before the int cast rounds to nearest: 4000 * 0.33333334 =
                    // 1333.33, plus 0.5 truncates to 1333.
                    Bitmap thumbImage = ThumbnailUtils.extractThumbnail(bitmap, (int) ((imgWidth * factor) + 0.5f), (int) ((imgHeight * factor) + 0.5f));

                    // 将压缩的图片输出到临时文件的输出流
                    if (!tempFile.exists()) tempFile.createNewFile();
                    // createNewFile only ensures the file exists; FileOutputStream then truncates
                    // any earlier content, so a reused temp path is overwritten, not appended.
                    FileOutputStream outputStream = new FileOutputStream(tempFile);

                    // 压缩图片，并保存到输出流中
                    if (thumbImage.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)) {
                        outputStream.flush();
                        outputStream.close();
                    }

                    // 释放图片占用的内存
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    if (!thumbImage.isRecycled()) {
                        thumbImage.recycle();
                    }
                } else {
                    return imageFile;
                }
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                // Either I/O failure falls back to the original file, so the upload still proceeds
                // at full size.
                return imageFile;
            } catch (IOException ex) {
                ex.printStackTrace();
                return imageFile;
            }
            return tempFile;
        }
        // A zero or negative limit disables compression entirely and returns the original file.
        return imageFile;
    }

    /**
     * 填充分页查询参数
     * @param dataNode
     * @param queryBuilder
     */
    private void fillPagingParams(DataNode dataNode, Helpers.QueryBuilder queryBuilder) {
        // Values are stored as strings by concatenating with "", so page 2 becomes "2". PageSize
        // comes from a static getter, so every query shares one page size whatever the builder
        // instance.
        dataNode.putValue("PageIndex", queryBuilder.getPageIndex()+"");
        dataNode.putValue("PageSize", Helpers.QueryBuilder.getPageSize()+"");
        // The builder's conditions become the QueryWhere child list; searchEstateList relies on
        // this to send its SearchFlag and TAB_NAME filters.
        dataNode.putChildren("QueryWhere", queryBuilder.getConditions());
    }

    /**
     * 构建公共参数
     * @param dataNode
     * @return
     */
    private XmlBuilder buildCommonParams(DataNode dataNode) {
        // App.buildUserParams is called on each build rather than cached here, and the format is
        // always "json".
        return buildParams(dataNode, App.buildUserParams(), "json");
    }

    public static final String appendExtension(String filename, String extensionless) {
        // Only the last path segment is examined, so dots in folder names are ignored, and the
        // extension runs from the last dot: "a.b.jpg" with "photo" gives "photo.jpg", "README"
        // gives just "photo", and ".jpg" (index 0) gives "photo.jpg".
        String file = new File(filename).getName();
        int index = file.lastIndexOf('.');
        return index >= 0 ? extensionless + file.substring(index) : extensionless;
    }

    public static final String asUrl(String url) {
        // Identity mapping: every path passed in is used as the final URL.
        return url;
    }

    /**
     * 调用当前城市的WebService接口
     */
    public ServiceResult callService(String methodName, XmlBuilder params) {
        // The city service URL is read from system preferences on every call, so changing it takes
        // effect on the next request without rebuilding the client. If the preference yields null,
        // building the request inside postSoapDefault's try block fails and the caller gets -2.
        String path = PreferenceScope.System.getString(context, "CityWebservieUrl");

        return callSoap(path, methodName, params);
    }

    public ServiceResult callWorkflowService(String methodName, XmlBuilder params) {
        String path = PreferenceScope.System.getString(context, "CityWebservieUrl");
        // Replaces the last path segment of the city URL: "host/app/CityService.asmx" becomes
        // "host/app/WorkFlowWebService.asmx". The stored URL must be non-null and contain a '/',
        // or lastIndexOf/substring throws here, outside the request's error handling.
        path = path.substring(0, path.lastIndexOf("/"));
		path = path + "/WorkFlowWebService.asmx";

        return callSoap(path, methodName, params);
    }

    /**
     * 使用公共参数调用当前城市的WebService接口
     */
    private ServiceResult callEndpoint(String methodName, XmlBuilder params) {
        // Delegates straight to callService; the DataNode-based methods pair it with
        // buildCommonParams, so their requests carry strJson, strBaseItem and strFormat=json just
        // like the string-based calls.
        return callService(methodName, params);
    }

    /**
     * 修改客户电话号码信息
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result modifyCustomerNumber(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Both strings are forwarded untouched with strFormat=json added; the call waits for the
        // reply, bounded on the connect side by the 30-second timeout.
        return callService("ModifyCustomerNumber", params).toApiResult();
	}

	/**
     * 根据物业ID，预约电话，检测是否可以预约
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result checkEstateInfo(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // The server's verdict arrives in the Code and Mes fields of its JSON, which toApiResult
        // copies into the Result; further details stay in the attached DataNode.
        return callService("CheckEstateInfo", params).toApiResult();
	}

	/**
     * 获取经济人上报楼盘
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result getEstateCheckList(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Read-only lookup; any list the server returns is reached through the Result's data node,
        // not a typed model.
        return callService("GetEstateCheckList", params).toApiResult();
	}

	/**
     * 分享楼盘信息给微信群
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result shareEstateInfoToWx(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Nothing here builds the share content: the caller's strJson is the whole business
        // payload.
        return callService("ShareEstateInfoToWx", params).toApiResult();
	}

	/**
     * 员工微网登陆绑定微信
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result setLoginBindingWeiXin(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Binding, unbinding and the combined bind/unbind operation use three separate server
        // methods with the same three-part request, so choosing the wrapper chooses the operation.
        return callService("SetLoginBindingWeiXin", params).toApiResult();
	}

	/**
     * 解除员工帐号和微信号码的绑定
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result setRelieveAccountBindingWeiXin(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Unbinding has its own server method; the request shape is identical to the bind call
        // above.
        return callService("SetRelieveAccountBindingWeiXin", params).toApiResult();
	}

	/**
     * 设置员工帐号和微信号码的绑定及解除绑定操作
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result setAccountBindingWeiXin(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // One server method covers both directions; the only variable input is the caller's
        // strJson.
        return callService("SetAccountBindingWeiXin", params).toApiResult();
	}

	/**
     * 通过微信登陆员工微网
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result getUserLoginByWeiXin(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // strBaseItem is exactly what the caller passes; nothing here substitutes
        // App.buildUserParams.
        return callService("GetUserLoginByWeiXin", params).toApiResult();
	}

	/**
     * 录入纸质合同
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result saveContractPaper(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Text-only save; unlike saveContractInfo, no files or multipart body are involved.
        return callService("SaveContractPaper", params).toApiResult();
	}

	/**
     * 编辑纸质合同
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result editContractPaper(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Same request shape as saveContractPaper; only the server method name differs.
        return callService("EditContractPaper", params).toApiResult();
	}

	/**
     * 根据时间获取成交客户列表
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result getContractCompleteList(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // The server method string carries a Get_ prefix that the Java name drops; SOAP dispatch
        // needs the string to match the service exactly.
        return callService("Get_ContractCompleteList", params).toApiResult();
	}

	/**
     * 举报公客
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result reportPublicCust(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Plain forwarding call; everything about the report travels inside the caller's strJson.
        return callService("ReportPublicCust", params).toApiResult();
	}

	/**
     * vip提报页面的提交
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result setVipCustomer(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // The server method name has an _M suffix the Java name lacks; keep the string as written
        // when renaming the Java method.
        return callService("SetVIPCustomer_M", params).toApiResult();
	}

	/**
     * 修改待办加急流程
     *
     * @param strInfo
     * @param strBaseItem
     * @return
     */
    public Result modifyUrgentApprovalInfo(String strInfo, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        // Workflow calls put the business payload under strInfo, not strJson; part names are part
        // of the SOAP contract, so renaming one changes what the server receives.
        params.put("strInfo", strInfo);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Routed through callWorkflowService, so it targets WorkFlowWebService.asmx in the same
        // folder as the city service URL.
        return callWorkflowService("ModifyUrgentApprovalInfo", params).toApiResult();
	}

	/**
     * 获取代办加急详细信息
     *
     * @param strInfo
     * @param strBaseItem
     * @return
     */
    public Result getUrgentApprovalInfo(String strInfo, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strInfo", strInfo);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Workflow read with the same strInfo layout and sibling workflow address.
        return callWorkflowService("Get_UrgentApprovalInfo", params).toApiResult();
	}

	/**
     * 获取流水号转义后流程信息的审批日志
     *
     * @param strInfo
     * @param strBaseItem
     * @return
     */
    public Result getApprovalHistoryMobile(String strInfo, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strInfo", strInfo);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Same workflow request shape; only the server method name selects the approval history.
        return callWorkflowService("Get_ApprovalHistoryMobile", params).toApiResult();
	}

	/**
     * 获取用户的已办流程
     *
     * @param strInfo
     * @param strBaseItem
     * @return
     */
    public Result getWfWorkListAlreadyMobile(String strInfo, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strInfo", strInfo);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Completed items come from the workflow service, so a stored city URL without a '/' makes
        // this call throw before sending.
        return callWorkflowService("Get_WFWorkListAlreadyMobile", params).toApiResult();
	}

	/**
     * 设置工作流的审批数据
     *
     * @param strInfo
     * @param strBaseItem
     * @return
     */
    public Result setApprovalResultMobile(String strInfo, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strInfo", strInfo);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // This workflow call writes data; a -2 result (exception) does not tell the caller whether
        // the server applied the approval before the connection failed.
        return callWorkflowService("SetApprovalResultMobile", params).toApiResult();
	}

	/**
     * 获取坏账审查信息
     *
     * @param strInfo
     * @param strBaseItem
     * @return
     */
    public Result getBadDebtApprovalInfo(String strInfo, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strInfo", strInfo);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Same workflow request shape; the details come back in the Result's data node.
        return callWorkflowService("Get_BadDebtApprovalInfo", params).toApiResult();
	}

	/**
     * 统一获取当前用户的待办流程列表
     *
     * @param strInfo
     * @param strBaseItem
     * @return
     */
    public Result getUserWorklistItemsMobile(String strInfo, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strInfo", strInfo);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Pending items use the same strInfo and workflow-address shape as the other workflow
        // calls.
        return callWorkflowService("GetUserWorklistItemsMobile", params).toApiResult();
	}

	/**
     * 删除调整信息
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result deleteContractAdjustInfo(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Deletion is a single request with no confirmation step here; the caller's strJson
        // identifies what to delete.
        return callService("DeleteContractAdjustInfo", params).toApiResult();
	}

	/**
     * 获取调整明细
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result getContractAdjustDetailNew(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // The server method name has underscores between words; keep the string exactly as
        // written.
        return callService("Get_ContractAdjust_Detail_New", params).toApiResult();
	}

	/**
     * 获取调整列表
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result getContractAdjustList(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // List query through the city service with strFormat=json.
        return callService("Get_ContractAdjustList", params).toApiResult();
	}

	/**
     * 纸质合同填写完整信息
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result editContractInfo(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Text-only request; any attachments travel separately through the multipart upload.
        return callService("EditContractInfo", params).toApiResult();
	}

	/**
     * 合同调整保存
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result editContractAdjustInfo(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Saves an adjustment; deleteContractAdjustInfo and getContractAdjustList work on the same
        // data through separate server methods.
        return callService("EditContractAdjustInfo", params).toApiResult();
	}

	/**
     * 支持多查（查询条件用xml格式传输）
     *
     * @param QuerySoure
     * @param strXml
     * @return
     */
    public Result getItemValueNew(String QuerySoure, String strXml) {
        // Conditions travel as XML in strXml and QuerySoure names the source; strBaseItem is built
        // here from the current user, and no strFormat part is sent.
        XmlBuilder params = new XmlBuilder();
        params.put("strXml", strXml);
        params.put("strBaseItem", App.buildUserParams());
        params.put("QuerySoure", QuerySoure);
        return callService("Get_ItemValueNew", params).toApiResult();
	}

	/**
     * 获取物业分析界面
     *
     * @return
     */
    public Result getReportMenuJson() {
        // The user base item is the only part sent; there is no business payload and no format
        // part.
        XmlBuilder params = new XmlBuilder();
        params.put("strBaseItem", App.buildUserParams());
        return callService("GetReportMenuJson", params).toApiResult();
	}

	/**
     * 提交Referral
     *
     * @param param
     * @return
     */
    public Result addReferral(DataNode param) {
        // Sets CustomerPlatform to "2" on the caller's own node before serialising, so the value
        // remains on that node after the call.
        param.putValue("CustomerPlatform", "2");
        return callEndpoint("Add_Referral", buildCommonParams(param)).toApiResult();
	}

	/**
     * Refenrel楼盘搜索
     *
     * @param queryBuilder
     * @return
     */
    public Result getMobileRefBibleSearchItem(Helpers.QueryBuilder queryBuilder) {
        // 业务数据
        DataNode businessData = new DataNode();
        // A fresh node receives only the paging fields and query conditions from the builder.
        fillPagingParams(businessData, queryBuilder);
        // 调用接口
        return callEndpoint("GetMobileRefBibleSearchItem", buildCommonParams(businessData)).toApiResult();
	}

	/**
     * 获取启动页广告信息
     *
     * @param strJson
     * @return
     */
    public Result getAppStartAdPage(String strJson) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", App.buildUserParams());
        // Bypasses callService and the city URL: this posts to a fixed hub address through
        // postSoap with 5000 ms for both connect and read, so a slow network fails fast with -2.
        String path = "http://apphub.example/GetCitys/APP_Service.asmx";
        String cdata = params.toXml("");
        return postSoap(path, "GetAppStartADPage", cdata, 5000).toApiResult();
	}

	/**
     * 打卡功能
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result getAgentInfo(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Forwarded unchanged with strFormat=json to the GetAgentInfo server method.
        return callService("GetAgentInfo", params).toApiResult();
	}

	/**
     * 获取查询数据
     *
     * @param strJson
     * @param dataCountType
     * @return
     */
    public Result getQueryInfoCount(String strJson, String strBaseItem, String dataCountType) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        // No strFormat part here; the third part is DataCountType, taken from the third argument.
        params.put("DataCountType", dataCountType);
        return callService("Get_QueryInfoCount", params).toApiResult();
	}

	/**
     * 填写合同
     *
     * @param path
     * @param strJson
     * @param contractID
     * @return
     */
    public Result saveContractInfo(String path, String strJson, String strBaseItem, String contractID, HashMap<String, File> fileMap, UploadOptions options) {
    	// path is used as the complete upload URL, separate from the SOAP city URL.
    	path = asUrl(path);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        // ContractID goes as its own text part beside the JSON strings.
        params.put("ContractID", contractID);
        params.put("strFormat", "json");
        // The upload returns a Result directly; on success uploadMultipart deletes the whole temp
        // picture and temp directories.
        return uploadMultipart("SaveContractInfo", path, params, fileMap, options);
	}

	/**
     * 提交楼盘评论
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result addEstateComment(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // The message-board calls below (add, delete, delete reply, pin) use different server
        // methods with this same request shape.
        return callService("Add_EstateComment", params).toApiResult();
	}

	/**
     * 添加楼盘留言
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result addEstateMessage(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Server method names in this group mix styles (Add_Estate_Message, Del_Estate_MsgReply);
        // each string must match its service method exactly.
        return callService("Add_Estate_Message", params).toApiResult();
	}

	/**
     * 删除楼盘留言
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result deleteEstateMessage(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Deletes a message; a reply is removed through deleteEstateMsgReply, not here.
        return callService("Del_Estate_Message", params).toApiResult();
	}

	/**
     * 删除楼盘留言回复
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result deleteEstateMsgReply(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Same request shape as deleteEstateMessage with its own server method.
        return callService("Del_Estate_MsgReply", params).toApiResult();
	}

	/**
     * 更新楼盘留言置顶推荐状态
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result updateEstateMegCommend(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // The pin/recommend state is sent inside strJson; the server method string is kept as
        // written.
        return callService("Update_Estate_MegCommend", params).toApiResult();
	}

	/**
     * 注册授权信息保存
     *
     * @param strJson
     * @return
     */
    public Result saveAuthorizationInfo(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Save and query of authorisation data (this and getAuthorizationInfo) differ only in
        // server method.
        return callService("Save_AuthorizationInfo", params).toApiResult();
	}

	/**
     * 注册授权信息查询
     *
     * @param strJson
     * @return
     */
    public Result getAuthorizationInfo(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Read counterpart of saveAuthorizationInfo.
        return callService("Get_AuthorizationInfo", params).toApiResult();
	}

	/**
     * 移动接口
     *
     * @param strJson
     * @return
     */
    public Result saveUserMobileDevices(String strJson, String strBaseItem) {
        // No strFormat part; the request has only strJson and strBaseItem.
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        return callService("SaveUserMobileDevices", params).toApiResult();
	}

	/**
     * 移动接口
     *
     * @param strJson
     * @return
     */
    public Result saveReservePerformance(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        // Same two-part request as saveUserMobileDevices, without strFormat.
        return callService("Save_ReservePerformance", params).toApiResult();
	}

	/**
     * 工作计划
     *
     * @param strJson
     * @return
     */
    public Result cancelTask(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        // Task cancel and task add below are two-part requests with no strFormat.
        return callService("CancelTask", params).toApiResult();
	}

	/**
     * 工作计划
     *
     * @param strJson
     * @return
     */
    public Result addMyTask(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        // Adds a task; the caller's strJson carries all task fields.
        return callService("AddMyTask", params).toApiResult();
	}

	/**
     * 区域公客池查询
     *
     * @param strJson
     * @return
     */
    public Result queryDistrictPublicCust(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        // Two-part query against the city service; results, if any, are in the data node.
        return callService("QueryDistrictPublicCust", params).toApiResult();
	}

	/**
     * 根据物业ID及置业顾问、客户来源渠道，搜索接待置业顾问信息
     *
     * @param strJson
     * @return
     */
    public Result queryProjectCustAcceptEmp(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        // Two-part request; every search filter travels inside strJson.
        return callService("QueryProjectCustAcceptEmp", params).toApiResult();
	}

	/**
     * 通过推荐记录表中的ID获取该记录的业绩、平台、相关客户信息
     *
     * @param strJson
     * @return
     */
    public Result getMesInforByRecEmpId(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        // The server method ends in ID in capitals while the Java name uses Id; only the string
        // reaches the server.
        return callService("GetMesInforByRecEmpID", params).toApiResult();
	}

	/**
     * 获取客户跟进细节资料【老客户维护】
     *
     * @param strJson
     * @return
     */
    public Result getFollowDetails(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        // Two-part read, no strFormat.
        return callService("Get_FollowDetails", params).toApiResult();
	}

	/**
     * @param strJson
     * @return
     */
    public Result getReserveDetails(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        // Same shape as getFollowDetails with a different server method.
        return callService("Get_ReserveDetails", params).toApiResult();
	}

	/**
     * @param strJson
     * @return
     */
    public Result getReferralDetails(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        // Two-part read for referral details.
        return callService("Get_ReferralDetails", params).toApiResult();
	}

	/**
     * 查询客户录入模板项值域
     *
     * @param strJson
     * @return
     */
    public Result queryCustomerTemplateValue(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        // Two-part read, no strFormat.
        return callService("QueryCustomerTemplateValue", params).toApiResult();
	}

	/**
     * @param strJson
     * @return
     */
    public Result perfectCustomerVisitInfo(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        // Two-part write; the visit details are all in strJson.
        return callService("PerfectCustomerVisitInfo", params).toApiResult();
	}

	/**
     * @param strJson
     * @return
     */
    public Result queryReferralEstateInfo(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        // Two-part query for referral estate data.
        return callService("QueryReferralEstateInfo", params).toApiResult();
	}

	/**
     * 查询客户在该物业跟进列表
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result getEstateCustomerInfor(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Includes strFormat=json, unlike the neighbouring two-part calls.
        return callService("GetEstateCustomerInfor", params).toApiResult();
	}

	/**
     * 获取任务列表
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result getTaskInfo(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        // Two-part list request; no strFormat.
        return callService("Get_TaskInfo", params).toApiResult();
	}

	/**
     * 客户申请提交
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result customerReferralApply(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        // Submits an application; on a -2 result the caller cannot tell whether the server
        // recorded it before the failure.
        return callService("CustomerReferralApply", params).toApiResult();
	}

	/**
     * 添加客户跟进痕迹【老客户维护】
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result insertFollowCustomer(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        // Two-part write; the follow-up record is entirely in strJson.
        return callService("Insert_FollowCustomer", params).toApiResult();
	}

	/**
     * 维护客户预约【老客户维护】
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result insertCustomerReserve(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        // Two-part write; the saved reservations are read back through getCustomerReserveInfo.
        return callService("Insert_CustomerReserve", params).toApiResult();
	}

	/**
     * 查询客户预约列表【老客户维护】
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result getCustomerReserveInfo(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        // Two-part list query.
        return callService("Get_CustomerReserveInfo", params).toApiResult();
	}

	/**
     * 历次合同状态查询
     *
     * @param QuerySoure
     * @param strXml
     * @return
     */
    public Result getJsonItemValue(String QuerySoure, String strXml) {
        XmlBuilder params = new XmlBuilder();
        // Same parameter layout as getItemValueNew (strXml, user base item, QuerySoure) but a
        // different server method.
        params.put("strXml", strXml);
        params.put("strBaseItem", App.buildUserParams());
        params.put("QuerySoure", QuerySoure);
        return callService("GetJsonItemValue", params).toApiResult();
	}

	/**
     * 新版登录
     *
     * @param strJson
     * @return
     */
    public Result userLoginManyWaysNorm(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Login request with strFormat=json; strBaseItem is passed by the caller, not built from
        // App.
        return callService("UserLogin_ManyWays_Norm", params).toApiResult();
	}

	/**
     * 获取用户信息
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result getEmployeeInfo(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Profile read with json format.
        return callService("Get_EmployeeInfo", params).toApiResult();
	}

	/**
     * 用户反馈
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result setUserFeedbackInfo(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Feedback submission; nothing is retried on failure.
        return callService("SetUserFeedbackInfo", params).toApiResult();
	}

	/**
     * 修改用户信息
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result updateEmployeeInfo(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Profile update; its read counterpart is getEmployeeInfo.
        return callService("Update_EmployeeInfo", params).toApiResult();
	}

	/**
     * 获取活动信息
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result getCompanyActiveMes(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Activity information read with json format.
        return callService("Get_CompanyActiveMes", params).toApiResult();
	}

	/**
     * 添加或修改客户推荐记录
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result setReferralRecordInfo(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        // Two-part write; the server method string ends in Inof and must stay so to reach the
        // service.
        return callService("Set_ReferralRecordInof", params).toApiResult();
	}

	/**
     * 获取合同主列表
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result getBookingList(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // List read with json format.
        return callService("Get_BookingList", params).toApiResult();
	}

	/**
     * 获取调整明细
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result operEstateContractAdjust(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Operation on a contract adjustment; operEstateContract below uses the same shape for
        // contracts.
        return callService("Oper_EstateContractAdjust", params).toApiResult();
	}

	/**
     * 获取合同明细
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result operEstateContract(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Contract counterpart of operEstateContractAdjust.
        return callService("Oper_EstateContract", params).toApiResult();
	}

	/**
     * 调整第四步接口
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result contractReturnModify(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Same three-part json-format request as the other contract calls.
        return callService("Contract_ReturnModify", params).toApiResult();
	}

	/**
     * 取消认购/签约合同
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result contractDoReturn(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Cancels a contract; as with other writes, a -2 result leaves the server state unknown to
        // the caller.
        return callService("ContractDoReturn", params).toApiResult();
	}

	/**
     * 删除合同信息
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result deleteContractInfo(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Deletes a contract record in one request.
        return callService("DeleteContractInfo", params).toApiResult();
	}

	/**
     * 获取合同明细表单
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result getBookingDetailsForm(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Form-layout read: the server method name ends with _Form, distinguishing it from the
        // plain detail reads.
        return callService("Get_BookingDetails_Form", params).toApiResult();
	}

	/**
     * 获取合同明细
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result getContractDetailNew(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Detail read; the server name ends in _New and is kept exact.
        return callService("Get_Contract_Detail_New", params).toApiResult();
	}

	/**
     * 客户上传图片
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result getEstateIntroInfos(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // The estate intro group (get, save, delete, form-get) shares one request shape and
        // differs only by server method.
        return callService("Get_EstateIntroInfos", params).toApiResult();
	}

	/**
     * 客户上传图片
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result saveEstateIntroInfos(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Save in the estate intro group.
        return callService("Save_EstateIntroInfos", params).toApiResult();
	}

	/**
     * 客户上传图片
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result deleteEstateIntroInfos(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Delete in the estate intro group.
        return callService("Delete_EstateIntroInfos", params).toApiResult();
	}

	/**
     * 客户上传图片
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result getEstateIntroInfosForm(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Form-layout read in the estate intro group.
        return callService("Get_EstateIntroInfos_Form", params).toApiResult();
	}

	/**
     * 获取成交列表
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result getContractList(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // List read; getContractListNew below is the same call against Get_ContractList_New.
        return callService("Get_ContractList", params).toApiResult();
	}

	/**
     * 获取成交列表
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result getContractListNew(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Variant of getContractList aimed at a different server method; both remain callable.
        return callService("Get_ContractList_New", params).toApiResult();
	}

	/**
     * 获取物业浏览次数
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result getEstateBrowseCount(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Same server method as MobileApi.getEstateBrowseCountMobile; this one takes strBaseItem
        // from the caller instead of App.buildUserParams.
        return callService("Get_EstateBrowseCount", params).toApiResult();
	}

	/**
     * 客户成交列表展示
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result queryContractCustComplete(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        // Two-part request, no strFormat.
        return callService("QueryContractCustComplete", params).toApiResult();
	}

	/**
     * 获取目标值
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result getSjEmployee(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // The server method uses SJ in capitals; the Java name does not.
        return callService("Get_SJ_Employee", params).toApiResult();
	}

	/**
     * 修改用户签名
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result updateSjEmployee(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Update counterpart of getSjEmployee.
        return callService("Update_SJ_Employee", params).toApiResult();
	}

	/**
     * 获取楼苑下的评论接口
     *
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result getEstateComment(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Comment list read; adding comments goes through addEstateComment.
        return callService("Get_EstateComment", params).toApiResult();
	}

	public Result checkAppVersionNormal() {
        XmlBuilder params = new XmlBuilder();

        DataNode dataNode = new DataNode();
        // AppCode and platform are fixed literals; AppVersion comes from App.getAppVersion with
        // this client's context.
        dataNode.putValue("AppCode", "CCES");
        dataNode.putValue("AppVersion", App.getAppVersion(context));
        dataNode.putValue("AppPlatForm", "Android");
        // getCityCode reads the preference on each call, so it is read twice here, once for each
        // JSON document.
        dataNode.putValue("CityCode", getCityCode());
        params.put("strJson", dataNode.toJsonString());

        DataNode baseItemNode = new DataNode();
        baseItemNode.putValue("CityCode", getCityCode());
        baseItemNode.putValue("DeviceID", App.getDeviceId3(context));
        // Build.USER is a build property of the OS image; that is the value sent as DeviceName.
        baseItemNode.putValue("DeviceName", Build.USER);
        baseItemNode.putValue("DeviceModel", App.getDeviceModel());
        // Build.VERSION.RELEASE is the user-visible Android version string.
        baseItemNode.putValue("OsVersion", Build.VERSION.RELEASE);
        params.put("strBaseItem", baseItemNode.toJsonString());
        // The fixed hub address means this check does not depend on the CityWebservieUrl
        // preference; it still uses callSoap's 30-second connection timeout.
        String path = "http://apphub.example/GetCitys/APP_Service.asmx";
        return callSoap(path, "CheckAppVersionNormal", params).toApiResult();
	}
	
	
	public Result getMyFocus(Helpers.QueryBuilder queryBuilder) {
    	// 业务数据
    	DataNode businessData = new DataNode();
    	// Paging fields only; the builder's conditions decide which focus items come back.
    	fillPagingParams(businessData, queryBuilder);
    	// 调用接口
    	return callEndpoint("Get_MyFocus", buildCommonParams(businessData)).toApiResult();
	}

	public Result resetUserFigureCode(String strInfo) {
        XmlBuilder params = new XmlBuilder();
        // strInfo plus a base item built from the current user; no strJson part.
        params.put("strInfo", strInfo);
        params.put("strBaseItem", App.buildUserParams());
        params.put("strFormat", "json");
        return callService("ResetUserFigureCode", params).toApiResult();
	}
	
	public Result getResEstateRecommend(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        params.put("strFormat", "json");
        // Three-part json request to the city service.
        return callService("GetResEstateRecommend", params).toApiResult();
	}

	/**
     * 获取楼盘模板，请求成功后改用缓存
     * @param strEstateID
     * @param strCompanyPath
     * @param nFlag
     * @return
     */
	public Result getEstateTemplate(String strEstateID, String strCompanyPath, String nFlag) {
        Result result = null;
        // App.estateTemplateCached is a process-wide flag: after one OK response, every later call
        // returns the cached body regardless of strEstateID, strCompanyPath or nFlag.
        if (!App.estateTemplateCached) {
	        XmlBuilder params = new XmlBuilder();
	        params.put("strEstateID", strEstateID);
	        params.put("strCompanyPath", strCompanyPath);
	        params.put("nFlag", nFlag);
	        params.put("strFormat", "json");
	        params.put("strBaseItem", App.buildUserParams());

        	// ret is kept so its raw body, not the parsed Result, can be cached.
        	ServiceResult ret = callService("GetEstateTemplate", params);
        	result = ret.toApiResult();
            // Only an OK result sets the flag, so a failure is retried on the next call.
            if (result.isOk()){
                App.estateTemplateCached = true;
                // One fixed cache key holds one template body, replaced on each successful fetch.
                App.localCache.putCache("GetEstateTemplate", ret.body);
            }
        } else {
        	// If getCacheValue returns null, the ServiceResult constructor turns it into a -3
        	// failure while the flag stays set.
        	String json = App.localCache.getCacheValue("GetEstateTemplate");
        	// The cached text is parsed again on every call, yielding a fresh DataNode each time.
        	result = new ServiceResult("GetEstateTemplate", json).toApiResult();
        }
	    return result;
	}
	
	public Result getCustomerFollowInfo(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        // Two-part read, no strFormat.
        return callService("Get_CustomerFollowInfo", params).toApiResult();
	}

	public Result getCustomerReferraInfo(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        // Two-part read; the server method string is kept as written.
        return callService("Get_CustomerReferraInfo", params).toApiResult();
	}

	/**
	 * 新建客户
	 * 查询受理楼盘信息
	 */
	public Result queryAcceptEstateInfo(String strJson,String strBaseItem)
	{
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        // sresult is kept so the raw JSON body, not the Result, can be stored.
        ServiceResult sresult = callService("QueryAcceptEstateInfo", params);
        Result result = sresult.toApiResult();
        if (result.isSuccess()) {
        	// On success the whole response body is written to the Cache preference scope under
        	// EstateList, replacing any earlier list; a failed call leaves the previous cached
        	// list in place.
        	PreferenceScope.Cache.putString(context, "EstateList", sresult.body);
        }
        return result;
        
	}
	
	/**
     * 展示客户推荐/联机营销信息的接口
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result queryReferralAuditingInfo(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        // Two-part read of referral records; the cancel, reject and receive calls below act on
        // those records.
        return callService("QueryReferralAuditingInfo", params).toApiResult();
	}
	
    /**
     * 撤销  客户推荐/联机营销
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result cancelReferralApply(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        // Cancel, reject and receive each have their own server method with the same two-part
        // request.
        return callService("CancelReferralApply", params).toApiResult();
	}
    
    /**
     * 拒绝 客户推荐/联机营销
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result rejectReferralApply(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        // Reject variant; two parts, no strFormat.
        return callService("RejectReferralApply", params).toApiResult();
	}
    
    /**
     * 接受  客户推荐/联机营销 
     * @param strJson
     * @param strBaseItem
     * @return
     */
    public Result receiveReferralApply(String strJson, String strBaseItem) {
        XmlBuilder params = new XmlBuilder();
        params.put("strJson", strJson);
        params.put("strBaseItem", strBaseItem);
        // Receive variant; two parts, no strFormat.
        return callService("ReceiveReferralApply", params).toApiResult();
	}
    
    /**
     * 新建客户 - 获取区域
     * @param strJson
     * @param strBaseItem
     * @return
     */
	public Result getMobileSearchItem(String strJson, String strBaseItem) {
		 XmlBuilder params = new XmlBuilder();
	        params.put("strJson", strJson);
	        params.put("strBaseItem", strBaseItem);
	        // Two-part request; no strFormat.
	        return callService("GetMobileSearchItem", params).toApiResult();
	}

	//合伙人相关
		/**
		 * 新建客户 , 回访 , 客户分配 , 公客转入 - 跟进中客户
		 */
		public Result queryDistrictCustomer(String strJson,String strBaseItem)
		{
			// The partner calls from here to deleteEstateActivity all send the caller's two
			// strings to the city service; only getCustomerInfoByMobile and deleteEstateActivity
			// add strFormat=json.
			XmlBuilder params = new XmlBuilder();
	        params.put("strJson", strJson);
	        params.put("strBaseItem", strBaseItem);
	        return callService("QueryDistrictCustomer", params).toApiResult();
		}
		
		
		/**
		 * 客户分配 - 跟进中客户
		 */
		public Result customerDistribution(String strJson,String strBaseItem)
		{
			XmlBuilder params = new XmlBuilder();
	        params.put("strJson", strJson);
	        params.put("strBaseItem", strBaseItem);
	        return callService("CustomerDistribution", params).toApiResult();
		}
			
			
		/**
		 * 客户分配 - 去分配
		 */
		public Result queryAcceptEmpInfo(String strJson,String strBaseItem)
		{
			XmlBuilder params = new XmlBuilder();
	        params.put("strJson", strJson);
	        params.put("strBaseItem", strBaseItem);
	        // Same server method as MobileApi.queryAcceptEmpInfoMobile, which builds strBaseItem
	        // from App instead of taking it as an argument.
	        return callService("QueryAcceptEmpInfo", params).toApiResult();
		}
	
		/**
		 * 客户分配 -见面客户, 
		 */
		public Result queryProjectCustomer(String strJson,String strBaseItem)
		{
			XmlBuilder params = new XmlBuilder();
	        params.put("strJson", strJson);
	        params.put("strBaseItem", strBaseItem);
	        return callService("QueryProjectCustomer", params).toApiResult();
		}
		
		/**
		 * 客户分配 -确认分配
		 */
		public Result customerTransfer(String strJson,String strBaseItem)
		{
			XmlBuilder params = new XmlBuilder();
	        params.put("strJson", strJson);
	        params.put("strBaseItem", strBaseItem);
	        // Confirms a transfer; a -2 result does not tell whether the server applied it.
	        return callService("CustomerTransfer", params).toApiResult();
		}

		/**
		 * 公客转入 - 获取列表
		 */
		public Result queryPublicCustomer (String strJson,String strBaseItem)
		{
			XmlBuilder params = new XmlBuilder();
	        params.put("strJson", strJson);
	        params.put("strBaseItem", strBaseItem);
	        return callService("QueryPublicCustomer", params).toApiResult();
		}
		
		/**
		 * 客户分配 -确认转入
		 */
		public Result custDistributPublic(String strJson,String strBaseItem)
		{
			XmlBuilder params = new XmlBuilder();
	        params.put("strJson", strJson);
	        params.put("strBaseItem", strBaseItem);
	        // Confirms a public-customer transfer; the server method string is kept as written.
	        return callService("CustDistributPublic", params).toApiResult();
		}
		
		public Result pullPersonalPool(String strJson,String strBaseItem)
		{
			XmlBuilder params = new XmlBuilder();
	        params.put("strJson", strJson);
	        params.put("strBaseItem", strBaseItem);
	        return callService("PullPersonalPool", params).toApiResult();
		}
		
		public Result getMyCustomerInfo(String strJson,String strBaseItem)
		{
			XmlBuilder params = new XmlBuilder();
	        params.put("strJson", strJson);
	        params.put("strBaseItem", strBaseItem);
	        // Same server method as MobileApi.getMyCustomerInfoMobile, which takes only strJson.
	        return callService("Get_MyCustomerInfo", params).toApiResult();
		}
		
		public Result employeeCustomerTotal(String strJson,String strBaseItem)
		{
			XmlBuilder params = new XmlBuilder();
	        params.put("strJson", strJson);
	        params.put("strBaseItem", strBaseItem);
	        return callService("EmployeeCustomerTotal", params).toApiResult();
		}
		
		public Result saveCustomerVisitInfo(String strJson,String strBaseItem)
		{
			XmlBuilder params = new XmlBuilder();
	        params.put("strJson", strJson);
	        params.put("strBaseItem", strBaseItem);
	        return callService("SaveCustomerVisitInfo", params).toApiResult();
		}
		
		public Result getCustomerInfoByMobile(String strJson,String strBaseItem)
		{
			XmlBuilder params = new XmlBuilder();
	        params.put("strJson", strJson);
	        params.put("strBaseItem", strBaseItem);
	        // One of the two json-format calls in this group.
	        params.put("strFormat", "json");
	        return callService("Get_CustomerInfoByMobile", params).toApiResult();
		}
		
		public Result updateEmployeePwd(String strJson,String strBaseItem)
		{
			XmlBuilder params = new XmlBuilder();
	        params.put("strJson", strJson);
	        params.put("strBaseItem", strBaseItem);
	        // Password change request; two parts, no strFormat.
	        return callService("Update_EmployeePwd", params).toApiResult();
		}
		
		public Result addFlowVoiceLog(String strJson,String strBaseItem)
		{
			XmlBuilder params = new XmlBuilder();
	        params.put("strJson", strJson);
	        params.put("strBaseItem", strBaseItem);
	        return callService("AddFlowVoiceLog", params).toApiResult();
		}
		
		public Result deleteEstateActivity(String strJson,String strBaseItem)
		{
			XmlBuilder params = new XmlBuilder();
	        params.put("strJson", strJson);
	        params.put("strBaseItem", strBaseItem);
	        params.put("strFormat", "json");
	        // Includes strFormat=json, like getCustomerInfoByMobile.
	        return callService("Delete_EstateActivity", params).toApiResult();
		}

		
		
	    /**
	     * 关注楼盘
	     * @param id
	     * @param estateName
	     * @return
	     */
	    public Result addConcernEstate(String id, String estateName) {
	        // Builds a one-element ConcernEstateItem list, so one call covers exactly one estate;
	        // EmpID is read from the static App.empID at call time.
	        DataNode businessData = new DataNode();
	        DataNode item = new DataNode();
	        item.putValue("EstateID", id);
	        item.putValue("EstateName", estateName);
	        List<DataNode> items = new ArrayList<DataNode>();
	        items.add(item);
	        businessData.putChildren("ConcernEstateItem", items);
	        businessData.putValue("EmpID", App.empID);
	        businessData.putValue("CustomerPlatform", "2");
	        // Through callEndpoint and buildCommonParams this sends the same three parts as
	        // MobileApi.addConcernEstate, which builds them by hand.
	        return callEndpoint("Add_ConcernEstate", buildCommonParams(businessData)).toApiResult();
	    }

	    /**
	     * 取消关注楼盘
	     * @param id
	     * @param estateName
	     * @return
	     */
	    public Result cancelConcernEstate(String id, String estateName) {
	        DataNode businessData = new DataNode();
	        DataNode item = new DataNode();
	        item.putValue("EstateID", id);
	        item.putValue("EstateName", estateName);
	        List<DataNode> items = new ArrayList<DataNode>();
	        items.add(item);
	        businessData.putChildren("ConcernEstateItem", items);
	        businessData.putValue("EmpID", App.empID);
	        businessData.putValue("CustomerPlatform", "2");
	        // Mirrors addConcernEstate above; only the server method differs.
	        return callEndpoint("Cancel_ConcernEstate", buildCommonParams(businessData)).toApiResult();
	    }

	    /**
	     * 获取城市列表
	     * @return
	     */
	    public Result getAppCityListNormal() {
	        XmlBuilder params = new XmlBuilder();

	        DataNode dataNode = new DataNode();
	        // Fixed app code and name literals identify the app to the hub; the base item comes
	        // from the current user.
	        dataNode.putValue("AppCode", "CCES");
	        dataNode.putValue("AppVersion", App.getAppVersion(context));
	        dataNode.putValue("AppName", "Mo宝");
	        params.put("strJson", dataNode.toJsonString());
	        params.put("strBaseItem", App.buildUserParams());
	        // Fixed hub address: fetching the city list does not read the CityWebservieUrl
	        // preference.
	        String path = "http://apphub.example/GetCitys/APP_Service.asmx";
	        return callSoap(path, "GetAppCityListNormal", params).toApiResult();
	    }

	    /**
	     * 获取楼盘详情
	     * @param queryBuilder
	     * @return
	     */
	    public Result getEstateDetail(Helpers.QueryBuilder queryBuilder) {
	        // 业务数据
	        DataNode business = new DataNode();
	        fillPagingParams(business, queryBuilder);
	        // 调用接口
	        return callEndpoint("Get_EstateDetail", buildCommonParams(business)).toApiResult();
	    }

	    public Result getItemValue(String strXml) {
	        XmlBuilder params = new XmlBuilder();
	        // strJson is sent empty and the query XML goes under QuerySoure, unlike
	        // getItemValueNew, which uses strXml and the city endpoint.
	        params.put("strJson", "");
	        params.put("strBaseItem", App.buildUserParams());
	        params.put("QuerySoure", strXml);
	        String path = "http://apphub.example/GetCitys/APP_Service.asmx";
	        return callSoap(path, "Get_ItemValue", params).toApiResult();
	    }

		//佣金申请

	    /**
	     * 获取申请附件信息
	     * @param strJson
	     * @param strBaseItem
	     * @return
	     */
	    public Result getCommissionApplyAccessoryInfo(String strJson, String strBaseItem) {
	        XmlBuilder params = new XmlBuilder();
	        params.put("strJson", strJson);
	        params.put("strBaseItem", strBaseItem);
	        params.put("strFormat", "json");
	        // Three-part json-format request to the city service.
	        return callService("Get_CommissionApplyAccessoryInfo", params).toApiResult();
		}

	    /**
	     * 获取活动列表
	     *
	     * @param queryBuilder
	     * @return
	     */
	    public Result getActivitiesInfoList(Helpers.QueryBuilder queryBuilder) {
	        // 业务数据
	        DataNode business = new DataNode();
	        // Paging-only request through buildCommonParams.
	        fillPagingParams(business, queryBuilder);
	        // 调用接口
	        return callEndpoint("Get_ActivitiesInfoList", buildCommonParams(business)).toApiResult();
	    }

	    /**
	     * 用户注册
	     * @param strInfo
	     * @return
	     */
	    public Result userRegistration(String strInfo) {
	        XmlBuilder params = new XmlBuilder();
	        params.put("strInfo", strInfo);
	        params.put("strBaseItem", App.buildUserParams());
	        params.put("strFormat", "json");
	        // strInfo plus a base item from App.buildUserParams; the caller supplies no base item.
	        return callService("UserRegistration", params).toApiResult();
		}

	    /**
	     * 佣金申请附件信息录入
	     * @param strJson
	     * @param strBaseItem
	     * @return
	     */
	    public Result commissionApplyAccessoryInfo(String strJson, String strBaseItem) {
	        XmlBuilder params = new XmlBuilder();
	        params.put("strJson", strJson);
	        params.put("strBaseItem", strBaseItem);
	        params.put("strFormat", "json");
	        // Write counterpart of getCommissionApplyAccessoryInfo.
	        return callService("CommissionApplyAccessoryInfo", params).toApiResult();
		}

	    /**
	     * 获取企业路径
	     * @return
	     */
	    public String getCompanyPath() {
	        // Returns the static App.companyPath as it is at call time; getHomePageImage and
	        // getEstateTemplateDefault read it through here.
	        return App.companyPath;
	    }


	    /**
	     * 获取验证
	     * @param strInfo
	     * @return
	     */
	    public Result getVerificationCodeInfo(String strInfo) {
	        XmlBuilder params = new XmlBuilder();
	        params.put("strInfo", strInfo);
	        params.put("strBaseItem", App.buildUserParams());
	        params.put("strFormat", "json");
	        // Same strInfo-plus-App-base-item layout as userRegistration.
	        return callService("Get_VerificationCodeInfo", params).toApiResult();
		}

	    /**
	     * 部门审核
	     * @param strJson
	     * @param strBaseItem
	     * @return
	     */
	    public Result commissionApplyDepartmentAudit(String strJson, String strBaseItem) {
	        XmlBuilder params = new XmlBuilder();
	        params.put("strJson", strJson);
	        params.put("strBaseItem", strBaseItem);
	        params.put("strFormat", "json");
	        // Three-part json request; a -2 result leaves the audit outcome unknown to the caller.
	        return callService("CommissionApplyDepartmentAudit", params).toApiResult();
		}

	    /**
	     * 获取当前保存的 CityCode
	     * @return
	     */
	    public String getCityCode() {
	        // Read from system preferences on each call; checkAppVersionNormal calls it twice.
	        return PreferenceScope.System.getString(context, "CityCode");
	    }


	    /**
	     * 获取楼盘上传模板路径
	     * @return
	     */
	    public Result getEstateTemplateDefault() {
	        // Calls the same server method as getEstateTemplate but neither reads nor updates its
	        // cache, so it always goes to the network. nFlag is fixed at "4" and the estate comes
	        // from the static App.estateID.
	        XmlBuilder params = new XmlBuilder();
	        params.put("strFormat", "json");
	        params.put("nFlag", "4");
	        params.put("strEstateID", App.estateID);
	        params.put("strCompanyPath", getCompanyPath());
	        params.put("strBaseItem", App.buildUserParams());
	        return callService("GetEstateTemplate", params).toApiResult();
	    }

	    /**
	     * 获取佣金申请详情
	     * @param strJson
	     * @param strBaseItem
	     * @return
	     */
	    public Result getCommissionApplyListDetailInfo(String strJson, String strBaseItem) {
	        XmlBuilder params = new XmlBuilder();
	        params.put("strJson", strJson);
	        params.put("strBaseItem", strBaseItem);
	        params.put("strFormat", "json");
	        // Detail read with json format.
	        return callService("Get_CommissionApplyListDetailInfo", params).toApiResult();
		}

	    /**
	     * 获取首页图
	     *
	     * @return
	     */
	    public Result getHomePageImage() {
	        // 业务数据
	        DataNode business = new DataNode();
	        // CompanyPath is the only business field sent.
	        business.putValue("CompanyPath", getCompanyPath());
	        // 调用接口
	        return callEndpoint("Get_HomePageImage", buildCommonParams(business)).toApiResult();
	    }

	    public Result searchEstateList(String fuzzyName) {
	        // 业务数据
	        DataNode business = new DataNode();
	        // The fuzzy text is sent as an equality condition named SearchFlag, and TAB_NAME names
	        // the search table; the page index is whatever a new QueryBuilder starts with.
	        Helpers.QueryBuilder builder = new Helpers.QueryBuilder();
	        builder.addEquals("SearchFlag", fuzzyName);
	        builder.addEquals("TAB_NAME", "Mobile_EstateListSearch");
	        fillPagingParams(business, builder);
	        // Same server method as getMobileRefBibleSearchItem; only the conditions differ.
	        return callEndpoint("GetMobileRefBibleSearchItem", buildCommonParams(business)).toApiResult();
	    }

	    /**
	     * 获取申请中的数量
	     * @param strJson
	     * @param strBaseItem
	     * @return
	     */
	    public Result getCommissionApplyListInfo(String strJson, String strBaseItem) {
	        XmlBuilder params = new XmlBuilder();
	        params.put("strJson", strJson);
	        params.put("strBaseItem", strBaseItem);
	        params.put("strFormat", "json");
	        // Count read in the commission group.
	        return callService("Get_CommissionApplyListInfo", params).toApiResult();
		}
	    
	    public Result getTopScanCodeRegBag(String strJson, String strBaseItem) {
	    	// From here to the end of the outer class, every call sends the same three parts
	    	// (strJson, strBaseItem, strFormat=json) to the city service.
	    	XmlBuilder params = new XmlBuilder();
	    	params.put("strJson", strJson);
	    	params.put("strBaseItem", strBaseItem);
	    	params.put("strFormat", "json");
	    	return callService("GetTopScanCodeRegBag", params).toApiResult();
		}
	    
	    public Result savePaperUnOnlineRecord(String strJson, String strBaseItem) {
	    	XmlBuilder params = new XmlBuilder();
	    	params.put("strJson", strJson);
	    	params.put("strBaseItem", strBaseItem);
	    	params.put("strFormat", "json");
	    	// Save for a paper record not yet online; editPaperOnlineRecord handles the online
	    	// case.
	    	return callService("SavePaperUnOnlineRecord", params).toApiResult();
		}
	    
	    public Result editPaperOnlineRecord(String strJson, String strBaseItem) {
	    	XmlBuilder params = new XmlBuilder();
	    	params.put("strJson", strJson);
	    	params.put("strBaseItem", strBaseItem);
	    	params.put("strFormat", "json");
	    	return callService("EditPaperOnlineRecord", params).toApiResult();
		}

	    public Result modifyContractPaperConfirm(String strJson, String strBaseItem) {
	    	XmlBuilder params = new XmlBuilder();
	    	params.put("strJson", strJson);
	    	params.put("strBaseItem", strBaseItem);
	    	params.put("strFormat", "json");
	    	// Confirmation and report calls come in pairs: a Modify method writes and a matching
	    	// Get...List method reads.
	    	return callService("ModifyContractPaperConfirm", params).toApiResult();
	    }
	    
	    public Result modifyContractAdjustConfirm(String strJson, String strBaseItem) {
	    	XmlBuilder params = new XmlBuilder();
	    	params.put("strJson", strJson);
	    	params.put("strBaseItem", strBaseItem);
	    	params.put("strFormat", "json");
	    	return callService("ModifyContractAdjustConfirm", params).toApiResult();
		}

	    public Result getContractAdjustConfirmList(String strJson, String strBaseItem) {
	    	XmlBuilder params = new XmlBuilder();
	    	params.put("strJson", strJson);
	    	params.put("strBaseItem", strBaseItem);
	    	params.put("strFormat", "json");
	    	return callService("GetContractAdjustConfirmList", params).toApiResult();
		}

	    public Result modifyContractAdjustReport(String strJson, String strBaseItem) {
	    	XmlBuilder params = new XmlBuilder();
	    	params.put("strJson", strJson);
	    	params.put("strBaseItem", strBaseItem);
	    	params.put("strFormat", "json");
	    	return callService("ModifyContractAdjustReport", params).toApiResult();
		}

	    public Result getContractAdjustReportList(String strJson, String strBaseItem) {
	    	XmlBuilder params = new XmlBuilder();
	    	params.put("strJson", strJson);
	    	params.put("strBaseItem", strBaseItem);
	    	params.put("strFormat", "json");
	    	return callService("GetContractAdjustReportList", params).toApiResult();
		}

	    public Result modifyContractReport(String strJson, String strBaseItem) {
	    	XmlBuilder params = new XmlBuilder();
	    	params.put("strJson", strJson);
	    	params.put("strBaseItem", strBaseItem);
	    	params.put("strFormat", "json");
	    	return callService("ModifyContractReport", params).toApiResult();
		}
	    
	    public Result getContractReportList(String strJson, String strBaseItem) {
	    	XmlBuilder params = new XmlBuilder();
	    	params.put("strJson", strJson);
	    	params.put("strBaseItem", strBaseItem);
	    	params.put("strFormat", "json");
	    	return callService("GetContractReportList", params).toApiResult();
		}
	    
	    public Result modifyContractConfirm(String strJson, String strBaseItem) {
	    	XmlBuilder params = new XmlBuilder();
	    	params.put("strJson", strJson);
	    	params.put("strBaseItem", strBaseItem);
	    	params.put("strFormat", "json");
	    	return callService("ModifyContractConfirm", params).toApiResult();
	    	}
	    
	    public Result getContractConfirmList(String strJson, String strBaseItem) {
	    	XmlBuilder params = new XmlBuilder();
	    	params.put("strJson", strJson);
	    	params.put("strBaseItem", strBaseItem);
	    	params.put("strFormat", "json");
	    	return callService("GetContractConfirmList", params).toApiResult();
		}

	    public Result deleteEnclosureFiles(String strJson, String strBaseItem) {
	    	XmlBuilder params = new XmlBuilder();
	    	params.put("strJson", strJson);
	    	params.put("strBaseItem", strBaseItem);
	    	params.put("strFormat", "json");
	    	// The server method is spelled Delete_EncloureFiles; the string must stay as written
	    	// for dispatch to work.
	    	return callService("Delete_EncloureFiles", params).toApiResult();
		}
		
	    public Result removeMsgSession(String strJson, String strBaseItem) {
	    	XmlBuilder params = new XmlBuilder();
	    	params.put("strJson", strJson);
	    	params.put("strBaseItem", strBaseItem);
	    	params.put("strFormat", "json");
	    	// Removes a message session; getMsgSession reads the same sessions.
	    	return callService("RemoveMsgSession", params).toApiResult();
		}
	    
	    public Result getMsgSession(String strJson, String strBaseItem) {
	    	XmlBuilder params = new XmlBuilder();
	    	params.put("strJson", strJson);
	    	params.put("strBaseItem", strBaseItem);
	    	params.put("strFormat", "json");
	    	return callService("GetMsgSession", params).toApiResult();
		}
	    
		public Result getRongCloudToken(String strJson, String strBaseItem) {
	    	XmlBuilder params = new XmlBuilder();
	        params.put("strJson", strJson);
	        params.put("strBaseItem", strBaseItem);
	        params.put("strFormat", "json");
	        // The token comes back inside the Result's data; nothing here stores it.
	        return callService("GetRongCloudToken", params).toApiResult();
		}

		public Result getContractAuditList(String strJson, String strBaseItem) {
			XmlBuilder params = new XmlBuilder();
			params.put("strJson", strJson);
			params.put("strBaseItem", strBaseItem);
			params.put("strFormat", "json");
			return callService("Get_ContractAuditList", params).toApiResult();
		}
		
		//公客机制调整
	    public Result privateCustPullIn(String strJson, String strBaseItem) {
	    	XmlBuilder params = new XmlBuilder();
	        params.put("strJson", strJson);
	        params.put("strBaseItem", strBaseItem);
	        params.put("strFormat", "json");
	        // A -2 result does not reveal whether the server moved the customer.
	        return callService("PrivateCustPullIn", params).toApiResult();
	    }

	    
		/**
	     * 获取佣金列表
	     */
	    public Result getCommissionList(String strJson, String strBaseItem) {
	    	XmlBuilder params = new XmlBuilder();
	        params.put("strJson", strJson);
	        params.put("strBaseItem", strBaseItem);
	        params.put("strFormat", "json");
	        // Commission list read.
	        return callService("Get_CommissionList", params).toApiResult();
	    }
	
    /**
     * 移动Api
     */
    public static class MobileApi {

        /**
         * Back-reference used only to reach callService; MobileApi holds no other state.
         */
        private WebServiceClient client;

        /**
         * 构造器
         *
         * @param client WEBSERVICE服务类
         */
        private MobileApi(WebServiceClient client) {
            this.client = client;
        }

        private String getBaseItem() {
            // Rebuilt on every call from App.buildUserParams, so each request carries the user
            // parameters current at send time.
            return App.buildUserParams();
        }

        /**
         * 获取楼盘信息列表(拼音)
         *
         * @param strJson
         * @return
         */
        public Result getMobileEstateListPy(String strJson) {
            XmlBuilder params = new XmlBuilder();
            params.put("strJson", strJson);
            params.put("strBaseItem", getBaseItem());
            params.put("strFormat", "json");
            // Most MobileApi calls take only strJson; the base item always comes from getBaseItem,
            // so callers cannot supply a different user context.
            return client.callService("Get_MobileEstateList_Py", params).toApiResult();
        }

        /**
         * 关注楼盘
         *
         * @return
         */
        public Result addConcernEstate(String id, String estateName) {
            // Builds the same payload as the outer addConcernEstate but assembles the three parts
            // by hand instead of through buildCommonParams.
            DataNode business = new DataNode();
            DataNode item = new DataNode();
            item.putValue("EstateID", id);
            item.putValue("EstateName", estateName);
            List<DataNode> items = new ArrayList<DataNode>();
            items.add(item);
            business.putChildren("ConcernEstateItem", items);
            business.putValue("EmpID", App.empID);
            business.putValue("CustomerPlatform", "2");
            XmlBuilder params = new XmlBuilder();
            params.put("strJson", business.toJsonString());
            params.put("strBaseItem", getBaseItem());
            params.put("strFormat", "json");
            return client.callService("Add_ConcernEstate", params).toApiResult();
        }

        /**
         * 打开高德地图导航
         *
         * @param context
         * @param estate
         */
        public final void openAmapNavigation(Context context, String estate, String slat, String slng, String elat, String elng) {
            // 拼接起点和终点，生成导航地址
            String url = "http://m.amap.com/?from=" + slat + "," + slng + "(from)&to=" + elat + "," + elng + "(to)";
            // Start and end pairs, each as latitude then longitude, are concatenated without URL
            // encoding, so they must already be plain decimal strings; IntentUtils derives the
            // MIME type from the URL.
            IntentUtils.openUrl(context, url, IntentUtils.getMimeType(url));
        }

        /**
         * 根据楼盘ID获取楼盘户型
         *
         * @param strJson
         * @return
         */
        public Result getMobileRoomTypeByEstateId(String strJson) {
            XmlBuilder params = new XmlBuilder();
            params.put("strJson", strJson);
            params.put("strBaseItem", getBaseItem());
            params.put("strFormat", "json");
            // Three-part json request through the outer client's callService.
            return client.callService("GetMobileRoomTypeByEstateID", params).toApiResult();
        }

        /**
         * 取消关注楼盘
         *
         * @return
         */
        public Result cancelConcernEstate(String id, String estateName) {
            DataNode business = new DataNode();
            DataNode item = new DataNode();
            item.putValue("EstateID", id);
            item.putValue("EstateName", estateName);
            List<DataNode> items = new ArrayList<DataNode>();
            items.add(item);
            business.putChildren("ConcernEstateItem", items);
            business.putValue("EmpID", App.empID);
            business.putValue("CustomerPlatform", "2");
            XmlBuilder params = new XmlBuilder();
            params.put("strJson", business.toJsonString());
            params.put("strBaseItem", getBaseItem());
            params.put("strFormat", "json");
            // Mirror of the outer cancelConcernEstate with hand-built parts.
            return client.callService("Cancel_ConcernEstate", params).toApiResult();
        }

        /**
         * 根据楼盘ID获取楼盘照片
         *
         * @param strJson
         * @return
         */
        public Result getMobilePhotoByEstateId(String strJson) {
            XmlBuilder params = new XmlBuilder();
            params.put("strJson", strJson);
            params.put("strBaseItem", getBaseItem());
            params.put("strFormat", "json");
            // Photo lookup with the same three-part shape.
            return client.callService("GetMobilePhotoByEstateID", params).toApiResult();
        }

        /**
         * 获取楼盘信息列表
         *
         * @param strJson
         * @return
         */
        public Result getMobileEstateListAll(String strJson) {
            XmlBuilder params = new XmlBuilder();
            params.put("strJson", strJson);
            params.put("strBaseItem", getBaseItem());
            params.put("strFormat", "json");
            // Full list; the Expand variant below uses a separate server method.
            return client.callService("Get_MobileEstateListAll", params).toApiResult();
        }

        /**
         * 获取扩展楼盘信息
         *
         * @param strJson
         * @return
         */
        public Result getMobileEstateListAllExpand(String strJson) {
            XmlBuilder params = new XmlBuilder();
            params.put("strJson", strJson);
            params.put("strBaseItem", getBaseItem());
            params.put("strFormat", "json");
            // Expanded list variant.
            return client.callService("Get_MobileEstateListAllExpand", params).toApiResult();
        }

        /**
         * 获取当前用户所属公司下的消息列表
         *
         * @param strJson
         * @return
         */
        public Result getMobileFirstPageMsgList(String strJson) {
            XmlBuilder params = new XmlBuilder();
            params.put("strJson", strJson);
            params.put("strBaseItem", getBaseItem());
            params.put("strFormat", "json");
            // The server method string is GetMobileFistPageMsgList, which differs from the Java
            // name; only the string reaches the service.
            return client.callService("GetMobileFistPageMsgList", params).toApiResult();
        }

        /**
         * 获取当前用户的消息列表
         *
         * @param strJson
         * @return
         */
        public Result getMobileMsgList(String strJson) {
            XmlBuilder params = new XmlBuilder();
            params.put("strJson", strJson);
            params.put("strBaseItem", getBaseItem());
            params.put("strFormat", "json");
            // Message list for the current user, identified through getBaseItem.
            return client.callService("GetMobileMsgList", params).toApiResult();
        }

        /**
         * 获取用户关注的楼盘
         *
         * @param strJson
         * @return
         */
        public Result getMobileMyAttention(String strJson) {
            XmlBuilder params = new XmlBuilder();
            params.put("strJson", strJson);
            params.put("strBaseItem", getBaseItem());
            params.put("strFormat", "json");
            // Followed estates for the user identified through getBaseItem.
            return client.callService("GetMobileMyAttention", params).toApiResult();
        }

        /**
         * 获取地图模式下的楼盘信息
         *
         * @param strJson
         * @return
         */
        public Result getMobileEstateInfoByMap(String strJson) {
            XmlBuilder params = new XmlBuilder();
            params.put("strJson", strJson);
            params.put("strBaseItem", getBaseItem());
            params.put("strFormat", "json");
            // Map-mode query; any bounds or zoom data must be inside strJson, since no other
            // business part is sent.
            return client.callService("Get_MobileEstateInfoByMap", params).toApiResult();
        }

        /**
         * 根据楼盘ID及置业顾问搜索相应的置业顾问信息
         *
         * @param strJson
         * @return
         */
        public Result queryAcceptEmpInfoMobile(String strJson) {
            XmlBuilder params = new XmlBuilder();
            params.put("strJson", strJson);
            params.put("strBaseItem", getBaseItem());
            // No strFormat part here, unlike most MobileApi calls; same server method as the outer
            // queryAcceptEmpInfo.
            return client.callService("QueryAcceptEmpInfo", params).toApiResult();
        }

        /**
         * 获取用户的客户列表
         *
         * @param strJson
         * @return
         */
        public Result getMyCustomerInfoMobile(String strJson) {
            XmlBuilder params = new XmlBuilder();
            params.put("strJson", strJson);
            params.put("strBaseItem", getBaseItem());
            // No strFormat part; same server method as the outer getMyCustomerInfo.
            return client.callService("Get_MyCustomerInfo", params).toApiResult();
        }

        /**
         * 新建推荐
         *
         * @param strJson
         * @return
         */
        public Result addReferralMobile(String strJson) {
            XmlBuilder params = new XmlBuilder();
            params.put("strJson", strJson);
            params.put("strBaseItem", getBaseItem());
            params.put("strFormat", "json");
            // Same server method as the outer addReferral, but strJson is a ready string and no
            // CustomerPlatform value is added.
            return client.callService("Add_Referral", params).toApiResult();
        }

        /**
         * 获取点楼盘查询次数
         *
         * @param strJson
         * @return
         */
        public Result getEstateBrowseCountMobile(String strJson) {
            XmlBuilder params = new XmlBuilder();
            params.put("strJson", strJson);
            params.put("strBaseItem", getBaseItem());
            params.put("strFormat", "json");
            // Same server method as the outer getEstateBrowseCount, with the base item from App.
            return client.callService("Get_EstateBrowseCount", params).toApiResult();
        }

        /**
         * 获取推荐信息详情
         *
         * @param strJson
         * @return
         */
        public Result getMobileRefDetailInfo(String strJson) {
            XmlBuilder params = new XmlBuilder();
            params.put("strJson", strJson);
            params.put("strBaseItem", getBaseItem());
            params.put("strFormat", "json");
            // Detail read with json format.
            return client.callService("Get_MobileRefDetailInfo", params).toApiResult();
        }

        /**
         * 竞争联机登记
         *
         * @param strJson
         * @return
         */
        public Result getResResCustomerRecommend(String strJson) {
            XmlBuilder params = new XmlBuilder();
            params.put("strJson", strJson);
            params.put("strBaseItem", getBaseItem());
            params.put("strFormat", "json");
            // The server method string GetResResCustomerRecommend is used as written.
            return client.callService("GetResResCustomerRecommend", params).toApiResult();
        }
    }

    /**
     * HTTP请求结果返回类型
     */
    public static class ServiceResult {
        /**
         * Defaults to false and is set only by the constructors; toApiResult branches on it.
         */
        public boolean failed = false;
        public String methodName;
        /**
         * Raw JSON text from the reply, or null; getEstateTemplate and queryAcceptEstateInfo cache
         * this field directly.
         */
        public String body;
        public String errorCode;
        public String errorMessage;

        public ServiceResult(String methodName, String body) {
            this.methodName = methodName;
            this.body = body;

            // 当返回的数据为空，那么表明请求不成功
            if (body == null) {
                // A null body is the only condition checked here; any non-null text, even one that
                // is not JSON, is left for toApiResult to parse.
                this.failed = true;
                this.errorCode = "-3";
                this.errorMessage = "请求失败";
            }
        }

        // 错误结果，始终标记为失败
        public ServiceResult(String errorCode, String errorMessage, boolean failed) {
            // methodName and body stay null, so toString prints the error form.
            this.failed = true;
            this.errorMessage = errorMessage;
            this.errorCode = errorCode;
        }

        /**
         * 转换为接口调用返回类型
         * @return
         */
        public Result toApiResult() {
            // Codes callers can see: -3 for a non-200 status or a null payload, -2 for an
            // exception during the request, -1 when the payload does not parse; otherwise the code
            // and message come from the server's JSON.
            if (failed) {
                Result result = new Result();
                result.setCode(this.errorCode);
                result.setMessage(this.errorMessage);
                return result;
            } else {
                try {
                    DataNode dataNode = JsonParser.parse(body);
                    // Code and Mes are read as raw values from the top-level object; the whole
                    // tree is also attached as data so callers can read other fields.
                    Result result = new Result(dataNode.getRawValue("Code"), dataNode.getRawValue("Mes"));
                    // 附加上Json对象
                    result.setData(dataNode);
                    return result;
                } catch (Exception e) {
                    // Any exception from parsing or field access, not only malformed JSON, ends in
                    // the generic -1 result.
                    e.printStackTrace();
                    // 解析数据出错，那么错误消息直接给定
                    Result result = new Result();
                    result.setCode("-1");
                    result.setMessage("数据出问题了！");
                    return result;
                }
            }
        }

        @Override
        public String toString() {
            // A success has a null errorCode and prints the raw body; a failure prints code and
            // message on two lines, such as "ERROR CODE: -3" followed by the message.
            return this.errorCode==null ? body : String.format("ERROR CODE: %s\n%s", this.errorCode, this.errorMessage);
        }
    }

    /**
     * Limits passed to compressImage by uploadMultipart.
     */
    public static class UploadOptions {
        private int maxWidth;
        private int maxHeight;
        private int quality; // JPEG图片压缩的质量

        public UploadOptions() {
            // This is the only public constructor, so outside code starts from 1000x1000 at
            // quality 80 and adjusts through the setters.
            this(1000, 1000, 80);
        }

        private UploadOptions(int maxWidth, int maxHeight, int quality) {
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.quality = quality;
        }

        public int getMaxWidth() {
            return maxWidth;
        }

        public void setMaxWidth(int maxWidth) {
            // Zero falls back to 1000; negative values are kept and make compressImage skip
            // compression, since it requires both limits above zero.
            this.maxWidth = (maxWidth == 0) ? 1000 : maxWidth;
        }

        public int getMaxHeight() {
            return maxHeight;
        }

        public void setMaxHeight(int maxHeight) {
            // Same rule as setMaxWidth: zero becomes 1000, anything else is stored as given.
            this.maxHeight = (maxHeight == 0) ? 1000 : maxHeight;
        }

        public int getQuality() {
            return quality;
        }

        public void setQuality(int quality) {
            // Out-of-range quality such as 120 or -5 resets to 80; 0 and 100 are accepted as
            // given.
            this.quality = (quality < 0 || quality > 100) ? 80 : quality;
        }
    }

    /**
     * Overrides only the reported filename; file content and content type still come from
     * FileBody.
     */
    public static class NamedFileBody extends FileBody {
        private String partName;

        public NamedFileBody(String partName, File file) {
            super(file);
            this.partName = partName;
        }

        @Override
        public String getFilename() {
            // The part name replaces the file's base name: part "img1" with file "tmp_123.jpeg"
            // reports "img1.jpeg", and a file with no dot reports just "img1".
            return appendExtension(getFile().getName(), this.partName);
        }
    }
}
