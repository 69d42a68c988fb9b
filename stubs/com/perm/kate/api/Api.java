// Stand-in for the Kate VK API's com.perm.kate.api.Api (VK API calls), not the real library.
package com.perm.kate.api;

import java.util.ArrayList;
import java.util.Collection;

/** Answers only with the account signed in on this device (see Auth.setSignedInAccount). */
public class Api {

	private final String access_token;

	public Api(String access_token, String api_id) {
		this.access_token = access_token;
	}

	/**
	 * The profiles of the given user ids. Only the signed-in account is known; a missing token or
	 * any other id fails with an Exception.
	 */
	public ArrayList<User> getProfiles(Collection<Long> uids, Collection<String> domains, String fields,
			String name_case, String captcha_key, String captcha_sid) throws Exception {
		if (access_token == null || access_token.length() == 0) {
			throw new Exception("User authorization failed: no access_token passed");
		}
		ArrayList<User> users = new ArrayList<User>();
		if (uids != null) {
			for (Long uid : uids) {
				// fields, name_case and the captcha are ignored; only first_name and sex come
				// back, whatever fields asks for.
				User user = uid == null ? null : Auth.signedInUser(uid.longValue());
				if (user == null) {
					throw new Exception("Invalid user id: " + uid);
				}
				users.add(user);
			}
		}
		if (users.isEmpty()) {
			throw new Exception("No user ids given");
		}
		return users;
	}
}
