// Stands in for the app's own server: the in-memory data and the /api/... routes of the stub backend (see StubBackend).
package org.obrebex.backend;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Users, categories, needs, chats, thanks, devices and files, and the JSON routes over them. Callers hold the lock. */
class Api {

	static final String PERMISSION_DENIED = "Permission denied";
	static final String USER_BLOCKED = "User is blocked";
	static final Charset UTF8 = Charset.forName("UTF-8");
	static final int MAP_LIMIT = 200;
	static final int COMPLAINTS_TO_BLOCK = 3;
	static final String DEFAULT_AVATAR = "/icons/avatar.png";

	/** A refused request: its text goes to error_text; extra keys are merged into the answer. */
	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final JSONObject extra;

		Fail(String text, JSONObject extra) {
			super(text);
			this.extra = extra;
		}
	}

	/** One request, as the HTTP side hands it over. */
	static class Req {
		String method;
		String[] seg;
		Map<String, String> query;
		byte[] body;
		String contentType;
		private JSONObject json;

		JSONObject json() throws Exception {
			if (json == null) {
				String s = new String(body, UTF8).trim();
				if (s.length() == 0) {
					json = new JSONObject();
				} else if (s.startsWith("{")) {
					json = new JSONObject(s);
				} else {
					// a form-encoded body: take the first value that is a JSON object
					for (String kv : s.split("&")) {
						String v = StubBackend.decode(kv.substring(kv.indexOf('=') + 1));
						if (v.trim().startsWith("{")) {
							json = new JSONObject(v.trim());
							break;
						}
					}
					if (json == null) throw new Fail("Bad request body", null);
				}
			}
			return json;
		}

		JSONObject root(String key) throws Exception {
			JSONObject o = json().optJSONObject(key);
			if (o == null) throw new Fail("Bad request: \"" + key + "\" expected", null);
			return o;
		}
	}

	/** The first file part of a multipart body. */
	static class Upload {
		String filename;
		byte[] bytes;
	}

	static class StoredFile {
		String type;
		byte[] bytes;
	}

	static class User {
		long id;
		String email = "", pass, name = "", phone = "", birth;
		Boolean sex;
		boolean showPhone, blocked;
		int radius = 100;
		String photo;
		Double lat, lon;
		List<String> openIds = new ArrayList<String>();
		Set<String> pushCategories = new LinkedHashSet<String>();
	}

	static class Category {
		long id;
		Category parent;
		String en, ru, icon;
		int sort;
		List<Category> children = new ArrayList<Category>();
	}

	static class NeedImage {
		long id;
		String path;
	}

	static class Need {
		long id;
		User owner;
		String name = "", description = "", custom;
		Category category;
		double lat, lon;
		int give = 1, payment = 1;
		boolean active = true, thanksDone;
		Date created = new Date(), destroy;
		List<NeedImage> images = new ArrayList<NeedImage>();
		Set<User> volunteers = new LinkedHashSet<User>();
		Set<Long> complaints = new LinkedHashSet<Long>();

		boolean blocked() {
			return complaints.size() >= COMPLAINTS_TO_BLOCK;
		}
	}

	static class Chat {
		long id, lastActivity;
		Need need;
		User owner, volunteer;
		boolean blocked;

		User other(User me) {
			return me == owner ? volunteer : owner;
		}
	}

	static class Message {
		long id;
		Chat chat;
		User sender;
		String content;
		Date created = new Date();
		boolean read;
		List<String> images = new ArrayList<String>();
	}

	static class Thank {
		Need need;
		User from, to;
	}

	static class Device {
		String os, token;
		User user;
	}

	final Map<Long, User> users = new LinkedHashMap<Long, User>();
	final Map<String, User> sessions = new HashMap<String, User>();
	final List<Category> topCategories = new ArrayList<Category>();
	final Map<String, Category> categories = new HashMap<String, Category>();
	final Map<Long, Need> needs = new LinkedHashMap<Long, Need>();
	final Map<Long, Chat> chats = new LinkedHashMap<Long, Chat>();
	final Map<Long, Message> messages = new LinkedHashMap<Long, Message>();
	final List<Thank> thanks = new ArrayList<Thank>();
	final List<Device> devices = new ArrayList<Device>();
	final Map<String, StoredFile> files = new HashMap<String, StoredFile>();
	private long userSeq, needSeq, imageSeq, chatSeq, messageSeq, fileSeq, clock;
	private final SecureRandom random = new SecureRandom();

	Api() {
		seed();
	}

	void reset() {
		users.clear();
		sessions.clear();
		topCategories.clear();
		categories.clear();
		needs.clear();
		chats.clear();
		messages.clear();
		thanks.clear();
		devices.clear();
		files.clear();
		userSeq = needSeq = imageSeq = chatSeq = messageSeq = fileSeq = clock = 0;
		seed();
	}

	/** The category tree (ids 1-3 on top, 11.. below) and the icons it points at. */
	private void seed() {
		String[][] tree = {
				{"Help", "Помощь", "Transport", "Транспорт", "Repairs", "Ремонт", "Shopping", "Покупки"},
				{"Things", "Вещи", "Clothes", "Одежда", "Furniture", "Мебель", "Books", "Книги"},
				{"Animals", "Животные", "Pet care", "Уход за животными", "Lost and found", "Потерялись и нашлись"}};
		int[] colors = {0xffd32f2f, 0xff1976d2, 0xff388e3c, 0xfff57c00, 0xff7b1fa2, 0xff0097a7, 0xff5d4037};
		long childId = 11;
		for (int i = 0; i < tree.length; i++) {
			Category top = category(i + 1, null, tree[i][0], tree[i][1], tree.length - i, colors[i]);
			topCategories.add(top);
			for (int j = 2; j < tree[i].length; j += 2) {
				top.children.add(category(childId, top, tree[i][j], tree[i][j + 1], j / 2, colors[(int) (childId % colors.length)]));
				childId++;
			}
		}
		putFile(DEFAULT_AVATAR, "image/png", StubBackend.png(64, 0xff9e9e9e, true));
	}

	private Category category(long id, Category parent, String en, String ru, int sort, int color) {
		Category c = new Category();
		c.id = id;
		c.parent = parent;
		c.en = en;
		c.ru = ru;
		c.sort = sort;
		c.icon = "/icons/category_" + id + ".png";
		putFile(c.icon, "image/png", StubBackend.png(48, color, true));
		categories.put("" + id, c);
		return c;
	}

	private void putFile(String path, String type, byte[] bytes) {
		StoredFile f = new StoredFile();
		f.type = type;
		f.bytes = bytes;
		files.put(path, f);
	}

	/** Stores an upload and returns the path it is served at. */
	String store(Upload u) {
		String type = StubBackend.imageType(u.bytes);
		String ext = type.substring(type.indexOf('/') + 1).replace("jpeg", "jpg");
		String path = "/files/" + (++fileSeq) + "." + ext;
		putFile(path, type, u.bytes);
		return path;
	}

	// ---- dispatch ----

	JSONObject handle(Req r) throws Exception {
		String[] s = r.seg;
		int n = s.length;
		String a = n > 0 ? s[0] : "", b = n > 1 ? s[1] : "";
		if (a.equals("user")) {
			if (n == 2 && b.equals("registration")) return registration(r);
			if (n == 2 && b.equals("login")) return login(r);
			if (n == 2 && b.equals("restore")) return restore(r);
			if (n == 3 && b.equals("social") && s[2].equals("registration")) return socialRegistration(r);
			if (n == 3 && b.equals("social") && s[2].equals("login")) return socialLogin(r);
			User me = me(r, b.matches("\\d+") && n == 2 ? userInfoExtra() : null);
			if (n == 3 && b.equals("social") && s[2].equals("add")) return addSocial(r, me);
			if (n == 2 && b.equals("profile")) return profile(r, me);
			if (n == 2 && b.equals("password")) return changePassword(r, me);
			if (n == 2 && b.equals("place")) return place(r, me);
			if (n == 2 && b.equals("logout")) return logout(r, me);
			if (n == 2 && b.equals("photo")) return avatar(r, me);
			if (n == 2 && b.matches("\\d+")) return userInfo(me, Long.parseLong(b));
			if (n == 3 && b.matches("\\d+") && s[2].equals("needs")) return userNeeds(me, Long.parseLong(b));
		} else if (a.equals("device") && n == 1) {
			return device(r);
		} else {
			User me = me(r, null);
			if (a.equals("categories") && n == 1) return categoriesList();
			if (a.equals("categories") && n == 2 && b.equals("subscribe")) return subscribe(r, me);
			if (a.equals("thanks") && n == 1) return thank(r, me);
			if (a.equals("thanks") && n == 2 && b.equals("must")) return mustThank(me);
			if (a.equals("search") && n == 2 && b.equals("needs")) return searchNeeds(r, me);
			if (a.equals("search") && n == 2 && b.equals("map")) return searchMap(r, me);
			if (a.equals("need")) {
				if (n == 1) return createNeed(r, me);
				if (n == 3 && b.equals("volunteer")) return respond(need(s[2]), me);
				if (n == 2) return oneNeed(r, need(b), me);
				Need need = need(b);
				if (n == 3 && s[2].equals("close")) return close(need, me);
				if (n == 3 && s[2].equals("complaint")) return complaint(need, me);
				if (n == 3 && s[2].equals("volunnteers")) return volunteers(need, me);
				if (n == 4 && s[2].equals("image")) return needImage(r, need, me, Long.parseLong(s[3]));
			}
			if (a.equals("chats") && n == 1) return chatList(me);
			if (a.equals("chats") && n == 2 && b.equals("unread")) return unread(me);
			if (a.equals("chat") && n == 2) return chatMessages(chat(b, me), me);
			if (a.equals("chat") && n == 3 && s[2].equals("block")) return blockChat(chat(b, me));
			if (a.equals("message") && n == 1) return sendMessage(r, me);
			if (a.equals("message") && n == 3 && s[2].equals("image")) return messageImage(r, me, b);
		}
		throw new Fail("Unknown request: " + r.method + " /api/" + join(s), null);
	}

	static JSONObject ok() throws Exception {
		return new JSONObject().put("error_code", "OK");
	}

	static Fail fail(String text) {
		return new Fail(text, null);
	}

	private User me(Req r, JSONObject extra) {
		String token = r.query.get("token");
		User u = token == null ? null : sessions.get(token);
		if (u == null) throw new Fail(PERMISSION_DENIED, extra);
		return u;
	}

	/** getUserInfo's listener reads data.profile before it looks at error_code. */
	private static JSONObject userInfoExtra() {
		try {
			return new JSONObject().put("data", new JSONObject().put("profile", new JSONObject()));
		} catch (Exception e) {
			return null;
		}
	}

	// ---- users and sessions ----

	private String newToken(User u) {
		String t = hex(16);
		sessions.put(t, u);
		return t;
	}

	String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	User userByEmail(String email) {
		for (User u : users.values()) {
			if (email != null && email.length() > 0 && email.equalsIgnoreCase(u.email)) return u;
		}
		return null;
	}

	private User userByOpenId(String openId) {
		for (User u : users.values()) {
			if (u.openIds.contains(openId)) return u;
		}
		return null;
	}

	private User newUser() {
		User u = new User();
		u.id = ++userSeq;
		users.put(u.id, u);
		return u;
	}

	/** Blocks a user: no more logins, and the open sessions end. */
	void block(User u) {
		u.blocked = true;
		sessions.values().removeAll(Collections.singleton(u));
	}

	int allThanks(User u) {
		int c = 0;
		for (Thank t : thanks) if (t.to == u) c++;
		return c;
	}

	int thanksFrom(User u) {
		Set<User> from = new HashSet<User>();
		for (Thank t : thanks) if (t.to == u) from.add(t.from);
		return from.size();
	}

	/** The profile as the app reads it; others see no e-mail or radius, and the phone only when shown. */
	JSONObject profile(User u, boolean self) throws Exception {
		JSONObject o = new JSONObject();
		o.put("id", u.id);
		o.put("name", u.name);
		if (self) o.put("email", u.email);
		o.put("sex", u.sex == null ? JSONObject.NULL : u.sex);
		if (u.birth != null) o.put("birth_date", u.birth);
		o.put("phone", self || u.showPhone ? u.phone : "");
		o.put("show_phone", u.showPhone);
		if (self) o.put("radius", u.radius);
		if (u.photo != null) o.put("photo", photo(u.photo));
		o.put("all_thanks", allThanks(u));
		o.put("thanks_from", thanksFrom(u));
		return o;
	}

	/** The registration and social answers: the profile fields, again under "profile", and the open_id used. */
	private JSONObject account(User u, String openId) throws Exception {
		JSONObject o = profile(u, true);
		o.put("profile", profile(u, true));
		o.put("open_id", openId == null ? "" : openId);
		return o;
	}

	static JSONObject photo(String path) throws Exception {
		return new JSONObject().put("path", path);
	}

	/** sex arrives as 0/1 (1 = male), but true/false is taken too; a missing key leaves it unchanged. */
	private static Boolean sexOf(JSONObject f, Boolean old) {
		if (!f.has("sex")) return old;
		if (f.isNull("sex")) return null;
		String v = f.optString("sex");
		return v.equals("1") || v.equalsIgnoreCase("true");
	}

	private static boolean boolOf(JSONObject f, String key, boolean old) {
		if (!f.has(key)) return old;
		String v = f.optString(key);
		return v.equals("1") || v.equalsIgnoreCase("true");
	}

	/** A D date (yyyy-MM-dd) or null. */
	static String dateOf(String s) {
		if (s == null || s.trim().length() < 10) return null;
		SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		d.setLenient(false);
		try {
			return d.format(d.parse(s.trim().substring(0, 10)));
		} catch (Exception e) {
			return null;
		}
	}

	/** A T date (yyyy-MM-dd'T'HH:mm:ssZ, +0000). */
	static String formatT(Date date) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(date);
	}

	static Date parseT(String s) {
		String[] patterns = {"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
		for (String p : patterns) {
			try {
				return new SimpleDateFormat(p, Locale.US).parse(s.trim());
			} catch (Exception e) {
				// try the next one
			}
		}
		return null;
	}

	private void fillMissing(User u, JSONObject f) {
		if (u.name.length() == 0) u.name = f.optString("name");
		if (u.email.length() == 0) u.email = f.optString("email");
		if (u.phone.length() == 0) u.phone = f.optString("phone");
		if (u.sex == null) u.sex = sexOf(f, null);
		if (u.birth == null) u.birth = dateOf(f.optString("birth"));
	}

	private JSONObject registration(Req r) throws Exception {
		JSONObject f = r.root("reg_user");
		String email = f.optString("email").trim(), pass = f.optString("pass");
		if (email.length() == 0 || pass.length() == 0) throw fail("E-mail and password are required");
		if (userByEmail(email) != null) throw fail("This e-mail is already registered");
		User u = newUser();
		u.email = email;
		u.pass = pass;
		fillMissing(u, f);
		return ok().put("token", newToken(u)).put("user", account(u, null));
	}

	private JSONObject login(Req r) throws Exception {
		JSONObject f = r.root("login_user");
		User u = userByEmail(f.optString("email").trim());
		if (u == null || u.pass == null || !u.pass.equals(f.optString("pass"))) throw fail("Wrong e-mail or password");
		if (u.blocked) throw fail(USER_BLOCKED);
		return ok().put("token", newToken(u)).put("data", new JSONObject().put("profile", profile(u, true)));
	}

	/** Registers the social account, or signs in the user who already holds its open_id. */
	private JSONObject socialRegistration(Req r) throws Exception {
		JSONObject f = r.json().optJSONObject("social_profile");
		String openId = f == null ? "" : f.optString("open_id").trim();
		if (openId.length() == 0) throw fail("open_id is required");
		User u = userByOpenId(openId);
		if (u == null) {
			u = newUser();
			u.openIds.add(openId);
		}
		if (u.blocked) throw fail(USER_BLOCKED);
		fillMissing(u, f);
		return ok().put("token", newToken(u)).put("user", account(u, openId));
	}

	private JSONObject socialLogin(Req r) throws Exception {
		JSONObject f = r.json().optJSONObject("social_login");
		String openId = f == null ? "" : f.optString("open_id").trim();
		User u = openId.length() == 0 ? null : userByOpenId(openId);
		if (u == null) throw fail("Unknown social account");
		if (u.blocked) throw fail(USER_BLOCKED);
		JSONObject acc = account(u, openId);
		return ok().put("token", newToken(u)).put("profile", acc).put("user", acc);
	}

	private JSONObject addSocial(Req r, User me) throws Exception {
		JSONObject f = r.root("social_profile");
		String openId = f.optString("open_id").trim();
		if (openId.length() == 0) throw fail("open_id is required");
		User other = userByOpenId(openId);
		if (other != null && other != me) throw fail("This social account is linked to another user");
		if (other == null) me.openIds.add(openId);
		fillMissing(me, f);
		return ok().put("data", new JSONObject().put("profile", profile(me, true)).put("open_ids", new JSONArray(me.openIds)));
	}

	/** GET reads the profile; a body with profile_user (PUT) changes the fields it carries. */
	private JSONObject profile(Req r, User me) throws Exception {
		JSONObject f = r.json().optJSONObject("profile_user");
		if (f != null) {
			if (f.has("name")) me.name = f.optString("name").trim();
			// The app sends the whole profile and drops sex and birth when they are unset: a missing key clears them.
			me.sex = sexOf(f, null);
			me.birth = dateOf(f.optString("birth"));
			String email = f.optString("email").trim();
			if (email.length() > 0 && !email.equalsIgnoreCase(me.email)) {
				if (userByEmail(email) != null) throw fail("This e-mail is already registered");
				me.email = email;
			}
			if (f.has("phone")) me.phone = f.optString("phone").trim();
			if (f.has("radius")) me.radius = Math.max(1, Math.min(100, f.optInt("radius", me.radius)));
			me.showPhone = boolOf(f, "show_phone", me.showPhone);
		}
		return ok().put("data", profile(me, true));
	}

	private JSONObject restore(Req r) throws Exception {
		String email = r.query.get("email");
		User u = email == null ? null : userByEmail(email.trim());
		if (u == null) throw fail("No user with this e-mail");
		return ok().put("message", "Instructions were sent to " + u.email);
	}

	private JSONObject changePassword(Req r, User me) throws Exception {
		JSONObject f = r.root("change_pass");
		if (me.pass != null && !me.pass.equals(f.optString("old"))) throw fail("Wrong password");
		if (f.optString("new").length() == 0) throw fail("The new password is empty");
		me.pass = f.optString("new");
		return ok();
	}

	private JSONObject place(Req r, User me) throws Exception {
		JSONObject f = r.root("user_place");
		me.lat = f.optDouble("lat", 0);
		me.lon = f.optDouble("long", 0);
		return ok();
	}

	/** Drops the device the body names and ends the session of the token. */
	private JSONObject logout(Req r, User me) throws Exception {
		String device = r.json().optString("device");
		for (Iterator<Device> it = devices.iterator(); it.hasNext(); ) {
			if (it.next().token.equals(device)) it.remove();
		}
		sessions.remove(r.query.get("token"));
		return ok();
	}

	/** With a file part the avatar is set; without one it is removed. */
	private JSONObject avatar(Req r, User me) throws Exception {
		Upload u = StubBackend.firstFile(r.contentType, r.body);
		me.photo = u == null ? null : store(u);
		return ok().put("data", new JSONObject().put("photo", me.photo == null ? JSONObject.NULL : photo(me.photo)));
	}

	private JSONObject userInfo(User me, long id) throws Exception {
		User u = users.get(id);
		if (u == null) throw new Fail("User not found", userInfoExtra());
		return ok().put("data", new JSONObject().put("profile", profile(u, u == me)));
	}

	/** Registers a device; a missing or unknown token leaves it without a user. */
	private JSONObject device(Req r) throws Exception {
		JSONObject f = r.root("device");
		String token = f.optString("token").trim();
		if (token.length() == 0) throw fail("The device token is empty");
		String session = r.query.get("token");
		User user = session == null ? null : sessions.get(session);
		Device d = null;
		for (Device x : devices) if (x.token.equals(token)) d = x;
		if (d == null) {
			d = new Device();
			d.token = token;
			devices.add(d);
		}
		d.os = f.optString("os", "android");
		d.user = user;
		return ok().put("data", new JSONObject().put("os", d.os).put("token", d.token).put("user_id", user == null ? JSONObject.NULL : (Object) user.id));
	}

	/** Pushes cannot reach GCM from here: they are logged with the three extras the app reads. */
	private void push(User to, String message, Need need, Chat chat) {
		for (Device d : devices) {
			if (d.user == to) {
				System.out.println("[stub backend] push to " + d.token + ": message=" + message + " needId=" + need.id + " chatId=" + (chat == null ? "" : "" + chat.id));
			}
		}
	}

	// ---- categories ----

	private JSONObject categoryJson(Category c, boolean withChildren) throws Exception {
		JSONObject o = new JSONObject();
		o.put("id", c.id);
		o.put("name_en", c.en);
		o.put("name_ru", c.ru);
		o.put("sort_index", c.sort);
		o.put("icon", photo(c.icon));
		if (c.parent != null) o.put("parent_id", c.parent.id);
		if (withChildren) {
			JSONArray ch = new JSONArray();
			for (Category x : c.children) ch.put(categoryJson(x, false));
			o.put("childes", ch);
		}
		return o;
	}

	private JSONObject categoriesList() throws Exception {
		JSONArray a = new JSONArray();
		for (Category c : topCategories) a.put(categoryJson(c, true));
		return ok().put("data", a);
	}

	private JSONObject subscribe(Req r, User me) throws Exception {
		JSONArray a = r.json().optJSONArray("categories");
		Set<String> ids = new LinkedHashSet<String>();
		for (int i = 0; a != null && i < a.length(); i++) {
			String id = a.optString(i);
			if (!categories.containsKey(id)) throw fail("Unknown category " + id);
			ids.add(id);
		}
		me.pushCategories = ids;
		return ok().put("data", new JSONObject().put("categories", new JSONArray(me.pushCategories)));
	}

	// ---- needs ----

	private Need need(String id) {
		Need n = id.matches("\\d+") ? needs.get(Long.parseLong(id)) : null;
		if (n == null) throw fail("Need not found");
		return n;
	}

	private static Need mine(Need n, User me) {
		if (n.owner != me) throw fail("This is not your need");
		return n;
	}

	private void apply(Need n, JSONObject f) {
		if (f.has("name")) n.name = f.optString("name").trim();
		if (n.name.length() == 0) throw fail("The name is empty");
		if (f.has("description")) n.description = f.optString("description").trim();
		if (f.has("category") || n.category == null) {
			Category c = categories.get(f.optString("category"));
			if (c == null) throw fail("Unknown category");
			n.category = c;
		}
		if (f.has("lat")) n.lat = f.optDouble("lat", 0);
		if (f.has("long")) n.lon = f.optDouble("long", 0);
		if (f.has("give")) n.give = f.optInt("give", 1) == 2 ? 2 : 1;
		if (f.has("payment")) n.payment = f.optInt("payment", 1) == 2 ? 2 : 1;
		n.active = boolOf(f, "active", n.active);
		if (f.has("dateDestroy")) n.destroy = parseT(f.optString("dateDestroy"));
	}

	JSONObject needJson(Need n, User viewer) throws Exception {
		JSONObject o = new JSONObject();
		o.put("id", n.id);
		o.put("name", n.name);
		o.put("description", n.description);
		o.put("lat", n.lat);
		o.put("long", n.lon);
		o.put("give", n.give);
		o.put("payment", n.payment);
		o.put("active", n.active);
		o.put("need_block", n.blocked());
		if (n.custom != null) o.put("custom", n.custom);
		o.put("date_create", formatT(n.created));
		o.put("date_destroy", n.destroy == null ? JSONObject.NULL : formatT(n.destroy));
		o.put("category", categoryJson(n.category, false));
		JSONArray images = new JSONArray();
		for (NeedImage i : n.images) images.put(new JSONObject().put("id", i.id).put("image", photo(i.path)));
		o.put("images", images);
		o.put("owner", profile(n.owner, n.owner == viewer));
		o.put("owner_id", n.owner.id);
		o.put("volunteers_count", n.volunteers.size());
		return o;
	}

	/** The flat search item: lt/lg, owner_id, category_id. */
	private JSONObject searchItem(Need n) throws Exception {
		JSONObject o = new JSONObject();
		o.put("id", n.id);
		o.put("name", n.name);
		o.put("description", n.description);
		o.put("lt", n.lat);
		o.put("lg", n.lon);
		o.put("owner_id", n.owner.id);
		o.put("category_id", "" + n.category.id);
		o.put("give", n.give);
		o.put("payment", n.payment);
		o.put("date_create", formatT(n.created));
		o.put("date_destroy", n.destroy == null ? JSONObject.NULL : formatT(n.destroy));
		return o;
	}

	private JSONObject createNeed(Req r, User me) throws Exception {
		JSONObject f = r.root("need_form");
		Need n = new Need();
		n.owner = me;
		apply(n, f);
		n.custom = f.has("custom") ? f.optString("custom") : null;
		n.id = ++needSeq;
		needs.put(n.id, n);
		return ok().put("need", new JSONObject().put("id", n.id)).put("data", needJson(n, me));
	}

	/** GET reads the need; a body with need_form (PUT) updates it (owner only). */
	private JSONObject oneNeed(Req r, Need n, User me) throws Exception {
		JSONObject f = r.json().optJSONObject("need_form");
		if (f != null) apply(mine(n, me), f);
		return ok().put("need", new JSONObject().put("id", n.id)).put("data", needJson(n, me));
	}

	/** The user's open needs, newest first. */
	private JSONObject userNeeds(User me, long id) throws Exception {
		User u = users.get(id);
		if (u == null) throw fail("User not found");
		JSONArray a = new JSONArray();
		List<Need> list = new ArrayList<Need>(needs.values());
		Collections.reverse(list);
		for (Need n : list) if (n.owner == u && n.active) a.put(needJson(n, me));
		return ok().put("data", a);
	}

	private JSONObject close(Need n, User me) throws Exception {
		mine(n, me).active = false;
		return ok().put("data", needJson(n, me));
	}

	private JSONObject complaint(Need n, User me) throws Exception {
		if (n.owner == me) throw fail("You cannot complain about your own need");
		n.complaints.add(me.id);
		return ok().put("data", new JSONObject().put("complaints", n.complaints.size()).put("need_block", n.blocked()));
	}

	/** The filters both searches share: open needs only, then give, payment, phrase and multi_category. */
	private boolean matches(Need n, JSONObject f) {
		if (!n.active || n.blocked() || (n.destroy != null && n.destroy.before(new Date()))) return false;
		int give = f.optInt("give", 0);
		if (give != 0 && n.give != give) return false;
		// payment "1" (the default) asks for free needs only; "0" (the "monetary relations" box) for all
		if (f.optString("payment", "0").equals("1") && n.payment != 1) return false;
		String phrase = f.optString("phrase", "").trim().toLowerCase(Locale.ROOT);
		if (phrase.length() > 0 && !(n.name + "\n" + n.description).toLowerCase(Locale.ROOT).contains(phrase)) return false;
		JSONArray cats = f.optJSONArray("multi_category");
		if (cats != null) {
			Set<String> wanted = new HashSet<String>();
			for (int i = 0; i < cats.length(); i++) wanted.add(cats.optString(i));
			boolean hit = wanted.contains("" + n.category.id) || (n.category.parent != null && wanted.contains("" + n.category.parent.id));
			for (Category c : n.category.children) hit |= wanted.contains("" + c.id);
			if (!hit) return false;
		}
		return true;
	}

	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/** Around a point (radius in km, 0 = no limit), nearest first, one page of "limit" (50) items. */
	private JSONObject searchNeeds(Req r, User me) throws Exception {
		JSONObject f = r.root("search_need");
		final double lat = f.optDouble("lat", 0), lon = f.optDouble("long", 0);
		double radius = f.optDouble("radius", 0);
		int page = Math.max(1, f.optInt("page", 1)), limit = f.optInt("limit", 50);
		if (limit <= 0) limit = 50;
		List<Need> found = new ArrayList<Need>();
		for (Need n : needs.values()) {
			if (matches(n, f) && (radius <= 0 || distanceKm(lat, lon, n.lat, n.lon) <= radius)) found.add(n);
		}
		Collections.sort(found, new Comparator<Need>() {
			@Override
			public int compare(Need x, Need y) {
				int c = Double.compare(distanceKm(lat, lon, x.lat, x.lon), distanceKm(lat, lon, y.lat, y.lon));
				return c != 0 ? c : Long.compare(y.id, x.id);
			}
		});
		JSONArray a = new JSONArray();
		for (int i = (page - 1) * limit; i < found.size() && i < page * limit; i++) {
			Need n = found.get(i);
			a.put(searchItem(n).put("distance", distanceKm(lat, lon, n.lat, n.lon)));
		}
		return ok().put("data", a).put("total", found.size()).put("page", page);
	}

	/** Inside the rectangle lx/ly (north-west) - rx/ry (south-east), newest first, at most MAP_LIMIT. */
	private JSONObject searchMap(Req r, User me) throws Exception {
		JSONObject f = r.root("rect");
		double north = Math.max(f.optDouble("lx", 0), f.optDouble("rx", 0));
		double south = Math.min(f.optDouble("lx", 0), f.optDouble("rx", 0));
		double west = f.optDouble("ly", 0), east = f.optDouble("ry", 0);
		JSONArray a = new JSONArray();
		List<Need> list = new ArrayList<Need>(needs.values());
		Collections.reverse(list);
		for (Need n : list) {
			boolean inLon = west <= east ? (n.lon >= west && n.lon <= east) : (n.lon >= west || n.lon <= east);
			if (a.length() < MAP_LIMIT && n.lat <= north && n.lat >= south && inLon && matches(n, f)) a.put(searchItem(n));
		}
		return ok().put("data", a);
	}

	private JSONObject needImage(Req r, Need n, User me, long imageId) throws Exception {
		mine(n, me);
		if (imageId != 0) {
			// a delete: the body is a broken multipart and is not read
			for (Iterator<NeedImage> it = n.images.iterator(); it.hasNext(); ) {
				NeedImage i = it.next();
				if (i.id == imageId) {
					it.remove();
					files.remove(i.path);
					return ok().put("data", new JSONObject().put("deleted", imageId));
				}
			}
			throw fail("Image not found");
		}
		Upload u = StubBackend.firstFile(r.contentType, r.body);
		if (u == null) throw fail("No file");
		NeedImage i = new NeedImage();
		i.id = ++imageSeq;
		i.path = store(u);
		n.images.add(i);
		return ok().put("data", new JSONObject().put("id", i.id).put("image", photo(i.path)));
	}

	// ---- volunteers and thanks ----

	/** Makes the user a volunteer of the need and answers the chat with its owner (created once). */
	private JSONObject respond(Need n, User me) throws Exception {
		Chat c = chatFor(n, me);
		return ok().put("data", new JSONObject().put("id", c.id).put("need_id", n.id).put("owner_id", n.owner.id).put("volunteer_id", me.id));
	}

	private Chat chatFor(Need n, User me) {
		if (n.owner == me) throw fail("This is your own need");
		for (Chat c : chats.values()) if (c.need == n && c.volunteer == me) return c;
		if (!n.active) throw fail("This need is closed");
		n.volunteers.add(me);
		Chat c = new Chat();
		c.id = ++chatSeq;
		c.need = n;
		c.owner = n.owner;
		c.volunteer = me;
		c.lastActivity = ++clock;
		chats.put(c.id, c);
		push(n.owner, me.name + " responded to \"" + n.name + "\"", n, c);
		return c;
	}

	/** One volunteer as the thanks list reads it: photo is a plain path without the leading "/". */
	private JSONObject volunteerJson(User u) throws Exception {
		JSONObject o = profile(u, false);
		o.put("id", "" + u.id);
		o.put("photo", u.photo == null ? "" : u.photo.substring(1));
		return o;
	}

	private JSONObject volunteers(Need n, User me) throws Exception {
		mine(n, me);
		JSONArray a = new JSONArray();
		for (User u : n.volunteers) a.put(volunteerJson(u));
		return ok().put("data", a);
	}

	/**
	 * thanks{volunteers:[user ids], id:need id}: the owner thanks those volunteers of the need (once per need and
	 * volunteer). The call settles the need's thanks, so it leaves the must-thank list even with an empty array.
	 */
	private JSONObject thank(Req r, User me) throws Exception {
		JSONObject f = r.root("thanks");
		Need n = mine(need(f.optString("id")), me);
		JSONArray ids = f.optJSONArray("volunteers");
		JSONArray done = new JSONArray();
		for (int i = 0; ids != null && i < ids.length(); i++) {
			User u = users.get(ids.optLong(i));
			if (u == null || !n.volunteers.contains(u)) throw fail("User " + ids.opt(i) + " is not a volunteer of this need");
			boolean already = false;
			for (Thank t : thanks) already |= t.need == n && t.from == me && t.to == u;
			if (!already) {
				Thank t = new Thank();
				t.need = n;
				t.from = me;
				t.to = u;
				thanks.add(t);
			}
			done.put(u.id);
		}
		n.thanksDone = true;
		return ok().put("data", new JSONObject().put("need_id", n.id).put("thanked", done));
	}

	/** One item per volunteer of each closed need of the user whose thanks were not yet settled. */
	private JSONObject mustThank(User me) throws Exception {
		JSONArray a = new JSONArray();
		for (Need n : needs.values()) {
			if (n.owner != me || n.active || n.thanksDone) continue;
			for (User u : n.volunteers) {
				JSONObject whom = profile(u, false);
				whom.put("photo", photo(u.photo == null ? DEFAULT_AVATAR : u.photo));
				a.put(new JSONObject().put("need_id", n.id).put("need_name", n.name).put("whom", whom));
			}
		}
		return ok().put("data", a);
	}

	// ---- chats and messages ----

	private Chat chat(String id, User me) {
		Chat c = id.matches("\\d+") ? chats.get(Long.parseLong(id)) : null;
		if (c == null || (c.owner != me && c.volunteer != me)) throw fail("Chat not found");
		return c;
	}

	private int unreadIn(Chat c, User me) {
		int count = 0;
		for (Message m : messages.values()) if (m.chat == c && m.sender != me && !m.read) count++;
		return count;
	}

	private JSONObject chatList(User me) throws Exception {
		List<Chat> list = new ArrayList<Chat>();
		for (Chat c : chats.values()) if (c.owner == me || c.volunteer == me) list.add(c);
		Collections.sort(list, new Comparator<Chat>() {
			@Override
			public int compare(Chat x, Chat y) {
				return Long.compare(y.lastActivity, x.lastActivity);
			}
		});
		JSONArray a = new JSONArray();
		for (Chat c : list) {
			User o = c.other(me);
			JSONObject item = new JSONObject();
			item.put("chat_id", c.id);
			item.put("need_id", c.need.id);
			item.put("need_name", c.need.name);
			item.put("need_owner", c.owner.id);
			item.put("resp_id", o.id);
			item.put("resp_name", o.name);
			if (o.birth != null) item.put("resp_birth", o.birth);
			item.put("resp_sex", o.sex == null ? JSONObject.NULL : o.sex);
			if (o.photo != null) item.put("resp_photo", photo(o.photo));
			item.put("resp_all_thanks", allThanks(o));
			item.put("resp_person_thanks", thanksFrom(o));
			item.put("not_read", unreadIn(c, me));
			item.put("chat_in_block", c.blocked);
			item.put("need_block", c.need.blocked());
			a.put(item);
		}
		return ok().put("data", a);
	}

	private JSONObject unread(User me) throws Exception {
		int count = 0;
		for (Chat c : chats.values()) if (c.owner == me || c.volunteer == me) count += unreadIn(c, me);
		return ok().put("data", new JSONObject().put("count", count));
	}

	private JSONObject messageJson(Message m) throws Exception {
		JSONObject o = new JSONObject();
		o.put("id", m.id);
		o.put("chat_id", m.chat.id);
		o.put("need_id", m.chat.need.id);
		o.put("content", m.content);
		o.put("date_create", formatT(m.created));
		JSONObject sender = new JSONObject().put("id", m.sender.id).put("name", m.sender.name);
		if (m.sender.photo != null) sender.put("photo", photo(m.sender.photo));
		o.put("sender", sender);
		JSONArray images = new JSONArray();
		for (String p : m.images) images.put(new JSONObject().put("image", photo(p)));
		o.put("images", images);
		o.put("read", m.read);
		return o;
	}

	/** The chat's messages, oldest first; reading them marks the other party's messages read. */
	private JSONObject chatMessages(Chat c, User me) throws Exception {
		JSONArray a = new JSONArray();
		for (Message m : messages.values()) {
			if (m.chat != c) continue;
			a.put(messageJson(m));
			if (m.sender != me) m.read = true;
		}
		return ok().put("data", a);
	}

	private JSONObject blockChat(Chat c) throws Exception {
		c.blocked = true;
		return ok();
	}

	private JSONObject sendMessage(Req r, User me) throws Exception {
		JSONObject f = r.root("message_form");
		long chatId = f.optLong("chat", 0);
		// without a chat id, the volunteer's chat for the need is taken (or made)
		Chat c = chatId != 0 ? chat("" + chatId, me) : chatFor(need(f.optString("need")), me);
		if (c.blocked) throw fail("This chat is blocked");
		if (!f.has("content")) throw fail("The message is empty");
		Message m = new Message();
		m.id = ++messageSeq;
		m.chat = c;
		m.sender = me;
		m.content = f.optString("content");
		messages.put(m.id, m);
		c.lastActivity = ++clock;
		push(c.other(me), m.content, c.need, c);
		return ok().put("message", messageJson(m));
	}

	private JSONObject messageImage(Req r, User me, String id) throws Exception {
		Message m = id.matches("\\d+") ? messages.get(Long.parseLong(id)) : null;
		if (m == null || m.sender != me) throw fail("Message not found");
		Upload u = StubBackend.firstFile(r.contentType, r.body);
		if (u == null) throw fail("No file");
		m.images.add(store(u));
		return ok().put("data", messageJson(m));
	}

	static String join(String[] s) {
		StringBuilder sb = new StringBuilder();
		for (String x : s) sb.append(sb.length() > 0 ? "/" : "").append(x);
		return sb.toString();
	}
}
