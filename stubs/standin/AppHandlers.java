/*
 * Part of the stand-in for the app's servers (see StandInServer): the vendor's promo server, the
 * update server, the feedback server and the APK downloads. Answers come from the request and the
 * data files promotions.xml, config.json, version.json and apps.properties.
 *   GET  api.vendor.example/resource/001/323/config_for_android.xml  the promotions (promotions.xml)
 *   GET  api.vendor.example/resource/...(.jpg|.png)   a picture named in promotions.xml or config.json
 *   POST my.vendor.example/promo/sendEmail  email, id  -> "ok ..." or "error: ..."
 *   GET  update.milero.example/android/config?package=  -> the package's remote config (config.json)
 *   GET  update.milero.example/android/version?package= -> {versionCode, url, changeLog} (version.json)
 *   GET  mi1.cc/down302?c=<channel>   -> 302 to mi1.cc/apk/<file> (apps.properties); the APK follows
 *   GET  downloads.example/files/apk/<name>.apk   an APK named in version.json
 *   feedback.sdk.example/feedback/ send (POST appkey, user, content -> {id, time}),
 *        list (GET appkey, user, start, limit, backward -> {messages:[{id, type, content, time}]}),
 *        delete (POST appkey, user, id): each user's conversation, kept in memory; every message
 *        sent is answered by a reply (type 2) that acknowledges it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AppHandlers {

	private static final Map<String, List<JSONObject>> conversations = new HashMap<String, List<JSONObject>>();
	private static long nextMessageId = 1;

	private AppHandlers() {
	}

	static void registerAll() {
		StandInServer.register("api.vendor.example", "/resource/001/323/config_for_android.xml", AppHandlers::promotions);
		StandInServer.register("api.vendor.example", "/resource/", AppHandlers::picture);
		StandInServer.register("my.vendor.example", "/promo/sendEmail", AppHandlers::sendEmail);
		StandInServer.register("update.milero.example", "/android/config", e -> packageEntry(e, "config.json"));
		StandInServer.register("update.milero.example", "/android/version", e -> packageEntry(e, "version.json"));
		StandInServer.register("mi1.cc", "/down302", AppHandlers::shortLink);
		StandInServer.register("mi1.cc", "/apk/", AppHandlers::apk);
		StandInServer.register("downloads.example", "/files/apk/", AppHandlers::apk);
		StandInServer.register("feedback.sdk.example", "/feedback/", AppHandlers::feedback);
	}

	private static void promotions(HttpExchange exchange) throws IOException {
		StandInServer.send(exchange, 200, "text/xml; charset=utf-8",
				StandInServer.data("promotions.xml").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A picture for any image URL the promotions or the remote config name, in the format its name
	 * gives.
	 */
	private static void picture(HttpExchange exchange) throws IOException {
		String url = "http://" + StandInServer.host(exchange) + exchange.getRequestURI().getPath();
		String format = url.endsWith(".png") ? "png" : url.endsWith(".jpg") ? "jpg" : null;
		if (format == null || !(StandInServer.data("promotions.xml").contains(">" + url + "<")
				|| StandInServer.data("config.json").contains("\"" + url + "\""))) {
			StandInServer.sendText(exchange, 404, "no such picture: " + url);
			return;
		}
		boolean icon = url.contains("icon");
		StandInServer.send(exchange, 200, format.equals("png") ? "image/png" : "image/jpeg",
				Pictures.encode(Pictures.sample(icon ? 96 : 360, icon ? 96 : 640, null), format));
	}

	private static void sendEmail(HttpExchange exchange) throws IOException {
		Map<String, String> params = StandInServer.params(exchange);
		String email = params.get("email");
		String id = params.get("id");
		String reply;
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			reply = "error: invalid email address";
		} else if (id == null || !StandInServer.data("promotions.xml").contains("<id>" + id.trim() + "</id>")) {
			reply = "error: unknown promotion " + id;
		} else {
			reply = "ok: promotion " + id.trim() + " sent to " + email;
		}
		StandInServer.sendText(exchange, 200, reply);
	}

	/**
	 * The entry of the asked package in a data file of the form {"<package>": {...}}.
	 */
	private static void packageEntry(HttpExchange exchange, String file) throws IOException, JSONException {
		String name = StandInServer.params(exchange).get("package");
		JSONObject entry = name == null ? null : new JSONObject(StandInServer.data(file)).optJSONObject(name);
		if (entry == null) {
			StandInServer.sendText(exchange, 404, "unknown package: " + name);
		} else {
			StandInServer.sendJson(exchange, 200, entry.toString());
		}
	}

	private static void shortLink(HttpExchange exchange) throws IOException {
		String channel = StandInServer.params(exchange).get("c");
		Properties apps = new Properties();
		apps.load(new StringReader(StandInServer.data("apps.properties")));
		String file = channel == null ? null : apps.getProperty(channel);
		if (file == null) {
			StandInServer.sendText(exchange, 404, "unknown channel: " + channel);
			return;
		}
		exchange.getResponseHeaders().set("Location", "http://mi1.cc/apk/" + file);
		exchange.sendResponseHeaders(302, -1);
	}

	/**
	 * An APK that apps.properties or version.json names: a zip whose manifest entry names it.
	 */
	private static void apk(HttpExchange exchange) throws IOException {
		String host = StandInServer.host(exchange);
		String path = exchange.getRequestURI().getPath();
		String file = path.substring(path.lastIndexOf('/') + 1);
		String url = "http://" + host + path;
		boolean known = host.equals("mi1.cc")
				? StandInServer.data("apps.properties").contains("=" + file)
				: StandInServer.data("version.json").contains("\"" + url + "\"");
		if (!known || !file.endsWith(".apk")) {
			StandInServer.sendText(exchange, 404, "no such file: " + url);
			return;
		}
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		entries.put("META-INF/MANIFEST.MF", ("Manifest-Version: 1.0\nCreated-By: stand-in server\nName: " + file
				+ "\n").getBytes(StandardCharsets.UTF_8));
		StandInServer.send(exchange, 200, "application/vnd.android.package-archive", Pictures.zip(entries));
	}

	private static void feedback(HttpExchange exchange) throws IOException, JSONException {
		Map<String, String> params = StandInServer.params(exchange);
		String action = exchange.getRequestURI().getPath().substring("/feedback/".length());
		String appKey = params.get("appkey");
		String user = params.get("user");
		if (appKey == null || appKey.isEmpty() || user == null || user.isEmpty()) {
			StandInServer.sendText(exchange, 400, "appkey and user are required");
			return;
		}
		synchronized (conversations) {
			String key = appKey + "/" + user;
			List<JSONObject> messages = conversations.get(key);
			if (messages == null) {
				messages = new ArrayList<JSONObject>();
				conversations.put(key, messages);
			}
			if (action.equals("send")) {
				String content = params.get("content");
				if (content == null || content.trim().isEmpty()) {
					StandInServer.sendText(exchange, 400, "content is required");
					return;
				}
				JSONObject sent = message(1, content);
				messages.add(sent);
				messages.add(message(2, "We received your feedback: \"" + content + "\". Thank you!"));
				StandInServer.sendJson(exchange, 200, new JSONObject().put("id", sent.getLong("id"))
						.put("time", sent.getLong("time")).toString());
			} else if (action.equals("list")) {
				int start = Math.max(0, StandInServer.intParam(params, "start", 0));
				int limit = Math.max(0, StandInServer.intParam(params, "limit", 20));
				int from;
				int to;
				if (Boolean.parseBoolean(params.get("backward"))) {
					to = Math.max(0, messages.size() - start);
					from = Math.max(0, to - limit);
				} else {
					from = Math.min(start, messages.size());
					to = Math.min(messages.size(), from + limit);
				}
				StandInServer.sendJson(exchange, 200,
						new JSONObject().put("messages", new JSONArray(messages.subList(from, to))).toString());
			} else if (action.equals("delete")) {
				String id = params.get("id");
				for (int i = 0; i < messages.size(); i++) {
					if (String.valueOf(messages.get(i).getLong("id")).equals(id)) {
						messages.remove(i);
						StandInServer.sendJson(exchange, 200, new JSONObject().put("deleted", 1).toString());
						return;
					}
				}
				StandInServer.sendText(exchange, 404, "no such message: " + id);
			} else {
				StandInServer.sendText(exchange, 404, "no such action: " + action);
			}
		}
	}

	private static JSONObject message(int type, String content) throws JSONException {
		return new JSONObject().put("id", nextMessageId++).put("type", type).put("content", content)
				.put("time", System.currentTimeMillis());
	}
}
