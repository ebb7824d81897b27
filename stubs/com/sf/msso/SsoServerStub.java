/*
 * A plain stand-in for the SSO server, for the tests and the example; it is
 * not the real server. It listens on 127.0.0.1, serves PATH, keeps users,
 * sessions and values in memory and answers MobileSsoAPI's commands with
 * RESULT and RESULTMSG in SsoParser's format.
 */
package com.sf.msso;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SsoServerStub {
	public static final String PATH = "/sso";

	private static final int UNKNOWN_USER = -1;
	private static final int WRONG_PASSWORD = -2;
	private static final int UNKNOWN_TOKEN = -3;
	private static final int NO_VALUE = -4;
	private static final int UNKNOWN_COMMAND = -5;
	/* the commands whose message MobileSsoAPI reads as a number */
	private static final List<String> NUMERIC = Arrays.asList("user_pwd_init", "user_modify_pwd", "user_search");

	private final HttpServer server;
	private final String key = newToken();
	private final Map<String, String> users = new HashMap<String, String>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, Map<String, List<String>>> values = new HashMap<String, Map<String, List<String>>>();

	public SsoServerStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		SsoServerStub stub = new SsoServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("SSO server stand-in listening at " + stub.url());
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String cmd = String.valueOf(form.get("cmd"));
		SsoParser reply = new SsoParser();
		try {
			String message = answer(cmd, form);
			reply.add("RESULT", "0");
			reply.add("RESULTMSG", message);
		} catch (Failure f) {
			reply.add("RESULT", String.valueOf(f.code));
			reply.add("RESULTMSG", NUMERIC.contains(cmd) ? String.valueOf(f.code) : "FAILED");
		}
		byte[] bytes = reply.getQuery().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String answer(String cmd, Map<String, String> form) throws Failure {
		String uid = form.get("uid");
		String token = form.get("token");
		switch (cmd) {
		case "get_key":
			return key;
		case "user_pwd_init":
			users.put(uid, form.get("pwd"));
			return "0";
		case "user_search":
			return users.containsKey(uid) ? "1" : "0";
		case "auth_id":
			checkPassword(uid, form.get("pwd"));
			return newSession(uid);
		case "reguser_session":
		case "make_simple_token":
			if (!users.containsKey(uid))
				throw new Failure(UNKNOWN_USER);
			return newSession(uid);
		case "verify_token":
			return sessionUid(token);
		case "unreg_us":
			uid = sessionUid(token);
			sessions.remove(token);
			return uid;
		case "user_modify_pwd":
			uid = sessionUid(token);
			checkPassword(uid, form.get("current_pwd"));
			users.put(uid, form.get("new_pwd"));
			return "0";
		case "put_value":
			uid = sessionUid(token);
			valuesOf(uid).computeIfAbsent(form.get("tag_name"), t -> new ArrayList<String>()).add(form.get("tag_value"));
			sessions.remove(token);
			return uid + "||" + newSession(uid);
		case "get_value":
			List<String> list = valuesOf(sessionUid(token)).get(form.get("tag_name"));
			int index = Integer.parseInt(form.get("index"));
			if (list == null || index < 0 || index >= list.size())
				throw new Failure(NO_VALUE);
			return list.get(index);
		case "user_view":
		case "get_all_values":
			uid = sessionUid(token);
			SsoParser all = new SsoParser();
			all.add("UID", uid);
			for (Map.Entry<String, List<String>> e : valuesOf(uid).entrySet())
				for (String value : e.getValue())
					all.add(e.getKey(), value);
			return all.getQuery();
		case "get_user_role_list":
		case "get_resource_permission":
		case "get_resource_list":
			/* no role data: the caller sees what arrived */
			SsoParser seen = new SsoParser();
			seen.add("UID", sessionUid(token));
			for (Map.Entry<String, String> e : form.entrySet())
				if (!e.getKey().equals("cmd") && !e.getKey().equals("token"))
					seen.add(e.getKey(), e.getValue());
			return seen.getQuery();
		}
		throw new Failure(UNKNOWN_COMMAND);
	}

	private String sessionUid(String token) throws Failure {
		String uid = sessions.get(token);
		if (uid == null)
			throw new Failure(UNKNOWN_TOKEN);
		return uid;
	}

	private Map<String, List<String>> valuesOf(String uid) {
		return values.computeIfAbsent(uid, u -> new LinkedHashMap<String, List<String>>());
	}

	private void checkPassword(String uid, String pwd) throws Failure {
		if (!users.containsKey(uid))
			throw new Failure(UNKNOWN_USER);
		if (!users.get(uid).equals(pwd))
			throw new Failure(WRONG_PASSWORD);
	}

	private String newSession(String uid) {
		String token = newToken();
		sessions.put(token, uid);
		return token;
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static class Failure extends Exception {
		final int code;

		Failure(int code) {
			this.code = code;
		}
	}
}
