/*
 * Checks MobileSsoAPI end to end against a fresh SsoServerStub started before each test, with user
 * alice given the password secret. The tests expect text-returning calls to give a token, a uid or
 * SsoParser-formatted data on success, and "FAILED" with a negative getLastSSOErrorCode when the
 * server refuses. Numeric calls are expected to return the server's number directly.
 */
package com.sf.msso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobileSsoAPIServerTest {
	private static final String CIP = "127.0.0.1";
	/**
	 * The hyphen and the non-ASCII letters check that a value survives SsoParser's format and the
	 * HTTP form encoding in both directions.
	 */
	private static final String VALUE = "blue-green \uCCAD\uB85D";

	private final Context context = RuntimeEnvironment.getApplication();
	private SsoServerStub server;
	private MobileSsoAPI api;

	@Before
	public void startServer() throws IOException {
		server = new SsoServerStub(0);
		api = new MobileSsoAPI(context, server.url());
		assertEquals(0, api.andrsso_userPwdInit("alice", "secret", 0, CIP));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Returns the new session token, or "FAILED" when the server refuses the password.
	 */
	private String logIn(String pwd) throws IOException {
		return api.andrsso_authID("alice", pwd, "1", CIP, null);
	}

	@Test
	public void getKey() throws IOException {
		String key = api.andrsso_init();
		assertEquals(0, api.getLastSSOErrorCode());
		assertTrue(key.length() > 0);
	}

	@Test
	public void logInVerifyAndLogOut() throws IOException {
		String token = logIn("secret");
		assertEquals("alice", api.andrsso_verifyToken(token, CIP, null));
		assertEquals("alice", api.andrsso_unregUserSession(token, CIP));
		// After unregistering, the server no longer knows the token, so verifying it fails.
		assertEquals("FAILED", api.andrsso_verifyToken(token, CIP, null));
		assertTrue(api.getLastSSOErrorCode() < 0);
	}

	@Test
	public void sessionWithoutPassword() throws IOException {
		String session = api.andrsso_regUserSession("alice", CIP, "1", "sec".getBytes());
		String simple = api.andrsso_makeSimpleToken("1.0", "alice", CIP, null);
		assertEquals("alice", api.andrsso_verifyToken(session, CIP, null));
		assertEquals("alice", api.andrsso_verifyToken(simple, CIP, null));
	}

	@Test
	public void sessionValues() throws IOException {
		String token = logIn("secret");
		api.setToken("alice", token);
		assertEquals("SUCCESS", api.andrsso_putValue("color", VALUE));
		String newToken = api.getToken();
		// Putting a value makes the server issue a new session token, which the API stores in
		// place of the one set above.
		assertNotEquals(token, newToken);
		assertEquals("alice", api.andrsso_verifyToken(newToken, CIP, null));
		assertEquals(VALUE, api.andrsso_getValue("color", 0, newToken, CIP, null));
		SsoParser all = new SsoParser(api.andrsso_getAllValues(newToken, CIP, null));
		assertEquals("alice", all.search("UID"));
		assertEquals(VALUE, all.search("color"));
	}

	@Test
	public void userAdministration() throws IOException {
		assertEquals(1, api.andrsso_userSearch("alice"));
		assertEquals(0, api.andrsso_userSearch("nobody"));
		// Logs in inline to get a token; the password change must return 0 before the old password
		// is refused below.
		assertEquals(0, api.andrsso_userModifyPwd(logIn("secret"), "secret", "changed", CIP));
		assertEquals("FAILED", logIn("secret"));
		assertTrue(api.getLastSSOErrorCode() < 0);
		String token = logIn("changed");
		assertEquals(0, api.getLastSSOErrorCode());
		assertEquals("alice", new SsoParser(api.andrsso_userView(token, CIP)).search("UID"));
	}

	@Test
	public void rbacCallsSendTheirFields() throws IOException {
		String token = logIn("secret");
		SsoParser roles = new SsoParser(api.andrsso_getUserRoleList(token, CIP));
		assertEquals("alice", roles.search("UID"));
		assertEquals(CIP, roles.search("cip"));
		// The server keeps no role data and echoes the form fields it received, so these lookups
		// check which fields each RBAC call sends.
		SsoParser permission = new SsoParser(api.andrsso_getResourcePermission("ou=app", token, CIP, "1"));
		assertEquals("ou=app", permission.search("srdn"));
		assertEquals("1", permission.search("rolesearch"));
		SsoParser list = new SsoParser(api.andrsso_getResourceList("ou=base", "sub", token, "read", CIP, "0"));
		assertEquals("ou=base", list.search("base"));
		assertEquals("sub", list.search("scope"));
		assertEquals("read", list.search("permission"));
	}

	@Test
	public void errors() throws IOException {
		assertEquals("FAILED", logIn("wrong"));
		assertTrue(api.getLastSSOErrorCode() < 0);

		// A path the server doesn't serve makes andrsso_init return null and records HTTP 404.
		MobileSsoAPI wrongPath = new MobileSsoAPI(context, server.url().replace(SsoServerStub.PATH, "/wrong"));
		assertNull(wrongPath.andrsso_init());
		assertEquals(404, wrongPath.getLastHttpErrorCode());

		// Once the server is stopped the connection fails, and andrsso_init returns null instead
		// of throwing.
		server.stop();
		assertNull(new MobileSsoAPI(context, server.url()).andrsso_init());
	}
}
