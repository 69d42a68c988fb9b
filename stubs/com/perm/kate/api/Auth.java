// Stand-in for the Kate VK API's com.perm.kate.api.Auth (VK sign-in URLs), not the real library.
package com.perm.kate.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * VK sign-in without VK. getUrl only builds the address of VK's login page; nothing loads it in
 * the tests. The page would end by redirecting to {@link #redirect_url} with the token in the
 * fragment; {@link #getRedirectUrlForSignedInAccount()} gives that final address for "the account
 * signed in on this device", which a test or a run sets with {@link #setSignedInAccount}; there is
 * none by default.
 */
public class Auth {

	public static String redirect_url = "https://oauth.vk.com/blank.html";

	private static Long signedInUserId;
	private static String signedInFirstName;
	private static int signedInSex;

	/** Test/run hook: the VK account signed in on this device (sex: 1 female, 2 male, 0 unknown). */
	public static synchronized void setSignedInAccount(long userId, String firstName, int sex) {
		signedInUserId = Long.valueOf(userId);
		signedInFirstName = firstName;
		signedInSex = sex;
	}

	/** Test/run hook: no VK account on this device (the default). */
	public static synchronized void clearSignedInAccount() {
		signedInUserId = null;
		signedInFirstName = null;
		signedInSex = 0;
	}

	/**
	 * Test/run hook: where the login page would redirect to. With a signed-in account:
	 * {@code redirect_url#access_token=<token>&expires_in=0&user_id=<id>}; without one:
	 * {@code redirect_url#error=access_denied&error_description=...}.
	 */
	public static synchronized String getRedirectUrlForSignedInAccount() {
		if (signedInUserId == null) {
			return redirect_url + "#error=access_denied&error_reason=user_denied&error_description=User%20denied%20your%20request";
		}
		return redirect_url + "#access_token=" + tokenFor(signedInUserId.longValue()) + "&expires_in=0&user_id="
				+ signedInUserId;
	}

	public static String getUrl(String api_id, String settings) {
		return "https://oauth.vk.com/authorize?client_id=" + api_id + "&scope=" + encode(settings)
				+ "&redirect_uri=" + encode(redirect_url) + "&display=touch&response_type=token";
	}

	public static String getSettings() {
		// A fixed short scope; Kate's Auth asks for many more permissions.
		return "friends,offline";
	}

	/**
	 * Reads access_token and user_id from the redirect address (fragment or query) and returns
	 * {token, userId}. Throws when either is missing.
	 */
	public static String[] parseRedirectUrl(String url) throws Exception {
		String token = null;
		String userId = null;
		if (url != null) {
			int start = url.indexOf('#');
			if (start < 0) {
				start = url.indexOf('?');
			}
			if (start >= 0) {
				for (String pair : url.substring(start + 1).split("&")) {
					int eq = pair.indexOf('=');
					if (eq < 0) {
						continue;
					}
					String key = pair.substring(0, eq);
					String value = pair.substring(eq + 1);
					if (key.equals("access_token")) {
						token = value;
					} else if (key.equals("user_id")) {
						userId = value;
					}
				}
			}
		}
		if (token == null || token.length() == 0 || userId == null || userId.length() == 0) {
			throw new Exception("Failed to parse redirect url " + url);
		}
		return new String[] { token, userId };
	}

	static String tokenFor(long userId) {
		return "vk-token-" + userId;
	}

	/** The signed-in account as a User, or null when the id is not the signed-in account's. */
	static synchronized User signedInUser(long userId) {
		if (signedInUserId == null || signedInUserId.longValue() != userId) {
			return null;
		}
		User user = new User();
		user.first_name = signedInFirstName;
		user.sex = Integer.valueOf(signedInSex);
		return user;
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
