package com.cyrotor.cces.util.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The remembered password: LoginFragment stores the cipher text and the key, and reads the password back. */
@RunWith(RobolectricTestRunner.class)
public class DesCipherTest {

	@Test
	public void passwordStoredAsLoginFragmentStoresItReadsBack() {
		// LoginFragment: Password = getInstance().encrypt(pwd); PasswordKey = getInstance().getKey()
		String stored = DesCipher.getInstance().encrypt("密码abc123");
		String key = DesCipher.getInstance().getKey();
		assertFalse(stored.contains("abc123"));
		assertEquals("密码abc123", DesCipher.decrypt(stored, key));

		// nothing remembered yet, or a value that is no cipher text: an empty password box
		assertEquals("", DesCipher.decrypt("", ""));
		assertEquals("", DesCipher.decrypt("not-cipher", key));
	}
}
