/*
 * Checks local token storage through TokenProvider without calling the server: MobileSsoAPI stores
 * the token encrypted, while DatabaseAccess stores and reads it as given.
 */
package com.sf.msso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TokenStorageTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final MobileSsoAPI api = new MobileSsoAPI(context, "http://127.0.0.1:9/sso");

	@Test
	public void encryptedTokenIsStoredThroughTheProvider() {
		api.setToken("alice", "token-1");
		assertEquals("token-1", api.getToken());
		// DatabaseAccess reads back something other than the token, so the API stored the enc
		// form.
		assertNotEquals("token-1", new DatabaseAccess(context).getToken());
		assertEquals(0, api.deleteToken());
		assertNull(api.getToken());
	}

	@Test
	public void plainTokenIsStoredThroughTheProvider() {
		DatabaseAccess db = new DatabaseAccess(context);
		db.setToken("bob", "plain");
		assertEquals("plain", db.getToken());
		assertEquals(1, db.deleteToken());
		assertNull(db.getToken());
	}

	@Test
	public void encThenDecGivesTheTokenBack() {
		assertEquals("token-2", api.dec(api.enc("token-2")));
		// enc turns null into null and records SSO error code -9001.
		assertNull(api.enc(null));
		assertEquals(-9001, api.getLastSSOErrorCode());
	}
}
