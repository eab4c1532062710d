/*
 * Sends POST requests to the web service in one of two bodies: URL-encoded form fields, or a
 * multipart/form-data body of fields followed by file parts. Both post methods build the whole
 * body in memory and hand it to send. send writes the body with a fixed length, then wraps the
 * response stream and status in an SKBHttpResponse. One shared instance is handed out by
 * getInstance.
 */
package com.welritra.iDoorCam.webservice;

import android.content.Context;

import com.welritra.iDoorCam.SKBConfig;
import com.welritra.iDoorCam.SKBLogger;
import com.welritra.iDoorCam.webservice.http.EntityFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicStatusLine;

/*
 * Posts form fields, or form fields with files as multipart, to the web service.
 */
public class SKBRestHttpClient {

	/**
	 * Used for both the connect timeout and the read timeout, in milliseconds.
	 */
	private static final int TIMEOUT = 30000;
	private static SKBRestHttpClient instance = null;

	private SKBRestHttpClient() { }

	/**
	 * Lazily creates the single instance; synchronized so concurrent first calls still create only
	 * one. The context is not used.
	 */
	public static synchronized SKBRestHttpClient getInstance(Context ctx) {
		if (instance == null) {
			instance = new SKBRestHttpClient();
		}
		return instance;
	}

	public SKBHttpResponse post(String url, HashMap<String, String> params, SKBConfig idcConfig) throws IOException {
		StringBuilder body = new StringBuilder();
		// Pairs are joined with '&' in HashMap iteration order, keys and values URL-encoded as
		// UTF-8. A null value is sent as an empty string, so {a=null} becomes "a=".
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (body.length() > 0) body.append('&');
			body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
		}
		return send(url, "application/x-www-form-urlencoded; charset=UTF-8", body.toString().getBytes("UTF-8"));
	}

	/**
	 * Every field comes first as a text part, then each file as a part named by getType() with its
	 * file name and MIME type.
	 */
	public SKBHttpResponse post(String url, HashMap<String, String> params, SKBConfig idcConfig, List<EntityFile> files) throws IOException {
		// The boundary is made unique per request from the current time in milliseconds.
		String boundary = "----SKBBoundary" + System.currentTimeMillis();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Map.Entry<String, String> param : params.entrySet()) {
			write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n\r\n"
					+ (param.getValue() == null ? "" : param.getValue()) + "\r\n");
		}
		for (EntityFile file : files) {
			write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getType()
					+ "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: " + file.getMimeType() + "\r\n\r\n");
			copy(file.getFile(), body);
			write(body, "\r\n");
		}
		// The closing delimiter is the boundary with a trailing "--", which ends the multipart
		// body.
		write(body, "--" + boundary + "--\r\n");
		return send(url, "multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	private SKBHttpResponse send(String url, String contentType, byte[] body) throws IOException {
		SKBLogger.d("POST " + url);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", contentType);
		// The body length is known up front, so the request goes out with a Content-Length and
		// without chunking.
		connection.setFixedLengthStreamingMode(body.length);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body);
		} catch (IOException e) {
			connection.disconnect();
			throw e;
		}
		int status = connection.getResponseCode();
		// Status codes of 400 and above are read from the error stream, so the response body of a
		// failed call is still available.
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		// The error stream can be null, and an empty stream then stands in, so SKBHttpResponse
		// always gets a stream.
		if (in == null) in = new ByteArrayInputStream(new byte[0]);
		return new SKBHttpResponse(in, new BasicStatusLine(HttpVersion.HTTP_1_1, status, connection.getResponseMessage()));
	}

	private static void write(ByteArrayOutputStream out, String text) throws IOException {
		out.write(text.getBytes("UTF-8"));
	}

	/**
	 * Copies in 4 KB chunks until end of stream and closes the input, so each file stream is
	 * consumed by a single post.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		in.close();
	}
}
