/*
 * Stand-in for the app's servers (its API, download, vendor, update and feedback hosts): one local
 * HTTP server on 127.0.0.1 (the JDK's HttpServer, ephemeral port) that the start command and the
 * tests start. start() points the code's hosts at it without changing a URL: it sets the JVM's
 * http.proxyHost/http.proxyPort, so HttpURLConnection sends every plain-http request, in absolute
 * form, to this server, which dispatches on the request's host and path. Clients that ignore the
 * proxy settings (the Apache DefaultHttpClient) reach it when the JVM resolves the hosts through
 * standin/hosts (-Djdk.net.hosts.file) and port 80 on 127.0.0.1 could be bound as well. The
 * social networks' https API hosts are answered the same way on port 443, with the certificate of
 * sns-tls.p12 (self-signed, its names cover those hosts), which start() makes the JVM's default
 * trust store (javax.net.ssl.trustStore), so the code's default-trust TLS clients accept it.
 * Every answer is built from the request and from the data files in this folder.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;

public final class StandInServer {

	private static HttpServer server;
	private static HttpServer server80;
	private static HttpServer server443;
	private static SSLContext tls;
	/** The TLS key store of the https listener, also the JVM's trust store once started. */
	private static final String TLS_STORE = "sns-tls.p12";
	private static final String TLS_PASSWORD = "standin";
	private static final List<Object[]> routes = new ArrayList<Object[]>();
	private static final Map<String, String> dataCache = new HashMap<String, String>();

	static {
		MallHandlers.registerAll();
		AppHandlers.registerAll();
		SnsHandlers.registerAll();
	}

	/** Answers one request; what it throws is answered with 500. */
	public interface Handler {
		void handle(HttpExchange exchange) throws IOException, JSONException;
	}

	private StandInServer() {
	}

	/**
	 * Starts the server once per class loader (the handlers of this folder are registered when the
	 * class loads) and points the JVM's http proxy at it; returns its port. Later calls return the
	 * same port.
	 */
	public static synchronized int start() throws IOException {
		InetAddress loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
		if (server == null) {
			server = create(new InetSocketAddress(loopback, 0), null);
			try {
				server80 = create(new InetSocketAddress(loopback, 80), null);
			} catch (IOException e) {
				server80 = null;
			}
			tls = trustOwnCertificate();
		}
		if (server443 == null) {
			// Tried again on each start while another process holds the port.
			try {
				server443 = create(new InetSocketAddress(loopback, 443), tls);
			} catch (IOException e) {
				server443 = null;
			}
		}
		int port = server.getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		return port;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			if (server80 != null) {
				server80.stop(0);
			}
			if (server443 != null) {
				server443.stop(0);
			}
			server = null;
			server80 = null;
			server443 = null;
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	/**
	 * Adds a handler for requests to host whose path (with its query) starts with pathPrefix; the
	 * longest matching prefix wins.
	 */
	public static synchronized void register(String host, String pathPrefix, Handler handler) {
		routes.add(new Object[] { host.toLowerCase(), pathPrefix, handler });
	}

	/**
	 * Makes sns-tls.p12 the JVM's default trust store (a copy in a temporary file, since the
	 * property names a file) and returns a TLS context that serves its key.
	 */
	private static SSLContext trustOwnCertificate() throws IOException {
		byte[] store = dataBytes(TLS_STORE);
		File trust = File.createTempFile("standin-tls", ".p12");
		trust.deleteOnExit();
		FileOutputStream out = new FileOutputStream(trust);
		try {
			out.write(store);
		} finally {
			out.close();
		}
		System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", TLS_PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		try {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(new ByteArrayInputStream(store), TLS_PASSWORD.toCharArray());
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keys, TLS_PASSWORD.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(factory.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** A plain http server, or an https one when tls is given. */
	private static HttpServer create(InetSocketAddress address, SSLContext tls) throws IOException {
		final HttpServer s;
		if (tls == null) {
			s = HttpServer.create(address, 0);
		} else {
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			s = https;
		}
		s.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				dispatch(exchange);
			}
		});
		s.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-http");
			t.setDaemon(true);
			return t;
		}));
		// The dispatcher thread takes the daemon state of the thread that starts the server, so
		// a server left running does not keep the JVM alive.
		Thread starter = new Thread(s::start);
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return s;
	}

	private static void dispatch(HttpExchange exchange) throws IOException {
		try {
			String host = host(exchange);
			URI uri = exchange.getRequestURI();
			String target = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
			Handler best = null;
			int bestLength = -1;
			synchronized (StandInServer.class) {
				for (Object[] route : routes) {
					String prefix = (String) route[1];
					if (route[0].equals(host) && target.startsWith(prefix) && prefix.length() > bestLength) {
						best = (Handler) route[2];
						bestLength = prefix.length();
					}
				}
			}
			if (best == null) {
				sendText(exchange, 404, "no such resource: " + host + target);
			} else {
				best.handle(exchange);
			}
		} catch (Exception e) {
			sendText(exchange, 500, "stand-in server error: " + e);
		} finally {
			exchange.close();
		}
	}

	/**
	 * The host the request was meant for: from the absolute request URI a proxy request carries,
	 * else from the Host header.
	 */
	static String host(HttpExchange exchange) {
		String host = exchange.getRequestURI().getHost();
		if (host == null) {
			host = exchange.getRequestHeaders().getFirst("Host");
			if (host != null && host.indexOf(':') >= 0) {
				host = host.substring(0, host.indexOf(':'));
			}
		}
		return host == null ? "" : host.toLowerCase();
	}

	/**
	 * The request's parameters: those of the query string, then those of a form body.
	 */
	static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		parseForm(exchange.getRequestURI().getRawQuery(), params);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
			parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
		}
		return params;
	}

	static void parseForm(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(key), decode(value));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static int intParam(Map<String, String> params, String key, int fallback) {
		try {
			return Integer.parseInt(params.get(key).trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	/**
	 * Sends the body; a 200 answer to a request with a Range header sends the asked part as 206
	 * with Content-Range. Content-Length is always set.
	 */
	static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		int from = 0;
		int to = body.length - 1;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (code == 200 && range != null && range.startsWith("bytes=") && range.indexOf(',') < 0) {
			String spec = range.substring(6).trim();
			int dash = spec.indexOf('-');
			try {
				if (dash == 0) {
					from = Math.max(0, body.length - Integer.parseInt(spec.substring(1)));
				} else {
					from = Integer.parseInt(spec.substring(0, dash));
					if (dash < spec.length() - 1) {
						to = Math.min(to, Integer.parseInt(spec.substring(dash + 1)));
					}
				}
			} catch (NumberFormatException e) {
				from = 0;
			}
			if (from > to) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
				exchange.sendResponseHeaders(416, -1);
				return;
			}
			code = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
		}
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		int length = to - from + 1;
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(code, head || length == 0 ? -1 : length);
		if (!head && length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body, from, length);
			out.close();
		}
	}

	static void sendText(HttpExchange exchange, int code, String text) throws IOException {
		send(exchange, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static void sendJson(HttpExchange exchange, int code, String json) throws IOException {
		send(exchange, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A data file of this folder (standin/NAME on the class path, else stubs/standin/NAME).
	 */
	static synchronized String data(String name) throws IOException {
		String text = dataCache.get(name);
		if (text == null) {
			text = new String(dataBytes(name), StandardCharsets.UTF_8);
			dataCache.put(name, text);
		}
		return text;
	}

	static byte[] dataBytes(String name) throws IOException {
		InputStream in = StandInServer.class.getResourceAsStream("/standin/" + name);
		if (in == null) {
			in = new FileInputStream(new File("stubs" + File.separator + "standin", name));
		}
		return readAll(in);
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
