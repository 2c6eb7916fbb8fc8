package com.cyrotor.cces.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyrotor.cces.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each scope is its own settings file: the city (System) and the remembered user (User) keep apart. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceScopeTest {

	@Test
	public void scopesKeepTheirOwnValuesAndAMissingKeyReadsEmpty() {
		Context context = App.getContext();
		assertEquals("", PreferenceScope.System.getString(context, "CityCode"));
		assertEquals("000", PreferenceScope.System.getStringOr(context, "CityCode", "000"));

		assertTrue(PreferenceScope.System.putString(context, "Password", "city"));
		assertTrue(PreferenceScope.User.putString(context, "Password", "user"));
		assertEquals("city", PreferenceScope.System.getString(context, "Password"));
		assertEquals("user", PreferenceScope.User.getString(context, "Password"));
		assertEquals("user", context.getSharedPreferences("User", Context.MODE_PRIVATE).getString("Password", null));

		PreferenceScope.User.putBoolean(context, "RememberPwd", true);
		assertTrue(PreferenceScope.User.getBoolean(context, "RememberPwd"));
		assertFalse(PreferenceScope.System.getBoolean(context, "RememberPwd"));

		PreferenceScope.User.remove(context, "Password");
		assertFalse(PreferenceScope.User.contains(context, "Password"));
		assertTrue(PreferenceScope.System.contains(context, "Password"));
	}
}
