package com.cyrotor.cces;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.cyrotor.cces.data.DataNode;

/**
 * Follows the phone state of a call the app placed: pendingData is the record dialled (set just
 * before dialling); it is let go when that call is over.
 */
public class PhoneCallReceiver extends BroadcastReceiver {

	/** The record whose number the app is dialling, null when none. */
	public static DataNode pendingData;

	private static boolean inCall;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			return;
		}
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			inCall = true;
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state) && inCall) {
			inCall = false;
			pendingData = null;
		}
	}
}
