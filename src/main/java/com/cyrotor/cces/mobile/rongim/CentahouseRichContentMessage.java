/*
 * Defines an IM message content type that carries an estate card: name, address, price, image
 * path, link, ID and free text, plus the sender's user info. For sending, encode writes the fields
 * as a UTF-8 JSON object, and the byte-array constructor reads that JSON back, so the key names in
 * both must match. Parcel transport uses writeToParcel and the Parcel constructor, which handle
 * the same eight values in the same order. Before encoding, every "[/uHEX]" token in the name,
 * address and price is replaced by the character with that code point.
 */
package com.cyrotor.cces.mobile.rongim;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IM 房源信息消息
 */
@MessageTag(value = "RCC:SimpleMsg", flag = 3)
public class CentahouseRichContentMessage extends MessageContent {

    private String imgPath;
    private String estateID;
    private String estateName;
    private String estateAddress;
    private String estatePrice;
    private String extra;
    private String url;

    /**
     * Parcelable requires this static CREATOR, which rebuilds a message through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<CentahouseRichContentMessage> CREATOR = new Parcelable.Creator<CentahouseRichContentMessage>() {

        @Override
        public CentahouseRichContentMessage createFromParcel(Parcel source) {
            return new CentahouseRichContentMessage(source);
        }

        @Override
        public CentahouseRichContentMessage[] newArray(int size) {
            return new CentahouseRichContentMessage[size];
        }
    };


    /**
     * This leaves url, estateID and extra null, so encode omits those keys.
     */
    public CentahouseRichContentMessage(String estateName, String estateAddress, String price, String imagPath) {
        super();
        this.estateName = estateName;
        this.estateAddress = estateAddress;
        this.estatePrice = price;
        this.imgPath = imagPath;
    }

    public CentahouseRichContentMessage(String estateName, String estateAddress, String price, String imagPath,String url) {
        super();
        this.estateName = estateName;
        this.estateAddress = estateAddress;
        this.estatePrice = price;
        this.imgPath = imagPath;
        this.url = url;
    }



    public CentahouseRichContentMessage() {
    }

    // obtain 返回一个对象实例
    public static CentahouseRichContentMessage obtain(String estateName, String estateAddress,
                                                      String price, String imagPath) {
        return new CentahouseRichContentMessage(estateName, estateAddress, price, imagPath);
    }

    public static CentahouseRichContentMessage obtain(String estateName, String estateAddress,
                                                      String price, String imagPath,String url) {
        return new CentahouseRichContentMessage(estateName, estateAddress, price, imagPath,url);
    }

    /**
     * Keys missing from the JSON leave their fields null. On a JSONException the error is logged,
     * and fields read before it keep their values. new String uses the platform default charset,
     * which on Android is UTF-8, matching encode.
     */
    public CentahouseRichContentMessage(byte[] data) {

        String jsonStr = new String(data);
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            if (jsonObj.has("estateName")) {
                estateName = jsonObj.optString("estateName");
            }

            if (jsonObj.has("estateAddress")) {
                estateAddress = jsonObj.optString("estateAddress");
            }

            if (jsonObj.has("estatePrice")) {
                estatePrice = jsonObj.optString("estatePrice");
            }

            if (jsonObj.has("imgPath")) {
                imgPath = jsonObj.optString("imgPath");
            }
            if (jsonObj.has("url"))
                url = jsonObj.optString("url");

            if (jsonObj.has("estateID"))
                estateID = jsonObj.optString("estateID");

            if (jsonObj.has("extra"))
                extra = jsonObj.optString("extra");

            // A "user" value that is not a JSON object throws a JSONException, which the catch
            // below handles.
            if (jsonObj.has("user"))
                setUserInfo(parseJsonToUserInfo(jsonObj.getJSONObject("user")));

        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
        }

    }


    @Override
    public byte[] encode() {
        JSONObject jsonObj = new JSONObject();

        try {
            // getExpression returns null for a null name, address or price, and put then leaves
            // that key out.
            jsonObj.put("estateName", getExpression(getEstateName()));
            jsonObj.put("estateAddress", getExpression(getEstateAddress()));
            // org.json's put removes the key when the value is null, so an unset image path, url,
            // ID or extra is left out too.
            jsonObj.put("imgPath", getImagPath());
            jsonObj.put("estatePrice",getExpression(getEstateAprice()));
            jsonObj.put("url",getUrl());
            jsonObj.put("estateID",getEstateID());
            jsonObj.put("extra",getExtra());
            if (getJSONUserInfo() != null)
                jsonObj.putOpt("user", getJSONUserInfo());
        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
        }

        try {
            // Every Java platform must support UTF-8, so the empty array below is only a fallback.
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return new byte[0];

    }

    /**
     * Turns hex digits into a code point's chars: "41" gives "A", and "1F600" lies outside the
     * BMP, so toChars returns a surrogate pair. Digits that overflow int throw
     * NumberFormatException, and values above 0x10FFFF make toChars throw
     * IllegalArgumentException; encode catches neither.
     */
    private String toExpressionChar(String unicode) {
        int data = Integer.parseInt(unicode, 16);

        char[] chars = Character.toChars(data);

        String str = String.valueOf(chars);

        return str;

    }


    private String getExpression(String entity) {
        if (entity == null)
            return null;

        // Matches "[/u", then one or more hex digits, then "]", with the digits in group 1. For
        // example, "Room [/u41]1" becomes "Room A1", and text without tokens comes back unchanged.
        String regex = "\\[/u([0-9A-Fa-f]+)\\]";

        Pattern pattern = Pattern.compile(regex);

        Matcher matcher = pattern.matcher(entity);

        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            String group = matcher.group(1);
            matcher.appendReplacement(sb, toExpressionChar(group));
        }
        matcher.appendTail(sb);
        Log.d("getExpression--", sb.toString());
        return sb.toString();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcels are read by position, so this order must match the Parcel constructor exactly; a
        // new field goes at the same position in both.
        ParcelUtils.writeToParcel(dest, estateName);
        ParcelUtils.writeToParcel(dest, estateAddress);
        ParcelUtils.writeToParcel(dest, estatePrice);
        ParcelUtils.writeToParcel(dest, imgPath);
        ParcelUtils.writeToParcel(dest,url);
        ParcelUtils.writeToParcel(dest,estateID);
        ParcelUtils.writeToParcel(dest,extra);
        ParcelUtils.writeToParcel(dest, getUserInfo());

    }

    protected CentahouseRichContentMessage(Parcel in) {

        estateName = ParcelUtils.readFromParcel(in);
        estateAddress = ParcelUtils.readFromParcel(in);
        estatePrice = ParcelUtils.readFromParcel(in);
        imgPath = ParcelUtils.readFromParcel(in);
        url = ParcelUtils.readFromParcel(in);
        estateID = ParcelUtils.readFromParcel(in);
        extra = ParcelUtils.readFromParcel(in);
        setUserInfo(ParcelUtils.readFromParcel(in, UserInfo.class));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }


    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImagPath() {
        return imgPath;
    }

    public void setImagPath(String ImagPath) {
        this.imgPath = ImagPath;
    }

    /**
     * The price getter and setter map to the "estatePrice" JSON key.
     */
    public String getEstateAprice() {
        return estatePrice;
    }

    public void setEstateAprice(String aprice) {
        this.estatePrice = aprice;
    }

    public String getEstateAddress() {
        return estateAddress;
    }

    public void setEstateAddress(String estateAddress) {
        this.estateAddress = estateAddress;
    }

    public String getEstateName() {
        return estateName;
    }

    public void setEstateName(String estateName) {
        this.estateName = estateName;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * estateID and extra have no constructor or obtain parameter, so they come only from these
     * setters, decoded JSON or a parcel.
     */
    public String getEstateID() {
        return estateID;
    }

    public void setEstateID(String estateID) {
        this.estateID = estateID;
    }

}
