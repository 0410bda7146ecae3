/*
 * Sends GET and POST requests over HttpURLConnection and returns the reply body decoded as UTF-8
 * text, or as a decoded bitmap. Every request goes through openConnection for the shared timeouts
 * and headers, then readResponse, which rejects error statuses and reads the whole body into
 * memory; the connection is always disconnected in a finally block. POST sends a form-urlencoded
 * body or, when files are given, a multipart body that writeMultipart builds with an exact
 * precomputed length. Every IOException, including a cancelled upload, becomes an HttpException
 * through failure.
 */
package com.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.exception.HttpException;

import com.lidroid.xutils.http.callback.RequestCallBackHandler;
import com.lidroid.xutils.util.LogUtils;
import com.melvirix.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * HTTP client of the app over HttpURLConnection: GET, form POST and multipart POST (with upload
 * progress), each returning the reply body as text. A transport failure or an HTTP error status
 * throws HttpException.
 *
 * The server base URL is the bean property "host" (beans.xml); an instance that was not
 * configured uses {@link #DEFAULT_HOST}.
 */
public class HttpUtils {

	public static final String DEFAULT_HOST = "http://127.0.0.1:8686/";

	private static final String CHARSET = "UTF-8";
	/**
	 * Timeouts are in milliseconds: 15 s to connect and 30 s between reads of the reply.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;
	private static final int BUFFER_SIZE = 8192;
	private static final String LINE_END = "\r\n";

	/**
	 * Instance state read only by getHost; the request methods take full URLs and do not read it.
	 */
	private String host = DEFAULT_HOST;

	public HttpUtils() {
	}

	/**
	 * Server base URL, ending with "/".
	 */
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host.endsWith("/") ? host : host + "/";
	}

	/**
	 * Appends the entries of params to url as a query ("?" or "&" first). Values are written as
	 * given (callers encode them when needed) and null values are left out; a null or empty map
	 * returns url unchanged.
	 */
	public String formatUrl(String url, Map<String, Object> params) {
		if (params == null || params.isEmpty()) {
			return url;
		}
		StringBuilder sb = new StringBuilder(url);
		// A url that already has a query gets its params after "&", e.g. "a?x=1" with {y=2} gives
		// "a?x=1&y=2".
		char separator = url.indexOf('?') >= 0 ? '&' : '?';
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			if (entry.getValue() == null) {
				continue;
			}
			sb.append(separator).append(entry.getKey()).append('=').append(entry.getValue());
			separator = '&';
		}
		return sb.toString();
	}

	public String httpGetForString(Context ctx, String url) throws HttpException {
		HttpURLConnection conn = null;
		try {
			conn = openConnection(url, "GET");
			return new String(readResponse(conn, url), CHARSET);
		} catch (IOException e) {
			throw failure(ctx, "GET " + url, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * POST of params; a form-urlencoded body when files is null or empty, else multipart with one
	 * file part per entry (part name = map key).
	 */
	public String httpPostForString(Context ctx, String url, Map<String, Object> params,
			Map<String, File> files) throws HttpException {
		return post(ctx, url, params, files, null, null);
	}

	/**
	 * As {@link #httpPostForString(Context, String, Map, Map)}, reporting the upload progress of a
	 * multipart body to handler (may be null); handler returning false stops the upload.
	 */
	public String httpPostForString(Context ctx, String url, Map<String, Object> params,
			Map<String, File> files, RequestCallBackHandler handler) throws HttpException {
		return post(ctx, url, params, files, null, handler);
	}

	/**
	 * Multipart POST where the i-th file (in the map's order) is sent under the file name
	 * filenames[i]; files beyond the list keep their own names.
	 */
	public String httpPostForString(Context ctx, String url, Map<String, Object> params,
			LinkedHashMap<String, File> files, LinkedList<String> filenames) throws HttpException {
		return post(ctx, url, params, files, filenames, null);
	}

	public String httpPostForString(String url, Map<String, Object> params,
			Map<String, File> files, RequestCallBackHandler handler) throws HttpException {
		return post(null, url, params, files, null, handler);
	}

	/**
	 * Downloads and decodes an image; null when the reply is not an image.
	 */
	public Bitmap getNetBitmap(String url) throws HttpException {
		HttpURLConnection conn = null;
		try {
			conn = openConnection(url, "GET");
			byte[] data = readResponse(conn, url);
			// decodeByteArray gives null for an empty body or for bytes in no supported image
			// format.
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (IOException e) {
			throw failure(null, "GET " + url, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * -1 without a connected network, 1 on Wi-Fi (or Ethernet), 0 on a mobile or other network.
	 */
	public int getNetworkType() {
		// Uses the application singleton instead of a passed Context; before it exists the result
		// is -1, the same as having no network.
		Context context = AppContext.getInstance();
		if (context == null) {
			return -1;
		}
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return -1;
		}
		int type = info.getType();
		if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) {
			return 1;
		}
		return 0;
	}

	private String post(Context ctx, String url, Map<String, Object> params,
			Map<String, File> files, List<String> filenames, RequestCallBackHandler handler)
			throws HttpException {
		HttpURLConnection conn = null;
		try {
			conn = openConnection(url, "POST");
			conn.setDoOutput(true);
			// A null or empty files map sends a urlencoded form even when params is empty, which
			// gives a zero-length body.
			if (files == null || files.isEmpty()) {
				byte[] body = buildForm(params).getBytes(CHARSET);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=" + CHARSET);
				// The exact length must be set before getOutputStream, so the body streams without
				// buffering and a byte count that differs fails the request.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			} else {
				writeMultipart(conn, params, files, filenames, handler);
			}
			return new String(readResponse(conn, url), CHARSET);
		} catch (IOException e) {
			throw failure(ctx, "POST " + url, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Only configures the connection; nothing is sent until the output stream or the response is
	 * requested, so every setting must be made before then.
	 */
	private HttpURLConnection openConnection(String url, String method) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		conn.setRequestProperty("Accept-Charset", CHARSET);
		AppContext app = AppContext.getInstance();
		String userAgent = app != null ? app.getUserAgent() : null;
		if (userAgent != null) {
			conn.setRequestProperty("User-Agent", userAgent);
		}
		return conn;
	}

	/**
	 * Reads the whole reply body; an HTTP status of 400 or more is an error.
	 */
	private byte[] readResponse(HttpURLConnection conn, String url) throws IOException {
		// Any status below 400, including a 3xx that was not followed, is treated as success and
		// its body is returned.
		int code = conn.getResponseCode();
		if (code >= 400) {
			// The error body is not read; the IOException reaches the caller's catch and becomes
			// an HttpException.
			throw new IOException("HTTP " + code + " " + conn.getResponseMessage() + " for " + url);
		}
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private String buildForm(Map<String, Object> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (entry.getValue() == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				// Unlike formatUrl, both key and value are URL-encoded here; URLEncoder writes a
				// space as "+", so {q="a b"} gives "q=a+b".
				sb.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), CHARSET));
			}
		}
		return sb.toString();
	}

	private void writeMultipart(HttpURLConnection conn, Map<String, Object> params,
			Map<String, File> files, List<String> filenames, RequestCallBackHandler handler)
			throws IOException {
		// A random UUID in the boundary makes it unlikely to occur inside any part's content.
		String boundary = "----FoxBoundary" + UUID.randomUUID().toString().replace("-", "");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

		// Every part header and text part is built first, so the exact body length is known for
		// fixed-length streaming and for the progress total.
		StringBuilder text = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (entry.getValue() == null) {
					continue;
				}
				// Each text part is a boundary line, a disposition with the field name, a content
				// type, a blank line, then the value and CRLF; a null value gives no part.
				text.append("--").append(boundary).append(LINE_END)
						.append("Content-Disposition: form-data; name=\"").append(entry.getKey())
						.append('"').append(LINE_END)
						.append("Content-Type: text/plain; charset=").append(CHARSET).append(LINE_END)
						.append(LINE_END)
						.append(String.valueOf(entry.getValue())).append(LINE_END);
			}
		}
		byte[] textBytes = text.toString().getBytes(CHARSET);
		List<byte[]> fileHeaders = new ArrayList<byte[]>();
		List<File> fileList = new ArrayList<File>();
		int index = 0;
		long total = textBytes.length;
		// index follows the map's iteration order, so filenames lines up with the files only when
		// the map has a fixed order such as LinkedHashMap.
		for (Map.Entry<String, File> entry : files.entrySet()) {
			File file = entry.getValue();
			String fileName = filenames != null && index < filenames.size() ? filenames.get(index)
					: file.getName();
			// The content type is guessed from the name actually sent, falling back to
			// octet-stream.
			String mime = URLConnection.guessContentTypeFromName(fileName);
			if (mime == null) {
				mime = "application/octet-stream";
			}
			String header = "--" + boundary + LINE_END
					+ "Content-Disposition: form-data; name=\"" + entry.getKey()
					+ "\"; filename=\"" + fileName + "\"" + LINE_END
					+ "Content-Type: " + mime + LINE_END + LINE_END;
			byte[] headerBytes = header.getBytes(CHARSET);
			fileHeaders.add(headerBytes);
			fileList.add(file);
			// Each file adds its header, its current size and the CRLF after it; e.g. a 150-byte
			// header and a 1000-byte file add 1152. A file whose size changes before it is
			// streamed makes the body disagree with this total.
			total += headerBytes.length + file.length() + LINE_END.length();
			index++;
		}
		byte[] closing = ("--" + boundary + "--" + LINE_END).getBytes(CHARSET);
		total += closing.length;

		conn.setFixedLengthStreamingMode(total);
		OutputStream out = conn.getOutputStream();
		try {
			// Progress counts the text parts as already sent; the handler is called only after
			// file chunks, so files that are all empty produce only the final call.
			long current = textBytes.length;
			out.write(textBytes);
			byte[] buffer = new byte[BUFFER_SIZE];
			for (int i = 0; i < fileList.size(); i++) {
				out.write(fileHeaders.get(i));
				current += fileHeaders.get(i).length;
				InputStream in = new FileInputStream(fileList.get(i));
				try {
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						current += n;
						if (handler != null && !handler.updateProgress(total, current, false)) {
							// A false return stops mid-body; post turns this IOException into an
							// HttpException and disconnects the connection.
							throw new IOException("Upload cancelled");
						}
					}
				} finally {
					in.close();
				}
				out.write(LINE_END.getBytes(CHARSET));
				current += LINE_END.length();
			}
			out.write(closing);
			out.flush();
			if (handler != null) {
				// The final report passes total for both values and true for the flag, after all
				// bytes are written but before the response is read.
				handler.updateProgress(total, total, true);
			}
		} finally {
			out.close();
		}
	}

	private HttpException failure(Context ctx, String request, IOException e) {
		LogUtils.e(request + " failed: " + e.getMessage());
		// The localized message replaces the technical one only when a Context is given; the
		// IOException is always kept as the cause.
		String message = ctx != null ? ctx.getString(R.string.ex_network_error) : e.getMessage();
		return new HttpException(message, e);
	}
}
