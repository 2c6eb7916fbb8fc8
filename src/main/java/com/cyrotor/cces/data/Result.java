/*
 * Wraps a reply made of a code, a message and the DataNode it was read from, decides success from
 * the code, and shows failures to the user as a toast or dialog.
 */
package com.cyrotor.cces.data;

import android.content.Context;

import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;

import java.util.List;

public class Result {
	private String code;
	private String message;
	private DataNode data;

	public enum ShowMode {
		None, Toast, Dialog;
	}
	public Result() {}
	public Result(String code, String message) {
		this.code = code;
		this.message = message;
	}
	public Result(DataNode root) {
		// Reads Code and Mes from the root and keeps the whole root as data, so getObj and getRows
		// look inside it.
		this(root.getRawValue("Code"), root.getRawValue("Mes"));
		setData(root);
	}
	public static Result networkError() {
		return new Result("-1", "网络不可用");
	}
	public static Result buildListResult(String code,String message, List<DataNode> list) {
		DataNode root = new DataNode();
		root.putValue("Code", code);
		root.putValue("Mes", message);
		DataNode obj = new DataNode();
		// total is the list size as a string, e.g. "3".
		obj.putValue("total", "" + list.size());
		obj.putChildren("rows", list);
		root.putChild("Obj", obj);
		return new Result(root);
	}
	public void setData(DataNode data) {
		this.data = data;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public boolean show(Context context) {
		return show(context, ShowMode.Toast);
	}
	/**
	 * @param mode None不显示
	 */
	public boolean show(Context context, ShowMode mode) {
		// Returns false on success and true otherwise, after showing the message in the chosen
		// mode.
		if (isSuccess()) return false;
		else {
			switch (mode) {
				case None:
					break;
				case Toast:
					DialogUtils.showToast(context, message);
					break;
				case Dialog:
					DialogUtils.showAlertWithTitle(context, "提示", message, null);
					break;
			}
		}
		return true;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public boolean isSuccess() {
		// Positive codes succeed, so the "-1" from networkError fails, while isOk below accepts
		// only exactly "1".
		return NumberUtils.parseIntOrZero(code) > 0;
	}
	public boolean isOk() {
		return "1".equals(code);
	}
	public String getCode() {
		// Replaces a null code with "" on first read.
		if (code == null) code = "";
		return code;
	}
	public String getMessage() {
		return message;
	}
	public DataNode getData() {
		return data;
	}
	public DataNode getObj() {
		return data.getChild("Obj");
	}
	public List<DataNode> getRows() {
		return data.getChildren("Obj");
	}
}
