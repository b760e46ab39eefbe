/*
 * Part of the stand-in for the app's servers (see StandInServer): the social networks' API hosts
 * that the share layer (milero.share.sns over the wshz.share helpers) calls, over https on port
 * 443 (Sohu over plain http). Of the sign-in pages, only those of Tencent Weibo and Facebook are
 * served, whose redirect carries the access token itself: each answers as the page does once the
 * user allowed the app, with a 302 to the request's redirect_uri whose fragment holds a token issued
 * here. The other networks are signed in by handing their helper the values their redirect would
 * carry. What the helpers then ask for is answered from the request and from sns.json (the
 * signed-in account of each network and the friends):
 *   token exchanges: code -> access token (Sina, Douban, Instagram), Tencent's refresh, the OAuth 1
 *   request and access token steps (Twitter, Tumblr, Sohu); the signed-in user's name; photo
 *   uploads with their text; follow; the friend lists of Sina (cursor), Tencent (start index) and
 *   Twitter (cursor), at most PAGE_MAX friends a page, each with the address of a picture that
 *   the network's own host serves at /avatar/<id>/<size> (Tencent's address comes without the
 *   size, which the app appends): a size x size sample picture tinted by the friend's place.
 * Every API call must carry a credential (access_token, an OAuth 1 oauth_token, or a Bearer
 * header) that this server issued, else 401, as must the OAuth 1 access token step its request
 * token; a token request lacking a parameter it needs gets 400; an upload whose photo is not an
 * image gets 400. Accepted uploads are numbered in the order they came.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SnsHandlers {

	/** The most friends one page of a friend list holds, whatever count is asked for. */
	static final int PAGE_MAX = 20;

	/** How many photo posts the stand-in accepted; a post's id is numbered from it. */
	private static final AtomicInteger uploads = new AtomicInteger();

	/** Every token this stand-in has issued: a credential is good only if it is one of them. */
	private static final Set<String> issued = ConcurrentHashMap.newKeySet();

	private SnsHandlers() {
	}

	private interface Route {
		void answer(HttpExchange exchange, Request request) throws IOException, JSONException;
	}

	private static void on(String host, String path, final Route route) {
		StandInServer.register(host, path, exchange -> {
			try {
				route.answer(exchange, Request.read(exchange));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		});
	}

	static void registerAll() {
		on("api.weibo.com", "/oauth2/access_token", (ex, r) -> codeToken(ex, r, "sina"));
		on("api.weibo.com", "/2/users/show.json", (ex, r) -> {
			if (signedIn(ex, r)) {
				JSONObject user = user(r.fields.get("uid"));
				if (user == null) {
					error(ex, 400, "no such user");
				} else {
					StandInServer.sendJson(ex, 200, user.toString());
				}
			}
		});
		on("api.weibo.com", "/2/statuses/upload.json", (ex, r) -> upload(ex, r, "sina", "status", "pic"));
		on("api.weibo.com", "/2/friendships/create.json", (ex, r) -> follow(ex, r, "sina", "screen_name"));
		on("api.weibo.com", "/2/friendships/friends.json", (ex, r) -> friends(ex, r, "sina", "cursor", "count"));

		on("open.t.qq.com", "/cgi-bin/oauth2/authorize", (ex, r) -> {
			if (need(ex, r, "client_id", "redirect_uri", "response_type")) {
				JSONObject account = account("tencent");
				allowed(ex, r, "access_token=" + newToken() + "&expires_in=604800&openid=" + account.getString("id")
						+ "&refresh_token=" + newToken() + "&name=" + URLEncoder.encode(account.getString("name"), "UTF-8"));
			}
		});
		on("open.t.qq.com", "/cgi-bin/oauth2/access_token", (ex, r) -> {
			if (need(ex, r, "client_id", "refresh_token", "grant_type")) {
				StandInServer.sendText(ex, 200, "access_token=" + newToken() + "&refresh_token=" + newToken()
						+ "&expires_in=604800&openid=" + account("tencent").getString("id"));
			}
		});
		on("open.t.qq.com", "/api/t/add_pic", (ex, r) -> upload(ex, r, "tencent", "content", "pic"));
		on("open.t.qq.com", "/api/friends/add", (ex, r) -> follow(ex, r, "tencent", "name"));
		on("open.t.qq.com", "/api/friends/idollist", (ex, r) -> friends(ex, r, "tencent", "startindex", "reqnum"));

		on("api.twitter.com", "/oauth/request_token", (ex, r) -> requestToken(ex, r));
		on("api.twitter.com", "/oauth/access_token", (ex, r) -> accessToken(ex, r, "twitter"));
		on("api.twitter.com", "/1.1/statuses/update_with_media.json", (ex, r) -> upload(ex, r, "twitter", "status", "media[]"));
		on("api.twitter.com", "/1.1/friendships/create.json", (ex, r) -> follow(ex, r, "twitter", "screen_name"));
		on("api.twitter.com", "/1.1/friends/list.json", (ex, r) -> friends(ex, r, "twitter", "cursor", "count"));

		on("m.facebook.com", "/dialog/oauth", (ex, r) -> {
			if (need(ex, r, "client_id", "redirect_uri", "type")) {
				allowed(ex, r, "access_token=" + newToken() + "&expires_in=5183999");
			}
		});
		on("graph.facebook.com", "/me", (ex, r) -> me(ex, r, "facebook"));
		on("graph.facebook.com", "/me/photos", (ex, r) -> upload(ex, r, "facebook", "message", "source"));

		on("www.tumblr.com", "/oauth/request_token", (ex, r) -> requestToken(ex, r));
		on("www.tumblr.com", "/oauth/access_token", (ex, r) -> accessToken(ex, r, "tumblr"));
		on("api.tumblr.com", "/v2/user/info", (ex, r) -> {
			if (signedIn(ex, r)) {
				String name = account("tumblr").getString("name");
				JSONObject user = new JSONObject().put("name", name).put("blogs",
						new JSONArray().put(new JSONObject().put("name", name).put("url", "https://" + name + ".tumblr.com/")));
				StandInServer.sendJson(ex, 200, new JSONObject().put("meta", new JSONObject().put("status", 200))
						.put("response", new JSONObject().put("user", user)).toString());
			}
		});
		on("api.tumblr.com", "/v2/blog/", (ex, r) -> {
			String blog = ex.getRequestURI().getPath().substring("/v2/blog/".length());
			if (!blog.equals(account("tumblr").getString("name") + ".tumblr.com/post")) {
				error(ex, 404, "no such blog");
			} else {
				upload(ex, r, "tumblr", "caption", "data");
			}
		});

		on("api.t.sohu.com", "/oauth/request_token", (ex, r) -> requestToken(ex, r));
		on("api.t.sohu.com", "/oauth/access_token", (ex, r) -> accessToken(ex, r, "sohu"));
		on("api.t.sohu.com", "/users/show.json", (ex, r) -> me(ex, r, "sohu"));
		on("api.t.sohu.com", "/statuses/upload.json", (ex, r) -> upload(ex, r, "sohu", "status", "pic"));

		on("www.douban.com", "/service/auth2/token", (ex, r) -> codeToken(ex, r, "douban"));
		on("api.douban.com", "/v2/user/~me", (ex, r) -> me(ex, r, "douban"));
		on("api.douban.com", "/shuo/v2/statuses/", (ex, r) -> upload(ex, r, "douban", "text", "image"));

		on("api.instagram.com", "/oauth/access_token", (ex, r) -> codeToken(ex, r, "instagram"));
		on("api.instagram.com", "/v1/media/upload", (ex, r) -> upload(ex, r, "instagram", "caption", "image"));

		for (String host : new String[] { "api.weibo.com", "open.t.qq.com", "api.twitter.com" }) {
			on(host, "/avatar/", (ex, r) -> picture(ex));
		}
	}

	private static JSONObject data() throws IOException, JSONException {
		return new JSONObject(StandInServer.data("sns.json"));
	}

	private static JSONObject account(String network) throws IOException, JSONException {
		return data().getJSONObject("accounts").getJSONObject(network);
	}

	private static String newToken() {
		String token = UUID.randomUUID().toString().replace("-", "");
		issued.add(token);
		return token;
	}

	private static void error(HttpExchange ex, int code, String message) throws IOException, JSONException {
		StandInServer.sendJson(ex, code, new JSONObject().put("error", message).put("error_code", code).toString());
	}

	/** Sends 400 and returns false unless every name has a non-empty value. */
	private static boolean need(HttpExchange ex, Request r, String... names) throws IOException, JSONException {
		for (String name : names) {
			String value = r.fields.get(name);
			if (value == null || value.isEmpty()) {
				error(ex, 400, "missing " + name);
				return false;
			}
		}
		return true;
	}

	/** Sends 401 and returns false unless the request carries a credential that was issued here. */
	private static boolean signedIn(HttpExchange ex, Request r) throws IOException, JSONException {
		String token = r.fields.get("access_token");
		if (token == null || token.isEmpty() || token.equals("null")) {
			token = r.fields.get("oauth_token");
		}
		if (token == null || !issued.contains(token)) {
			error(ex, 401, "not signed in");
			return false;
		}
		return true;
	}

	/** A sign-in page's answer once the user allowed the app: back to redirect_uri with the values. */
	private static void allowed(HttpExchange ex, Request r, String values) throws IOException {
		ex.getResponseHeaders().set("Location", r.fields.get("redirect_uri") + "#" + values);
		ex.sendResponseHeaders(302, -1);
	}

	/** OAuth 2 authorization code for an access token. */
	private static void codeToken(HttpExchange ex, Request r, String network) throws IOException, JSONException {
		if (!need(ex, r, "client_id", "client_secret", "redirect_uri", "code")) {
			return;
		}
		if (!"authorization_code".equals(r.fields.get("grant_type"))) {
			error(ex, 400, "unsupported grant_type");
			return;
		}
		JSONObject account = account(network);
		JSONObject answer = new JSONObject().put("access_token", newToken());
		if (network.equals("instagram")) {
			answer.put("user", new JSONObject().put("id", account.getString("id")).put("username", account.getString("name")));
		} else {
			answer.put("expires_in", "157679999");
			if (network.equals("sina")) {
				answer.put("uid", account.getString("id"));
			} else {
				answer.put("refresh_token", newToken()).put("douban_user_id", account.getString("id"))
						.put("douban_user_name", account.getString("name"));
			}
		}
		StandInServer.sendJson(ex, 200, answer.toString());
	}

	/** OAuth 1: a request token for a signed request from a known consumer. */
	private static void requestToken(HttpExchange ex, Request r) throws IOException, JSONException {
		if (need(ex, r, "oauth_consumer_key", "oauth_signature")) {
			StandInServer.sendText(ex, 200, "oauth_token=" + newToken() + "&oauth_token_secret=" + newToken()
					+ "&oauth_callback_confirmed=true");
		}
	}

	/** OAuth 1: the request token and the verifier of the redirect for an access token. */
	private static void accessToken(HttpExchange ex, Request r, String network) throws IOException, JSONException {
		if (need(ex, r, "oauth_consumer_key", "oauth_signature", "oauth_token", "oauth_verifier") && signedIn(ex, r)) {
			JSONObject account = account(network);
			StandInServer.sendText(ex, 200, "oauth_token=" + newToken() + "&oauth_token_secret=" + newToken()
					+ "&user_id=" + account.getString("id") + "&screen_name=" + account.getString("name"));
		}
	}

	private static void me(HttpExchange ex, Request r, String network) throws IOException, JSONException {
		if (signedIn(ex, r)) {
			JSONObject account = account(network);
			StandInServer.sendJson(ex, 200, new JSONObject().put("id", account.getString("id"))
					.put("name", account.getString("name")).put("screen_name", account.getString("name")).toString());
		}
	}

	/** The account or friend with the given id, in Weibo's shape. */
	private static JSONObject user(String id) throws IOException, JSONException {
		JSONArray people = data().getJSONArray("friends");
		people.put(account("sina"));
		for (int i = 0; i < people.length(); i++) {
			JSONObject person = people.getJSONObject(i);
			if (person.getString("id").equals(id)) {
				return new JSONObject().put("id", Long.parseLong(id)).put("idstr", id)
						.put("screen_name", person.getString("name")).put("name", person.getString("name"));
			}
		}
		return null;
	}

	private static void upload(HttpExchange ex, Request r, String network, String textField, String photoField)
			throws IOException, JSONException {
		if (!signedIn(ex, r)) {
			return;
		}
		byte[] photo = r.files.get(photoField);
		if (photo == null || ImageIO.read(new ByteArrayInputStream(photo)) == null) {
			error(ex, 400, "no image in " + photoField);
			return;
		}
		String text = r.fields.get(textField);
		if (text == null) {
			error(ex, 400, "missing " + textField);
			return;
		}
		if (network.equals("sohu")) {
			// Sohu's client sends its text fields percent-encoded.
			text = URLDecoder.decode(text, "UTF-8");
		}
		String id = String.valueOf(3000000 + uploads.getAndIncrement());
		JSONObject post = new JSONObject().put("id", id).put("text", text);
		if (network.equals("tencent")) {
			StandInServer.sendJson(ex, 200, new JSONObject().put("errcode", 0).put("ret", 0).put("msg", "ok")
					.put("data", new JSONObject().put("id", id)).toString());
		} else if (network.equals("tumblr")) {
			StandInServer.sendJson(ex, 201, new JSONObject().put("meta", new JSONObject().put("status", 201))
					.put("response", new JSONObject().put("id", id)).toString());
		} else {
			StandInServer.sendJson(ex, 200, post.toString());
		}
	}

	private static void follow(HttpExchange ex, Request r, String network, String nameField)
			throws IOException, JSONException {
		if (signedIn(ex, r) && need(ex, r, nameField)) {
			JSONObject answer = new JSONObject().put("screen_name", r.fields.get(nameField)).put("following", true);
			if (network.equals("tencent")) {
				answer.put("errcode", 0).put("ret", 0);
			}
			StandInServer.sendJson(ex, 200, answer.toString());
		}
	}

	/**
	 * One page of the friends: from the position the cursor field gives (Twitter's first cursor
	 * is -1), at most the count asked for and PAGE_MAX.
	 */
	private static void friends(HttpExchange ex, Request r, String network, String cursorField, String countField)
			throws IOException, JSONException {
		if (!signedIn(ex, r)) {
			return;
		}
		JSONArray all = data().getJSONArray("friends");
		int from = Math.max(0, StandInServer.intParam(r.fields, cursorField, 0));
		int to = Math.min(all.length(), from + Math.min(PAGE_MAX, StandInServer.intParam(r.fields, countField, PAGE_MAX)));
		JSONArray users = new JSONArray();
		for (int i = from; i < to; i++) {
			JSONObject friend = all.getJSONObject(i);
			JSONObject user = new JSONObject();
			if (network.equals("sina")) {
				user.put("idstr", friend.getString("id")).put("screen_name", friend.getString("name"))
						.put("name", friend.getString("name")).put("remark", friend.getString("remark"))
						.put("profile_image_url", avatar("api.weibo.com", friend) + "/50");
			} else if (network.equals("tencent")) {
				user.put("name", friend.getString("handle")).put("nick", friend.getString("name"))
						.put("head", avatar("open.t.qq.com", friend));
			} else {
				user.put("id_str", friend.getString("id")).put("screen_name", friend.getString("handle"))
						.put("name", friend.getString("name")).put("profile_image_url", avatar("api.twitter.com", friend) + "/48");
			}
			users.put(user);
		}
		boolean more = to < all.length();
		JSONObject page = new JSONObject();
		if (network.equals("tencent")) {
			// Tencent's hasnext is 0 while more pages follow.
			page.put("errcode", 0).put("ret", 0).put("data", new JSONObject().put("info", users).put("hasnext", more ? 0 : 1));
		} else {
			page.put("users", users);
			if (network.equals("sina")) {
				page.put("next_cursor", more ? to : 0).put("total_number", all.length());
			} else {
				page.put("next_cursor_str", more ? String.valueOf(to) : "0");
			}
		}
		StandInServer.sendJson(ex, 200, page.toString());
	}

	/** The address of a friend's picture on a network's host, without the size. */
	private static String avatar(String host, JSONObject friend) throws JSONException {
		return "https://" + host + "/avatar/" + friend.getString("id");
	}

	/** A friend's picture, /avatar/<id>/<size>: a sample picture, its red lifted by the friend's place. */
	private static void picture(HttpExchange ex) throws IOException, JSONException {
		String[] parts = ex.getRequestURI().getPath().substring("/avatar/".length()).split("/");
		if (parts.length != 2 || !parts[1].matches("[1-9]\\d{0,2}")) {
			error(ex, 404, "no such picture");
			return;
		}
		int size = Integer.parseInt(parts[1]);
		JSONArray all = data().getJSONArray("friends");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("id").equals(parts[0])) {
				JSONObject tint = new JSONObject().put("lift", new JSONArray().put(i * 9 % 128));
				StandInServer.send(ex, 200, "image/png", Pictures.encode(Pictures.sample(size, size, tint), "png"));
				return;
			}
		}
		error(ex, 404, "no such picture");
	}

	/**
	 * A request's fields (query, form or multipart text parts, and the OAuth 1 or Bearer
	 * Authorization header) and its multipart files.
	 */
	private static final class Request {
		final Map<String, String> fields = new LinkedHashMap<String, String>();
		final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

		private static final Pattern HEADER_PAIR = Pattern.compile("([\\w]+)=\"([^\"]*)\"");

		static Request read(HttpExchange ex) throws IOException {
			Request r = new Request();
			StandInServer.parseForm(ex.getRequestURI().getRawQuery(), r.fields);
			byte[] body = StandInServer.readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				r.readParts(body, attribute(type, "boundary"));
			} else if (body.length > 0) {
				StandInServer.parseForm(new String(body, StandardCharsets.UTF_8), r.fields);
			}
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth != null && auth.startsWith("Bearer ")) {
				r.fields.put("access_token", auth.substring(7).trim());
			} else if (auth != null && auth.startsWith("OAuth ")) {
				Matcher m = HEADER_PAIR.matcher(auth);
				while (m.find()) {
					r.fields.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
				}
			}
			return r;
		}

		/** The value of name="value" (or name=value) after a ';' in a header. */
		private static String attribute(String header, String name) {
			Matcher m = Pattern.compile(";\\s*" + Pattern.quote(name) + "=(\"([^\"]*)\"|[^;\\s]+)").matcher(header);
			if (!m.find()) {
				return null;
			}
			return m.group(2) != null ? m.group(2) : m.group(1);
		}

		private void readParts(byte[] body, String boundary) {
			if (boundary == null) {
				return;
			}
			byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
			int at = indexOf(body, delimiter, 0);
			while (at >= 0) {
				int start = at + delimiter.length + 2;
				int next = indexOf(body, delimiter, start);
				int headersEnd = indexOf(body, blank, start);
				if (next < 0 || headersEnd < 0 || headersEnd > next) {
					return;
				}
				String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
				byte[] content = Arrays.copyOfRange(body, headersEnd + blank.length, next - 2);
				String name = attribute(headers, "name");
				if (attribute(headers, "filename") != null) {
					files.put(name, content);
				} else {
					fields.put(name, new String(content, StandardCharsets.UTF_8));
				}
				at = next;
			}
		}

		private static int indexOf(byte[] data, byte[] pattern, int from) {
			outer:
			for (int i = from; i <= data.length - pattern.length; i++) {
				for (int j = 0; j < pattern.length; j++) {
					if (data[i + j] != pattern[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}
	}
}
