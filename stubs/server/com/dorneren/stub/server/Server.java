package com.dorneren.stub.server;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stands in for the app's PHP backend (http(s)://<host>.example/index.php?c=X&a=Y): HTTP on port
 * 80 and HTTPS on port 443 of the address the backend host names resolve to, routing c and a to
 * the handler classes, and serving uploaded files back under /upload/.
 */
final class Server {

	/** A handler: its reply is a JSON object (a Map), or a String sent as an HTML page. */
	interface Action {
		Object run(Req r) throws Exception;
	}

	private static final Map<String, Action> ROUTES = new HashMap<String, Action>();
	/** The c/a of each index.php request that came over plain HTTP, in order. */
	static final List<String> PLAIN = new ArrayList<String>();
	/** The c/a whose requests wait for their latch (Backend.hold), and those whose next request fails (Backend.failNext). */
	static final Map<String, CountDownLatch> HELD = new HashMap<String, CountDownLatch>();
	static final List<String> FAIL = new ArrayList<String>();
	private static boolean started;

	private Server() {
	}

	/** Adds a route; a = "" is the action used when the URL has no a. */
	static void route(String c, String a, Action action) {
		ROUTES.put(c + "/" + a, action);
	}

	static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		MiscApi.register();
		MemberApi.register();
		SocialApi.register();
		ProductApi.register();
		OrderApi.register();
		NeedApi.register();
		QuestionApi.register();
		WalletApi.register();
		VerifyApi.register();

		InetAddress address = InetAddress.getByName("app.example");
		ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "backend-stub");
				thread.setDaemon(true);
				return thread;
			}
		});
		HttpHandler handler = new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Server.handle(exchange);
			}
		};

		HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 0);
		http.createContext("/", handler);
		http.setExecutor(executor);

		HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/", handler);
		https.setExecutor(executor);

		http.start();
		https.start();
		started = true;
	}

	/** The key the build made (system property stub.keystore: PKCS12, password changeit). */
	private static SSLContext sslContext() throws Exception {
		String path = System.getProperty("stub.keystore");
		if (path == null) {
			throw new IllegalStateException("system property stub.keystore (the HTTPS key) is not set");
		}
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(path);
		try {
			keyStore.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/upload/")) {
				Upload upload = Store.INSTANCE.upload(path.substring("/upload/".length()));
				if (upload == null) {
					send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
				} else {
					send(exchange, 200, upload.contentType, upload.data);
				}
				return;
			}
			if (!path.equals("/index.php") && !path.equals("/")) {
				send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
				return;
			}
			Req req = parse(exchange);
			if (!(exchange instanceof HttpsExchange)) {
				synchronized (PLAIN) {
					PLAIN.add(req.c + "/" + req.a);
				}
			}
			CountDownLatch held;
			boolean fail;
			synchronized (HELD) {
				held = HELD.get(req.c + "/" + req.a);
				fail = FAIL.remove(req.c + "/" + req.a);
			}
			if (held != null) {
				held.await(20, TimeUnit.SECONDS);
			}
			if (fail) {
				send(exchange, 500, "application/json; charset=utf-8", Json.write(Api.error("服务器错误")).getBytes("UTF-8"));
				return;
			}
			Action action = ROUTES.get(req.c + "/" + req.a);
			Object reply;
			if (action == null) {
				reply = Api.error("未知的请求");
			} else {
				synchronized (Store.INSTANCE) {
					reply = action.run(req);
				}
			}
			if (reply instanceof String) {
				// a page for the app's web view
				send(exchange, 200, "text/html; charset=utf-8", ((String) reply).getBytes("UTF-8"));
				return;
			}
			String text = Json.write(reply);
			System.out.println("backend: c=" + req.c + "&a=" + req.a + " -> " + shorten(text));
			send(exchange, 200, "application/json; charset=utf-8", text.getBytes("UTF-8"));
		} catch (Throwable e) {
			e.printStackTrace();
			send(exchange, 500, "application/json; charset=utf-8", Json.write(Api.error("服务器错误")).getBytes("UTF-8"));
		}
	}

	private static String shorten(String text) {
		return text.length() > 300 ? text.substring(0, 300) + "…" : text;
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		boolean head = exchange.getRequestMethod().equalsIgnoreCase("HEAD");
		exchange.sendResponseHeaders(status, head ? -1 : body.length);
		if (!head) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
		}
		exchange.close();
	}

	private static Req parse(HttpExchange exchange) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		Map<String, Upload> files = new LinkedHashMap<String, Upload>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			parseForm(query, params);
		}
		byte[] body = readAll(exchange.getRequestBody());
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType == null) {
			contentType = "";
		}
		String lower = contentType.toLowerCase();
		if (lower.startsWith("multipart/form-data")) {
			parseMultipart(body, boundary(contentType), params, files);
		} else if (body.length > 0) {
			parseForm(new String(body, "UTF-8"), params);
		}
		return new Req(params, files);
	}

	/** Parses a=b&c=d (percent-encoded UTF-8). */
	private static void parseForm(String text, Map<String, String> params) throws UnsupportedEncodingException {
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}

	private static String boundary(String contentType) {
		for (String part : contentType.split(";")) {
			part = part.trim();
			if (part.toLowerCase().startsWith("boundary=")) {
				String value = part.substring("boundary=".length());
				if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
					value = value.substring(1, value.length() - 1);
				}
				return value;
			}
		}
		return "";
	}

	/** Splits a multipart/form-data body into text fields (UTF-8) and file parts (those with a filename). */
	private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, Upload> files)
			throws UnsupportedEncodingException {
		byte[] first = ("--" + boundary).getBytes("ISO-8859-1");
		byte[] next = ("\r\n--" + boundary).getBytes("ISO-8859-1");
		byte[] headerEnd = "\r\n\r\n".getBytes("ISO-8859-1");
		int pos = indexOf(body, first, 0);
		if (pos < 0) {
			return;
		}
		pos += first.length;
		while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
			// skip the line end after the delimiter
			while (pos < body.length && (body[pos] == '\r' || body[pos] == '\n' || body[pos] == ' ')) {
				pos++;
			}
			int end = indexOf(body, next, pos);
			if (end < 0) {
				return;
			}
			int split = indexOf(body, headerEnd, pos);
			if (split >= 0 && split < end) {
				String headers = new String(body, pos, split - pos, "UTF-8");
				byte[] content = new byte[end - (split + 4)];
				System.arraycopy(body, split + 4, content, 0, content.length);
				String name = null;
				String filename = null;
				String type = null;
				for (String line : headers.split("\r\n")) {
					String lowerLine = line.toLowerCase();
					if (lowerLine.startsWith("content-disposition:")) {
						name = attribute(line, "name");
						filename = attribute(line, "filename");
					} else if (lowerLine.startsWith("content-type:")) {
						type = line.substring("content-type:".length()).trim();
					}
				}
				if (name != null) {
					if (filename != null) {
						if (content.length > 0) {
							files.put(name, new Upload(filename, imageType(filename, type), content));
						}
					} else {
						params.put(name, new String(content, "UTF-8"));
					}
				}
			}
			pos = end + next.length;
		}
	}

	/** A file sent as application/octet-stream is served back with its image type when its name says so. */
	private static String imageType(String filename, String type) {
		String lower = filename.toLowerCase();
		if (type == null || type.isEmpty() || type.startsWith("application/octet-stream")) {
			if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
				return "image/jpeg";
			}
			if (lower.endsWith(".png")) {
				return "image/png";
			}
			if (lower.endsWith(".gif")) {
				return "image/gif";
			}
		}
		return type;
	}

	/** The value of name="..." in a header line, or null (filename is not taken for name). */
	private static String attribute(String line, String attr) {
		for (String part : line.split(";")) {
			part = part.trim();
			int eq = part.indexOf('=');
			if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(attr)) {
				String value = part.substring(eq + 1).trim();
				if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
					value = value.substring(1, value.length() - 1);
				}
				return value;
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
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
