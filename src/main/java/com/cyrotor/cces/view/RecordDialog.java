package com.cyrotor.cces.view;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog showing the layout it is made with, in the given theme.
 */
public class RecordDialog extends Dialog {

	public RecordDialog(Context context, int themeRes, int layoutRes) {
		super(context, themeRes);
		setContentView(layoutRes);
	}
}
