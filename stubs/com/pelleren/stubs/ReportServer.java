/*
 * Answers the SDK's HTTP calls on a loopback port. The key comes from the secret_key query
 * parameter, or from the body when the query has none, and any other key gets a 403 with a
 * body.message reply. config compares the body's app_version_code with the offered version, and
 * report lines are appended under a lock.
 */
package com.pelleren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the SDK's report server, which can't be had here. It runs in-process on a free
 * loopback port: it accepts one app key, stores each init, crash and feedback report as a line of
 * folder/action.jsonl, and answers config with the update it was given, if any.
 */
public class ReportServer {

	private final HttpServer server;
	private final File folder;
	private final String acceptedKey;
	private JSONObject update;
	private int updateVersionCode;

	public ReportServer(File folder, String acceptedKey) throws IOException {
		this.folder = folder;
		this.acceptedKey = acceptedKey;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Offers an update to every app whose version code is below versionCode. */
	public void offerUpdate(int versionCode, String title, String message, String targetUrl,
			boolean forced) throws JSONException {
		updateVersionCode = versionCode;
		update = new JSONObject().put("message_title", title).put("message", message)
				.put("target_url", targetUrl).put("force_market_open", forced);
	}

	/** The address to give the SDK as its pelleren.server setting. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The reports stored for an action (init, crash or feedback), oldest first. */
	public List<JSONObject> stored(String action) throws IOException, JSONException {
		List<JSONObject> reports = new ArrayList<>();
		File file = new File(folder, action + ".jsonl");
		if (file.exists()) {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				reports.add(new JSONObject(line));
			}
		}
		return reports;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String action = exchange.getRequestURI().getPath().substring(1);
		JSONObject body;
		try {
			body = new JSONObject(read(exchange.getRequestBody()));
		} catch (JSONException e) {
			answer(exchange, 400, message("request is not JSON"));
			return;
		}
		String key = queryParameter(exchange.getRequestURI().getRawQuery(), "secret_key");
		if (key == null) {
			key = body.optString("secret_key", null);
		}
		if (!acceptedKey.equals(key)) {
			answer(exchange, 403, message("invalid secret_key"));
		} else if (action.equals("config")) {
			JSONObject reply = new JSONObject();
			try {
				boolean offered = update != null
						&& Integer.parseInt(body.optString("app_version_code", "0")) < updateVersionCode;
				reply.put("show_update", offered);
				if (offered) {
					reply.put("update_msg", update);
				}
			} catch (JSONException | NumberFormatException e) {
				answer(exchange, 400, message("bad app_version_code"));
				return;
			}
			answer(exchange, 200, reply);
		} else if (action.equals("init") || action.equals("crash") || action.equals("feedback")) {
			synchronized (this) {
				Files.write(new File(folder, action + ".jsonl").toPath(),
						(body.toString() + "\n").getBytes(StandardCharsets.UTF_8),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
			answer(exchange, 200, message(action + " stored"));
		} else {
			answer(exchange, 404, message("unknown action " + action));
		}
	}

	private static String queryParameter(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] parts = pair.split("=", 2);
				if (parts.length == 2 && URLDecoder.decode(parts[0], StandardCharsets.UTF_8).equals(name)) {
					return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
				}
			}
		}
		return null;
	}

	private static JSONObject message(String text) {
		try {
			return new JSONObject().put("body", new JSONObject().put("message", text));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String read(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange exchange, int status, JSONObject reply) throws IOException {
		byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
