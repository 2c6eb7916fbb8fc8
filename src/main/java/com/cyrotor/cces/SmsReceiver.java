package com.cyrotor.cces;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyrotor.cces.data.DataNode;

/**
 * pendingData is the record the app is writing a message to (set just before the messages app
 * opens); it is let go once a message comes in.
 */
public class SmsReceiver extends BroadcastReceiver {

	/** The record whose number the app is messaging, null when none. */
	public static DataNode pendingData;

	@Override
	public void onReceive(Context context, Intent intent) {
		pendingData = null;
	}
}
