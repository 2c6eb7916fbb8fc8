/*
 * Describes one menu entry: an integer code, a title and an optional icon, plus shared constants
 * with fixed codes. ButtonDraneRen reports the code to OnItemClickListener when the entry's button
 * is clicked.
 */
package com.cyrotor.bagencyold.old.pulldown;

import android.graphics.drawable.Drawable;

public class MenuOption {
	
	public static interface OnItemClickListener {
		void onItemClick(int code);
	}
	
	public static final MenuOption CANCEL = new MenuOption(-1, "取　消");
	public static final MenuOption DELETE = new MenuOption(0, "删　除");
	
	public static final MenuOption SELECT_PHOTO = new MenuOption(200, "选取照片");
	public static final MenuOption TAKE_PHOTO = new MenuOption(201, "拍　照");
	
	public static final MenuOption CONFIRM = new MenuOption(1, "确　认");
	
	/**
	 * Default is -1, the same code as CANCEL.
	 */
	private int code=-1;
	private String title;
	private Drawable icon;
	private int textColor;
	
	public int getTextColor() {
		return textColor;
	}

	/**
	 * Gives code -1 and no title or icon.
	 */
	public MenuOption() {
		this(-1, null, null);
	}

	public MenuOption(int code, String title) {
		this(code, title, null);
	}
	public MenuOption(int code,String title,Drawable icon){
		super();
		this.title = title;
		this.icon = icon;
		this.code=code;
	}
	public String getTitle() {
		return title;
	}
	public Drawable getIcon() {
		return icon;
	}
	public int getCode() {
		return code;
	}
	
	
}
