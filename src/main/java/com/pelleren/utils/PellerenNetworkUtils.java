/*
 * Sends each SDK report as a JSON POST body to the server named by the pelleren.server system
 * property, or to DEFAULT_SERVER when it is unset, with the action as the URL path. The four
 * public calls differ only in the action and params they hand to post. post builds the URL, writes
 * the body, reads the reply from the input or error stream through read, and turns every failure
 * into a PellerenError.
 */
package com.pelleren.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the SDK's reports to the report server, named by the system property pelleren.server.
 * Each call returns the server's JSON reply and throws PellerenError when the call fails.
 */
public class PellerenNetworkUtils {

	static final String SERVER_PROPERTY = "pelleren.server";
	static final String DEFAULT_SERVER = "http://localhost:8080";
	/**
	 * Milliseconds, used for both the connect and the read timeout, so a silent server fails a
	 * call after about 15 seconds in either phase.
	 */
	static final int TIMEOUT = 15000;

	public static JSONObject initConfig(String params, String data) throws PellerenError {
		return post("init", params, data);
	}

	public static JSONObject submitLogs(String params, String data) throws PellerenError {
		return post("crash", params, data);
	}

	public static JSONObject submitFeedback(String params, String data) throws PellerenError {
		return post("feedback", params, data);
	}

	public static JSONObject config(String data) throws PellerenError {
		// No params are passed here, so the URL is just server/config with nothing after it.
		return post("config", null, data);
	}

	/**
	 * POSTs data to server/action with the fields of params as query parameters.
	 */
	private static JSONObject post(String action, String params, String data) throws PellerenError {
		HttpURLConnection connection = null;
		try {
			StringBuilder url = new StringBuilder(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER))
					.append('/').append(action);
			if (params != null) {
				JSONObject fields = new JSONObject(params);
				char separator = '?';
				// The update clause turns the separator into '&' only after the first field, so
				// {"a":"1","b":"x y"} gives ?a=1&b=x+y, since URLEncoder encodes a space as '+';
				// field order follows the JSONObject's key iterator.
				for (Iterator<String> keys = fields.keys(); keys.hasNext(); separator = '&') {
					String key = keys.next();
					url.append(separator).append(URLEncoder.encode(key, "UTF-8")).append('=')
							.append(URLEncoder.encode(fields.getString(key), "UTF-8"));
				}
			}
			connection = (HttpURLConnection) new URL(url.toString()).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(data.getBytes("UTF-8"));
			}

			int status = connection.getResponseCode();
			// An error status has its body on the error stream, which can be null; read turns that
			// into an empty string.
			String reply = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
			if (status >= 400) {
				String message = "server answered " + status;
				try {
					// Only a reply shaped as {"body":{"message":...}} replaces the generic text;
					// an empty or differently shaped reply, for example a 500 with no body, keeps
					// "server answered 500".
					message = new JSONObject(reply).getJSONObject("body").getString("message");
				} catch (JSONException e) {
					// no message in the reply: the status stands for it
				}
				throw new PellerenError(message, status);
			}
			return new JSONObject(reply);
		} catch (IOException e) {
			throw new PellerenError(action + ": " + e);
		} catch (JSONException e) {
			throw new PellerenError(action + ": invalid JSON");
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try (in) {
			for (int n; (n = in.read(buffer)) != -1;) {
				bytes.write(buffer, 0, n);
			}
		}
		return bytes.toString("UTF-8");
	}
}
