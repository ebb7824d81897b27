/*
 * Client for an SSO server reached by HTTP POST at the URL given to the constructor, plus local
 * storage of an encrypted session token. Each andrsso_ method packs a command name and its
 * arguments into a Hashtable. postDataExcute posts them as a UTF-8 form and hands a 200 reply to
 * parseResponseMsg, which returns the RESULTMSG field and records RESULT. The last HTTP status and
 * last SSO result code live in static fields, so every instance shares them and they reflect only
 * the latest call. setToken encrypts with enc before inserting through the content provider,
 * getToken decrypts with dec, and andrsso_putValue replaces the stored row with the uid and token
 * the server returns.
 */
package com.sf.msso;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

public class MobileSsoAPI {
	private Context context = null;

	private static final String _ID = "_id";
	private static final String UID = "uid";
	private static final String TOKEN = "token";

	/**
	 * Returned by the static getTokenKey; nothing else in this class reads it.
	 */
	private static String ssoTokenKey = "ANDRSSOKEY";
	private String m_Url = "";
	/**
	 * Both codes are static, so a call on one instance overwrites what another instance reports.
	 * The HTTP code starts at 200 before any request.
	 */
	private static int nLastSSOErrorCode = 0;
	private static int nLastHTTPErrorCode = 200;
	/**
	 * Recorded as the SSO code when enc or dec receives null.
	 */
	private final int nSsoTokenNull = -9001;

	/**
	 * The key and IV bytes come from these strings via getBytes in the platform default charset. A
	 * stored token only decrypts if enc and dec use the same pair.
	 */
	private final String encKey = "YOUR_16_BYTE_KEY";
	String strInitialVector = "YOUR_16_BYTE_IV!";

	public MobileSsoAPI(Context _context, String url) {
		context = _context;
		m_Url = url;
	}

	public static String getTokenKey() {
		return ssoTokenKey;
	}

	/* ------------------------------------------------------------------------- */
	/*
	 * Client Running API
	 */
	/* ------------------------------------------------------------------------- */
	public String andrsso_init() throws IllegalStateException, IOException {
		String ret = null;

		// get_key is the only field sent. The result is the reply's RESULTMSG, or null on any
		// failure.
		Hashtable<String, String> ht = new Hashtable<String, String>();
		ht.put("cmd", "get_key");

		ret = postDataExcute(ht);

		return ret;
	}

	public String andrsso_makeSimpleToken(String version, String uid,
			String cip, byte[] secId) {
		String strSecId = null;
		// A non-null secId is turned into a String in the platform default charset before
		// SsoUtil.checkNull, and a null array is sent as an empty secId. The other methods taking
		// secId repeat this step.
		if (secId == null)
			strSecId = "";
		else
			strSecId = SsoUtil.checkNull(new String(secId));

		String ret = null;

		Hashtable<String, String> ht = new Hashtable<String, String>();
		ht.put("cmd", "make_simple_token");
		ht.put("version", version);
		ht.put("uid", uid);
		ht.put("cip", cip);
		ht.put("secId", strSecId);

		ret = postDataExcute(ht);

		return ret;
	}

	public String andrsso_regUserSession(String uid, String clientIP,
			String overwriteOption, byte[] secId) {
		String strSecId = null;
		if (secId == null)
			strSecId = "";
		else
			strSecId = SsoUtil.checkNull(new String(secId));

		String ret = null;

		Hashtable<String, String> ht = new Hashtable<String, String>();
		ht.put("cmd", "reguser_session");
		// uid and clientIP must be non-null, since they are trimmed before the request is built.
		ht.put("uid", uid.trim());
		ht.put("cip", clientIP.trim());
		ht.put("overwrite", overwriteOption);
		ht.put("secId", strSecId);

		ret = postDataExcute(ht);

		return ret;
	}

	public String andrsso_authID(String uid, String pwd, String overwrite,
			String cip, byte[] secId) throws IllegalStateException, IOException {
		String strSecId = null;
		if (secId == null)
			strSecId = "";
		else
			strSecId = SsoUtil.checkNull(new String(secId));

		String ret = null;

		Hashtable<String, String> ht = new Hashtable<String, String>();
		ht.put("cmd", "auth_id");
		ht.put("uid", uid.trim());
		// The password is trimmed like the uid, so leading and trailing spaces are not sent.
		ht.put("pwd", pwd.trim());
		ht.put("overwrite", overwrite);
		ht.put("cip", cip);
		ht.put("secId", strSecId);

		ret = postDataExcute(ht);

		return ret;
	}

	public String andrsso_verifyToken(String sToken, String cip, byte[] secId)
			throws IllegalStateException, IOException {
		String strSecId = null;
		if (secId == null)
			strSecId = "";
		else
			strSecId = SsoUtil.checkNull(new String(secId));

		String ret = null;

		Hashtable<String, String> ht = new Hashtable<String, String>();
		ht.put("cmd", "verify_token");
		// The token is sent as the caller passed it, not read from storage.
		ht.put("token", sToken);
		ht.put("cip", cip);
		ht.put("secId", strSecId);

		ret = postDataExcute(ht);

		return ret;
	}

	public String andrsso_unregUserSession(String sToken, String cip)
			throws IllegalStateException, IOException {
		String ret = null;

		Hashtable<String, String> ht = new Hashtable<String, String>();
		ht.put("cmd", "unreg_us");
		ht.put("token", sToken);
		ht.put("cip", cip);

		ret = postDataExcute(ht);

		return ret;
	}

	public String andrsso_putValue(String tagName, String tagValue) {
		String ret = null;

		Hashtable<String, String> ht = new Hashtable<String, String>();
		ht.put("cmd", "put_value");
		ht.put("tag_name", tagName.trim());
		ht.put("tag_value", tagValue.trim());
		// The token sent is the decrypted one that getToken reads from local storage.
		ht.put("token", getToken());

		ret = postDataExcute(ht);
		// A null reply (network, HTTP or parse failure) or a FAILED message is returned unchanged,
		// and the stored token is left as it was.
		if (ret == null || "FAILED".equalsIgnoreCase(ret)) {
			return ret;
		}

		// StringTokenizer treats each '|' as its own delimiter and drops empty tokens. A reply
		// "u1||t1" therefore yields "u1" then "t1".
		StringTokenizer st = new StringTokenizer(ret, "||");

		String[] results = new String[st.countTokens()];
		for (int i = 0; i < results.length; i++) {
			// 0:기존 UID, 1:token
			results[i] = st.nextToken();
		}

		// Deleting first clears all stored rows, so the insert leaves the returned uid and token
		// as the only row getToken can read.
		deleteToken();
		setToken(results[0], results[1]);
		ret = "SUCCESS";

		return ret;
	}

	public String andrsso_getValue(String tagName, int index, String token,
			String cip, byte[] secId) {
		String strSecId = null;
		if (secId == null)
			strSecId = "";
		else
			strSecId = SsoUtil.checkNull(new String(secId));

		String ret = null;

		Hashtable<String, String> ht = new Hashtable<String, String>();
		ht.put("cmd", "get_value");
		ht.put("tag_name", tagName.trim());
		ht.put("index", Integer.toString(index));
		ht.put("token", token);
		ht.put("cip", cip);
		ht.put("secId", strSecId);

		ret = postDataExcute(ht);

		return ret;
	}

	public String andrsso_getAllValues(String token, String cip, byte[] secId) {
		String strSecId = null;
		if (secId == null)
			strSecId = "";
		else
			strSecId = SsoUtil.checkNull(new String(secId));

		String ret = null;

		Hashtable<String, String> ht = new Hashtable<String, String>();
		ht.put("cmd", "get_all_values");
		ht.put("token", token);
		ht.put("cip", cip);
		ht.put("secId", strSecId);

		ret = postDataExcute(ht);

		return ret;
	}

	public int andrsso_userPwdInit(String uid, String userPwd,
			int nPwdMustChangeFlag, String clientIP) {
		int ret = -1;

		Hashtable<String, String> ht = new Hashtable<String, String>();
		ht.put("cmd", "user_pwd_init");
		ht.put("uid", uid.trim());
		ht.put("pwd", userPwd.trim());
		ht.put("pwd_change_flag", String.valueOf(nPwdMustChangeFlag));
		ht.put("cip", clientIP);

		try {
			String retStr = postDataExcute(ht);
			// RESULTMSG is parsed as the result code. parseInt(null) also throws
			// NumberFormatException, so a failed request leaves -1.
			ret = Integer.parseInt(retStr);
		} catch (NumberFormatException e) {
			Log.d("MSSOAPI", e.getMessage());
		}

		return ret;
	}

	public int andrsso_userModifyPwd(String token, String currentPwd,
			String newPwd, String clientIP) {
		int ret = -1;

		Hashtable<String, String> ht = new Hashtable<String, String>();
		ht.put("cmd", "user_modify_pwd");
		ht.put("token", token);
		ht.put("current_pwd", currentPwd.trim());
		ht.put("new_pwd", newPwd.trim());
		ht.put("cip", clientIP);

		try {
			String retStr = postDataExcute(ht);
			ret = Integer.parseInt(retStr);
		} catch (NumberFormatException e) {
			Log.d("MSSOAPI", e.getMessage());
		}

		return ret;
	}

	public int andrsso_userSearch(String uid) {
		int ret = -1;

		Hashtable<String, String> ht = new Hashtable<String, String>();
		ht.put("cmd", "user_search");
		ht.put("uid", uid.trim());
		try {
			String retStr = postDataExcute(ht);
			ret = Integer.parseInt(retStr);
		} catch (NumberFormatException e) {
			Log.d("MSSOAPI", e.getMessage());
		}

		return ret;
	}

	public String andrsso_userView(String token, String cip) {
		// The initial "" is replaced by postDataExcute's result, so a failure returns null, not
		// "".
		String ret = "";

		Hashtable<String, String> ht = new Hashtable<String, String>();
		ht.put("cmd", "user_view");
		ht.put("token", token);
		ht.put("cip", cip);

		ret = postDataExcute(ht);

		return ret;
	}

	/* ------------------------------------------------------------------------- */
	/*
	 * RBAC API
	 */
	/* ------------------------------------------------------------------------- */

	public String andrsso_getUserRoleList(String token, String cip) {
		String ret = "";

		Hashtable<String, String> ht = new Hashtable<String, String>();

		ht.put("cmd", "get_user_role_list");
		ht.put("token", token);
		ht.put("cip", cip);

		ret = postDataExcute(ht);

		return ret;
	}

	public String andrsso_getResourcePermission(String srdn, String token,
			String cip, String roleSearch) {
		String ret = "";

		Hashtable<String, String> ht = new Hashtable<String, String>();

		ht.put("cmd", "get_resource_permission");
		ht.put("srdn", srdn);
		ht.put("token", token);
		ht.put("cip", cip);
		ht.put("rolesearch", roleSearch);

		ret = postDataExcute(ht);

		return ret;
	}

	public String andrsso_getResourceList(String base, String scope,
			String token, String permission, String cip, String roleSearch) {
		String ret = "";

		Hashtable<String, String> ht = new Hashtable<String, String>();

		ht.put("cmd", "get_resource_list");
		ht.put("base", base);
		ht.put("scope", scope);
		ht.put("token", token);
		ht.put("permission", permission);
		ht.put("cip", cip);
		ht.put("rolesearch", roleSearch);

		ret = postDataExcute(ht);

		return ret;
	}

	private String postDataExcute(Hashtable<String, String> ht) {
		// A new client is built for each call and shut down in finally, so no connection outlives
		// a request.
		HttpClient httpClient = new DefaultHttpClient();

		// Both the connection and each socket read wait at most 15000 ms.
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 15000);
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
				15000);

		HttpPost httpPost = new HttpPost(m_Url);

		HttpResponse httpResponse = null;
		String sRet = null;
		try {
			int argsCnt = ht.size();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					argsCnt);
			// Hashtable enumeration order is unspecified, so the order of fields in the posted
			// body is not fixed.
			Enumeration<String> en = ht.keys();

			String key = null;
			while (en.hasMoreElements()) {
				key = en.nextElement();

				nameValuePairs.add(new BasicNameValuePair(key, ht.get(key)));
			}
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			httpResponse = httpClient.execute(httpPost);
			// -8000 marks a request that produced no usable HTTP status. It is also set for
			// protocol and I/O errors below.
			if (httpResponse == null) {
				setLastHttpErrorCode(-8000);
				return sRet;
			}

			// Only a 200 reply is parsed. For other statuses the status is recorded and null is
			// returned, leaving the SSO code from an earlier call in place.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				sRet = parseResponseMsg(httpResponse);
				setLastHttpErrorCode(httpResponse.getStatusLine()
						.getStatusCode());
			} else {
				setLastHttpErrorCode(httpResponse.getStatusLine()
						.getStatusCode());
			}
		} catch (ClientProtocolException e) {
			setLastHttpErrorCode(-8000);
			Log.d("MSSOAPI", e.getMessage());
		} catch (IOException e) {
			setLastHttpErrorCode(-8000);
			Log.d("MSSOAPI", e.getMessage());
		} catch (NumberFormatException e) {
			Log.d("MSSOAPI", e.getMessage());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return sRet;
	}

	private String parseResponseMsg(HttpResponse res)
			throws IllegalStateException, IOException {
		HttpEntity entity = null;

		String s = null;

		// postDataExcute calls this only after seeing a 200 status.
		if (res.getStatusLine().getStatusCode() == 200) {
			entity = res.getEntity();

			InputStream is = entity.getContent();
			setLastHttpErrorCode(res.getStatusLine().getStatusCode());

			if (is != null) {
				StringBuilder sb = new StringBuilder();

				String line;

				try {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is, "UTF-8"));

					// Each line gets a '\n' back; the final one is removed by trim below.
					while ((line = reader.readLine()) != null) {
						sb.append(line).append("\n");
					}
				} finally {
					is.close();
				}
				s = sb.toString();
			}

			// A body "RESULT-0*RESULTMSG-abc*" sets the SSO code to 0 and returns "abc". A body
			// failing SsoParser.setQuery's format check leaves the query empty, so both searches
			// return null.
			String query = s.trim();
			SsoParser p = new SsoParser();
			p.setQuery(query);

			String sResult = null;
			String sResultMsg = null;
			sResult = p.search("RESULT");
			sResultMsg = p.search("RESULTMSG");

			// The SSO code is recorded before RESULTMSG is returned, so every parsed reply updates
			// getLastSSOErrorCode.
			setLastSSOErrorCode(Integer.parseInt(sResult));

			return sResultMsg;
		} else {
			Log.d("MSSOAPI", String.valueOf(res.getStatusLine().getStatusCode()));
			setLastHttpErrorCode(res.getStatusLine().getStatusCode());

			return null;
		}
	}

	/*
	 * last Error Code 처리
	 * 
	 * 마지막 에러 코드를 확인 하기 위해 사용 되며 HTTP 에러 코드 마지막 SSO에러코드
	 */
	private void setLastSSOErrorCode(int nError) {
		nLastSSOErrorCode = nError;
	}

	public int getLastSSOErrorCode() {
		return nLastSSOErrorCode;
	}

	private void setLastHttpErrorCode(int nError) {
		nLastHTTPErrorCode = nError;
	}

	public int getLastHttpErrorCode() {
		return nLastHTTPErrorCode;
	}

	/**
	 * Encrypts with CipherUtil.encryptIvS using the fixed key and IV. A null token sets the SSO
	 * code to -9001 and returns null, while an exception is logged and yields "".
	 */
	public String enc(String sToken) {
		if (sToken == null) {
			setLastSSOErrorCode(nSsoTokenNull);
			return null;
		}
		byte[] encData = null;
		String encTokenValue = "";
		try {
			encData = CipherUtil.encryptIvS(encKey.getBytes(),
					strInitialVector.getBytes(), sToken.getBytes());
			// The cipher output becomes a String in the platform default charset. dec later calls
			// getBytes on that String to recover its input.
			if (encData != null)
				encTokenValue = new String(encData);
		} catch (Exception e) {
			Log.d("MSSOAPI", e.getMessage());
		}
		return encTokenValue;
	}

	/**
	 * Reverses enc through CipherUtil.decryptIvS with the same key and IV. Null input and
	 * exceptions are handled as in enc.
	 */
	public String dec(String sEncToken) {
		if (sEncToken == null) {
			setLastSSOErrorCode(nSsoTokenNull);
			return null;
		}
		byte[] decData = null;
		String decTokenValue = "";
		try {
			decData = CipherUtil.decryptIvS(encKey.getBytes(),
					strInitialVector.getBytes(), sEncToken.getBytes());
			if (decData != null)
				decTokenValue = new String(decData);
		} catch (Exception e) {
			Log.d("MSSOAPI", e.getMessage());
		}
		return decTokenValue;
	}

	public int setToken(String uid, String token) {
		ContentResolver cr = context.getContentResolver();

		String encToken = enc(token);

		ContentValues values = new ContentValues();
		values.put(_ID, 1);
		values.put(UID, uid);

		// The column holds enc's output, not the raw token, so reads must go through getToken
		// here.
		values.put(TOKEN, encToken);
		cr.insert(TokenProvider.CONTENT_URI, values);

		return 0;
	}

	public String getToken() {
		String ssoToken = null;
		String sTmpToken = null;
		ContentResolver cr = context.getContentResolver();

		Cursor cursor = cr.query(TokenProvider.CONTENT_URI, null, null, null,
				null);
		if (cursor == null) {
			// TODO Error 로그 출력
			return ssoToken;
		} else if (cursor.moveToFirst()) {
			// Only the first row is read. A null token column returns null without calling dec.
			int index = cursor.getColumnIndex(TOKEN);
			sTmpToken = cursor.getString(index);

			if (sTmpToken != null)
				ssoToken = dec(sTmpToken);
		}
		cursor.close();

		return ssoToken;
	}

	public int deleteToken() {
		int rows = -1;
		ContentResolver cr = context.getContentResolver();

		rows = cr.delete(TokenProvider.CONTENT_URI, null, null);
		// A positive deleted-row count is reported as 0, so 0 covers both a cleared store and an
		// empty one. Zero or negative provider results pass through unchanged.
		if (rows > 0)
			return 0;
		else
			return rows;
	}

}
