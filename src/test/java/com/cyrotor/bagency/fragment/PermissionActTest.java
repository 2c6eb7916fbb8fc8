/*
 * Drives MainRequestPermissionAct directly with an intent that names the permissions to ask for
 * and a text to explain them. With the permission already granted, the screen finishes on create
 * with RESULT_OK and asks nothing. With it denied, the screen requests it under code 1. The test
 * then delivers a refusal by hand and expects the screen to finish with RESULT_CANCELED.
 */
package com.cyrotor.bagency.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.cyrotor.cces.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J29 the phone-state permission screen (nothing in the app opens it yet): granted answers OK, a refusal answers cancelled. */
@RunWith(RobolectricTestRunner.class)
public class PermissionActTest {
	/**
	 * The extras hold an array with the permissions to request and a text that explains why they
	 * are needed.
	 */
	private static Intent ask() {
		Intent intent = new Intent(App.getContext(), MainRequestPermissionAct.class);
		intent.putExtra("requestpermission", new String[] { Manifest.permission.READ_PHONE_STATE });
		intent.putExtra("explain", "拨打电话需要读取手机状态");
		return intent;
	}

	@Test
	public void grantedOrRefusedPermissionIsReported() {
		// Granting the permission on the application beforehand makes the screen's check pass, so
		// it returns before any request is made.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		MainRequestPermissionAct granted = Robolectric.buildActivity(MainRequestPermissionAct.class, ask()).create().get();
		assertTrue(granted.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(granted).getResultCode());

		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		MainRequestPermissionAct asked = Robolectric.buildActivity(MainRequestPermissionAct.class, ask()).create().get();
		assertEquals(1, shadowOf(asked).getLastRequestedPermission().requestCode);
		// Robolectric does not answer permission requests itself, so the refusal is passed to the
		// callback directly, with the same request code.
		asked.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_PHONE_STATE }, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(asked.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(asked).getResultCode());
	}
}
