/*
 * Wraps one server reply as a status code, a message and the parsed data tree, where success means
 * code "200". The getters read named children of that tree, and showErrorMode turns a failed reply
 * into a dialog or a toast.
 */
package com.cyrotor.bagencyold.old.api;

import android.content.Context;

import com.cyrotor.cces.data.DataNode;
import com.alvafen.util.UiUtils;

import java.util.List;

public class ApiResult
{
	public static enum DisplayMode
	{
		None, Toast, Dialog
	}

	private String code;
	private String message;

	private DataNode data;

	public ApiResult()
	{
	}

	/**
	 * Code and message come from the RtnCode and RtnMsg fields, and the whole node is kept as
	 * data.
	 */
	public ApiResult(DataNode dn)
	{
		this.code = dn.getRawValue("RtnCode");
		this.message = dn.getRawValue("RtnMsg");
		this.data = dn;
	}

	public ApiResult(String code, String msg)
	{
		this.code = code;
		this.message = msg;
	}

	public static ApiResult networkError()
	{
		return new ApiResult("-1", "网络异常！");
	}

	public static ApiResult unfinished()
	{
		return new ApiResult("-1", "尚未完善！");
	}

	/**
	 * Like the getters below, this needs data to be set; results built from a code and message
	 * alone hold no data.
	 */
	public void setPage(DataNode p)
	{
		data.putChild("Page", p);
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public boolean showError(Context context)
	{
		return showErrorMode(context, DisplayMode.Dialog);
	}

	/**
	 * Returns true for any code other than "200". For "401" it returns true but shows nothing, and
	 * None mode also shows nothing.
	 */
	public boolean showErrorMode(Context context, DisplayMode showMode)
	{
		if (isSuccess())
			return false;
		if (!"401".equals(code))
		{
			switch (showMode)
			{
				case Dialog:
					UiUtils.showAlertDialog(context, getMessageText(), null);
					break;

				case Toast:
					UiUtils.showToast(context, getMessageText());
					break;
			}
		}
		return true;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public void setData(DataNode data)
	{
		this.data = data;
	}

	public List<DataNode> getMenus()
	{
		return data.getChildren("menus");
	}

	public DataNode getPage()
	{
		return data.getChild("Page");
	}

	public String getContentText()
	{
		return data.getRawValue("content");
	}

	public DataNode getContentData()
	{
		return data.getChild("content");
	}

	public List<DataNode> getContentList()
	{
		return data.getChildren("content");
	}

	public boolean isSuccess()
	{
		return "200".equals(code);
	}

	public String getMessageText()
	{
		return message;
	}

	public DataNode getData()
	{
		return data;
	}
}
