/*
 * Runs one session through MobileSsoAPI against an SsoServerStub on a free local port, printing
 * each call's result and error codes. It sets alice's password, logs in, stores the token, stores
 * and reads a value, checks the token and user data, then ends the session and deletes the stored
 * token.
 */
package com.sf.msso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/*
 * The library's example: an app's walk through MobileSsoAPI against the SSO
 * server stand-in. Run with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	private MobileSsoAPI api;

	/**
	 * Returns the result as text so a token can be passed to the next call; a null result prints
	 * and returns as "null".
	 */
	private String show(String call, Object result) {
		System.out.println(call + " -> " + result + " (SSO error " + api.getLastSSOErrorCode()
				+ ", HTTP " + api.getLastHttpErrorCode() + ")");
		return String.valueOf(result);
	}

	@Test
	public void walk() throws Exception {
		SsoServerStub server = new SsoServerStub(0);
		api = new MobileSsoAPI(RuntimeEnvironment.getApplication(), server.url());
		String cip = "127.0.0.1";

		show("andrsso_userPwdInit", api.andrsso_userPwdInit("alice", "secret", 0, cip));
		String token = show("andrsso_authID", api.andrsso_authID("alice", "secret", "1", cip, null));
		show("setToken", api.setToken("alice", token));
		show("andrsso_putValue", api.andrsso_putValue("color", "blue"));
		// Putting a value makes the server issue a new session token, which the API stores, so the
		// token is read back before the later calls use it.
		token = api.getToken();
		show("andrsso_getValue", api.andrsso_getValue("color", 0, token, cip, null));
		show("andrsso_getAllValues", api.andrsso_getAllValues(token, cip, null));
		show("andrsso_verifyToken", api.andrsso_verifyToken(token, cip, null));
		show("andrsso_userView", api.andrsso_userView(token, cip));
		show("andrsso_getUserRoleList", api.andrsso_getUserRoleList(token, cip));
		show("andrsso_unregUserSession", api.andrsso_unregUserSession(token, cip));
		show("deleteToken", api.deleteToken());
		server.stop();
	}
}
