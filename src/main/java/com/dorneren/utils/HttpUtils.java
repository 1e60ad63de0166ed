/*
 * Every request goes through open(), which sets the timeouts and turns off caching. The two post
 * variants write a form or multipart body and pass the connection to readReply, which checks the
 * status and reads the body as UTF-8 text. The image methods map a url to a file name in a cache
 * folder, and download() fills that file by way of a temporary file. copy() moves the bytes for
 * uploads, downloads and replies, and each connection is disconnected in a finally block whatever
 * the outcome.
 */
package com.dorneren.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

import android.net.Uri;

/**
 * Blocking HTTP calls to the backend (http and https, through HttpURLConnection) and the image
 * file cache. Call them off the UI thread.
 */
public class HttpUtils {

	/**
	 * In milliseconds: 15 s to connect, and 30 s of silence while reading.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;
	private static final String CHARSET = "UTF-8";

	/**
	 * Form POST (UTF-8). A null value is sent as an empty string. Returns the reply parsed as a
	 * JSON object; throws on a network error, a non-2xx status or a body that is not JSON.
	 */
	public static JSONObject post(String url, Map<String, String> params) throws Exception {
		StringBuilder body = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// The separator goes before every pair except the first, in the map's iteration
				// order; {a=1, b="x y"} gives a=1&b=x+y.
				if (body.length() > 0) {
					body.append('&');
				}
				String value = entry.getValue() == null ? "" : entry.getValue();
				body.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=').append(URLEncoder.encode(value, CHARSET));
			}
		}
		HttpURLConnection conn = open(url);
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			// The response code is only read afterwards, in readReply, once the whole body has
			// been written.
			out.write(body.toString().getBytes(CHARSET));
			out.close();
			return new JSONObject(readReply(conn));
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * multipart/form-data POST: one text part per param (null sent as "") and one file part per
	 * entry of files, whose key is both the part name and the file name.
	 */
	public static JSONObject post(String url, Map<String, String> params, Map<String, File> files) throws Exception {
		// The current time makes it unlikely that the boundary text appears inside a part.
		String boundary = "----DornerenBoundary" + System.currentTimeMillis();
		HttpURLConnection conn = open(url);
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					String value = entry.getValue() == null ? "" : entry.getValue();
					// Each part opens with the boundary line, then its headers, a blank line and
					// the content, and ends with CRLF.
					out.write(("--" + boundary + "\r\n"
							+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n"
							+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes(CHARSET));
					out.write(value.getBytes(CHARSET));
					out.write("\r\n".getBytes(CHARSET));
				}
			}
			if (files != null) {
				for (Map.Entry<String, File> entry : files.entrySet()) {
					out.write(("--" + boundary + "\r\n"
							+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + entry.getKey() + "\"\r\n"
							+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(CHARSET));
					InputStream in = new FileInputStream(entry.getValue());
					try {
						copy(in, out);
					} finally {
						in.close();
					}
					out.write("\r\n".getBytes(CHARSET));
				}
			}
			// The closing boundary has two trailing dashes, which mark the end of the body.
			out.write(("--" + boundary + "--\r\n").getBytes(CHARSET));
			out.close();
			return new JSONObject(readReply(conn));
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * The image at url as a file in cacheDir named MD5(url) plus the url's extension; it is
	 * downloaded only when that file does not exist yet.
	 */
	public static Uri getImageURI(String url, File cacheDir) throws Exception {
		File file = cacheFile(url, cacheDir);
		if (!file.exists()) {
			download(url, file);
		}
		return Uri.fromFile(file);
	}

	/**
	 * Same file as getImageURI, but always downloaded again (the picture behind the url may
	 * have changed).
	 */
	public static Uri getDownImageURI(String url, File cacheDir) throws Exception {
		File file = cacheFile(url, cacheDir);
		download(url, file);
		return Uri.fromFile(file);
	}

	private static File cacheFile(String url, File cacheDir) {
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		// The extension is everything from the url's last dot, so a url ending in photo.png gives
		// Utils.getMD5(url) + ".png".
		return new File(cacheDir, Utils.getMD5(url) + url.substring(url.lastIndexOf(".")));
	}

	/** Downloads into a temporary file first, so a failed download leaves no partial cache file. */
	private static void download(String url, File file) throws Exception {
		HttpURLConnection conn = open(url);
		try {
			int code = conn.getResponseCode();
			// Only 200 is accepted here, unlike readReply, which accepts any 2xx.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			File tmp = new File(file.getPath() + ".tmp");
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				copy(in, out);
			} finally {
				in.close();
				out.close();
			}
			// The old file is removed first because renameTo may not replace an existing target.
			if (file.exists()) {
				file.delete();
			}
			if (!tmp.renameTo(file)) {
				throw new IOException("cannot write " + file);
			}
		} finally {
			conn.disconnect();
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		return conn;
	}

	private static String readReply(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		// Any status outside 200 to 299, such as 404 or 500, throws before the body is read.
		if (code < 200 || code >= 300) {
			throw new IOException("HTTP " + code + " for " + conn.getURL());
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			copy(in, buf);
		} finally {
			in.close();
		}
		// Decoded as UTF-8, whatever charset the reply declares.
		return buf.toString(CHARSET);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		// read returns -1 only at the end of the stream, so a read of 0 bytes does not stop the
		// copy.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
