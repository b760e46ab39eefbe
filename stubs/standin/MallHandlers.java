/*
 * Part of the stand-in for the app's servers (see StandInServer): the app's API host (capture
 * tips and the filter mall, on api.example and api.camera.example) and its download host
 * (downloads.example: camera packs and their list, filter packages, demo pictures). Answers are
 * built from the request and the catalogues filters.json, tips.json and cameras.json.
 *   POST /public/index.php?_url=/camera/tipsQuery          lang, type, from, to -> {tips:[{content}]}
 *   POST /public/index.php?_url=/milero/filterPackageQuery  lang, from, to (package ids) ->
 *        {filterpackages:[{id, DemoPic, DownloadUrl, type, version, title, Descript}]}
 *   POST /public/index.php?_url=/milero/filterPackageCount  -> {size}
 *   POST /public/index.php?_url=/milero/filterDetail        lang, filterTableId ->
 *        {id, DetailDownloadUrl, DetailFilterDescript, EachDetailTitle:[{Filename, Title}]}
 *   GET  /files/cameras/<versionCode>/camera_downinfor.json -> {version, cameras:[{cpu, downloudinfor:[{md5, name}]}]}
 *   GET  /files/cameras/<versionCode>/<cpu>/<pack>.zip
 *   GET  /files/filters/<id>/cover.png                     the package's DemoPic
 *   GET  /files/filters/<id>/demo_<id>.zip                 <Filename>.png demo pictures
 *   GET  /files/filters/<id>/filter_<id>.zip               type 0: <Filename>.flt and .png of all filters
 *   GET  /files/filters/<id>/filter_<id>/<Filename>.zip    type 1: one filter's .flt and .png
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds every answer from the catalogues that StandInServer.data returns on that request, and
 * keeps no state between calls. The from and to range means two different things. For tips it
 * counts positions among the tips of the requested type, so from 2 and to 3 give the second and
 * third such tip. For filter packages it bounds the package ids themselves. Every file served is
 * generated on request through Pictures, and any path, id or file name that matches nothing gets a
 * 404 text answer.
 */
final class MallHandlers {

	private static final String FILES = "http://downloads.example/files/filters/";

	private MallHandlers() {
	}

	static void registerAll() {
		for (String host : new String[] { "api.example", "api.camera.example" }) {
			StandInServer.register(host, "/public/index.php?_url=/camera/tipsQuery", MallHandlers::tips);
			StandInServer.register(host, "/public/index.php?_url=/milero/filterPackageQuery", MallHandlers::packages);
			StandInServer.register(host, "/public/index.php?_url=/milero/filterPackageCount", MallHandlers::count);
			StandInServer.register(host, "/public/index.php?_url=/milero/filterDetail", MallHandlers::detail);
		}
		StandInServer.register("downloads.example", "/files/cameras/", MallHandlers::cameraFiles);
		StandInServer.register("downloads.example", "/files/filters/", MallHandlers::filterFiles);
	}

	private static String lang(Map<String, String> params) {
		return "cn-zh".equals(params.get("lang")) ? "cn-zh" : "en-us";
	}

	private static String text(JSONObject texts, String lang) {
		return texts.optString(lang, texts.optString("en-us"));
	}

	private static JSONArray catalogue() throws IOException, JSONException {
		return new JSONObject(StandInServer.data("filters.json")).getJSONArray("packages");
	}

	private static JSONObject findPackage(int id) throws IOException, JSONException {
		JSONArray packages = catalogue();
		for (int i = 0; i < packages.length(); i++) {
			if (packages.getJSONObject(i).getInt("id") == id) {
				return packages.getJSONObject(i);
			}
		}
		return null;
	}

	private static String downloadUrl(JSONObject pack) throws JSONException {
		int id = pack.getInt("id");
		// A personal package (type 1) names a folder: the app fetches <url><Filename>.zip.
		return FILES + id + "/filter_" + id + (pack.getInt("type") == 1 ? "/" : ".zip");
	}

	private static void tips(HttpExchange exchange) throws IOException, JSONException {
		Map<String, String> params = StandInServer.params(exchange);
		String lang = lang(params);
		int type = StandInServer.intParam(params, "type", 1);
		int from = StandInServer.intParam(params, "from", 1);
		int to = StandInServer.intParam(params, "to", Integer.MAX_VALUE);
		JSONArray all = new JSONObject(StandInServer.data("tips.json")).getJSONArray("tips");
		JSONArray tips = new JSONArray();
		int position = 0;
		for (int i = 0; i < all.length(); i++) {
			JSONObject tip = all.getJSONObject(i);
			if (tip.getInt("type") == type) {
				position++;
				if (position >= from && position <= to) {
					tips.put(new JSONObject().put("content", text(tip, lang)));
				}
			}
		}
		StandInServer.sendJson(exchange, 200, new JSONObject().put("tips", tips).toString());
	}

	private static void packages(HttpExchange exchange) throws IOException, JSONException {
		Map<String, String> params = StandInServer.params(exchange);
		String lang = lang(params);
		int from = StandInServer.intParam(params, "from", 1);
		int to = StandInServer.intParam(params, "to", Integer.MAX_VALUE);
		JSONArray packages = catalogue();
		JSONArray result = new JSONArray();
		for (int i = 0; i < packages.length(); i++) {
			JSONObject pack = packages.getJSONObject(i);
			int id = pack.getInt("id");
			if (id < from || id > to) {
				continue;
			}
			result.put(new JSONObject()
					.put("id", id)
					.put("DemoPic", FILES + id + "/cover.png")
					.put("DownloadUrl", downloadUrl(pack))
					.put("type", pack.getInt("type"))
					.put("version", pack.getInt("version"))
					.put("title", text(pack.getJSONObject("title"), lang))
					.put("Descript", text(pack.getJSONObject("descript"), lang)));
		}
		StandInServer.sendJson(exchange, 200, new JSONObject().put("filterpackages", result).toString());
	}

	private static void count(HttpExchange exchange) throws IOException, JSONException {
		StandInServer.params(exchange);
		StandInServer.sendJson(exchange, 200, new JSONObject().put("size", catalogue().length()).toString());
	}

	private static void detail(HttpExchange exchange) throws IOException, JSONException {
		Map<String, String> params = StandInServer.params(exchange);
		String lang = lang(params);
		JSONObject pack = findPackage(StandInServer.intParam(params, "filterTableId", -1));
		if (pack == null) {
			StandInServer.sendText(exchange, 404, "no such filter package: " + params.get("filterTableId"));
			return;
		}
		int id = pack.getInt("id");
		JSONArray titles = new JSONArray();
		JSONArray filters = pack.getJSONArray("filters");
		for (int i = 0; i < filters.length(); i++) {
			JSONObject filter = filters.getJSONObject(i);
			titles.put(new JSONObject().put("Filename", filter.getString("name"))
					.put("Title", text(filter.getJSONObject("title"), lang)));
		}
		StandInServer.sendJson(exchange, 200, new JSONObject()
				.put("id", id)
				.put("DetailDownloadUrl", FILES + id + "/demo_" + id + ".zip")
				.put("DetailFilterDescript", text(pack.getJSONObject("detail"), lang))
				.put("EachDetailTitle", titles).toString());
	}

	/**
	 * /files/filters/<id>/(cover.png | demo_<id>.zip | filter_<id>.zip | filter_<id>/<Filename>.zip)
	 */
	private static void filterFiles(HttpExchange exchange) throws IOException, JSONException {
		String[] parts = exchange.getRequestURI().getPath().substring("/files/filters/".length()).split("/");
		JSONObject pack = null;
		try {
			pack = findPackage(Integer.parseInt(parts[0]));
		} catch (NumberFormatException e) {
			pack = null;
		}
		byte[] body = null;
		String type = "application/zip";
		if (pack != null) {
			int id = pack.getInt("id");
			JSONArray filters = pack.getJSONArray("filters");
			boolean personal = pack.getInt("type") == 1;
			Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
			if (parts.length == 2 && parts[1].equals("cover.png")) {
				body = Pictures.encode(Pictures.sample(240, 240, filters.getJSONObject(0)), "png");
				type = "image/png";
			} else if (parts.length == 2 && parts[1].equals("demo_" + id + ".zip")) {
				for (int i = 0; i < filters.length(); i++) {
					JSONObject filter = filters.getJSONObject(i);
					entries.put(filter.getString("name") + ".png",
							Pictures.encode(Pictures.sample(320, 320, filter), "png"));
				}
				body = Pictures.zip(entries);
			} else if (!personal && parts.length == 2 && parts[1].equals("filter_" + id + ".zip")) {
				for (int i = 0; i < filters.length(); i++) {
					addFilter(entries, filters.getJSONObject(i));
				}
				body = Pictures.zip(entries);
			} else if (personal && parts.length == 3 && parts[1].equals("filter_" + id)) {
				for (int i = 0; i < filters.length(); i++) {
					if (parts[2].equals(filters.getJSONObject(i).getString("name") + ".zip")) {
						addFilter(entries, filters.getJSONObject(i));
						body = Pictures.zip(entries);
					}
				}
			}
		}
		if (body == null) {
			StandInServer.sendText(exchange, 404, "no such file: " + exchange.getRequestURI().getPath());
		} else {
			StandInServer.send(exchange, 200, type, body);
		}
	}

	private static void addFilter(Map<String, byte[]> entries, JSONObject filter) throws IOException, JSONException {
		String name = filter.getString("name");
		entries.put(name + ".flt", Pictures.flt(filter));
		entries.put(name + ".png", Pictures.encode(Pictures.sample(96, 96, filter), "png"));
	}

	/**
	 * /files/cameras/<versionCode>/camera_downinfor.json and /files/cameras/<versionCode>/<cpu>/<pack>.zip
	 */
	private static void cameraFiles(HttpExchange exchange) throws IOException, JSONException {
		String[] parts = exchange.getRequestURI().getPath().substring("/files/cameras/".length()).split("/");
		JSONObject cameras = new JSONObject(StandInServer.data("cameras.json"));
		int version;
		try {
			version = Integer.parseInt(parts[0]);
		} catch (NumberFormatException e) {
			StandInServer.sendText(exchange, 404, "no such version: " + parts[0]);
			return;
		}
		JSONArray cpus = cameras.getJSONArray("cpus");
		JSONArray packs = cameras.getJSONArray("packs");
		if (parts.length == 2 && parts[1].equals("camera_downinfor.json")) {
			JSONArray list = new JSONArray();
			for (int c = 0; c < cpus.length(); c++) {
				JSONArray infos = new JSONArray();
				for (int p = 0; p < packs.length(); p++) {
					JSONObject pack = packs.getJSONObject(p);
					infos.put(new JSONObject().put("name", pack.getString("name"))
							.put("md5", Pictures.md5(cameraPack(version, cpus.getString(c), pack))));
				}
				list.put(new JSONObject().put("cpu", cpus.getString(c)).put("downloudinfor", infos));
			}
			StandInServer.sendJson(exchange, 200,
					new JSONObject().put("version", version).put("cameras", list).toString());
			return;
		}
		if (parts.length == 3) {
			for (int c = 0; c < cpus.length(); c++) {
				for (int p = 0; p < packs.length(); p++) {
					JSONObject pack = packs.getJSONObject(p);
					if (cpus.getString(c).equals(parts[1]) && (pack.getString("name") + ".zip").equals(parts[2])) {
						StandInServer.send(exchange, 200, "application/zip", cameraPack(version, parts[1], pack));
						return;
					}
				}
			}
		}
		StandInServer.sendText(exchange, 404, "no such file: " + exchange.getRequestURI().getPath());
	}

	/**
	 * A camera pack: the files it lists, each a placeholder that names the pack, cpu and version.
	 */
	private static byte[] cameraPack(int version, String cpu, JSONObject pack) throws IOException, JSONException {
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		JSONArray files = pack.getJSONArray("files");
		for (int i = 0; i < files.length(); i++) {
			String text = "stand-in " + files.getString(i) + " of " + pack.getString("name") + " for " + cpu
					+ ", app version " + version + " (placeholder, no native code)\n";
			entries.put(files.getString(i), text.getBytes(StandardCharsets.UTF_8));
		}
		return Pictures.zip(entries);
	}
}
