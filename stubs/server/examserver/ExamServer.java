package examserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the exam server that the app talks to (api.exam.example:7777, exam-server.example:7777,
 * ti.exam-portal.example:7777, api.exam-portal.example:80), which can't be had here. It listens on
 * 127.0.0.1 at ports 7777 and 80 (stubs/hosts points those names here) and answers the calls of
 * ../shared/server-contract.md from its seed data (seed.json beside this file) and its state in memory,
 * which a new instance starts afresh.
 */
public class ExamServer {
	final Gson gson = new Gson();
	final JsonObject seed;
	final List<HttpServer> servers = new ArrayList<HttpServer>();
	/** session id to user id; an anonymous session maps to null */
	public final Map<String, String> sessions = new HashMap<String, String>();
	/** user id to that user's account */
	final Map<String, JsonObject> users = new HashMap<String, JsonObject>();
	private final byte[] png;

	public ExamServer() {
		InputStream in = ExamServer.class.getResourceAsStream("seed.json");
		seed = JsonParser.parseReader(new InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
		for (JsonElement user : seed.getAsJsonArray("users")) {
			users.put(user.getAsJsonObject().get("userId").getAsString(), user.getAsJsonObject().deepCopy());
		}
		png = picture();
	}

	public ExamServer start() throws IOException {
		for (int port : new int[] { 7777, 80 }) {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", this::handle);
			server.start();
			servers.add(server);
		}
		return this;
	}

	public void stop() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
		servers.clear();
	}

	/** One request: the path's first segments name the call, the rest are name/value pairs. */
	static class Call {
		String type, module, action;
		Map<String, String> args = new HashMap<String, String>();
		Map<String, List<String>> form = new HashMap<String, List<String>>();

		String arg(String name) {
			return args.containsKey(name) ? args.get(name) : field(name);
		}

		String field(String name) {
			List<String> values = form.get(name);
			return values == null ? null : values.get(0);
		}
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		Object answer;
		try {
			Call call = parse(path, exchange.getRequestURI().getRawQuery(), read(exchange.getRequestBody()));
			if ("images".equals(call.type)) {
				send(exchange, "image/png", png);
				return;
			}
			answer = answer(call);
		} catch (RuntimeException e) {
			e.printStackTrace();
			answer = null;
		}
		if (answer == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String body = answer instanceof String ? (String) answer : gson.toJson(answer);
		send(exchange, "application/json; charset=utf-8", body.getBytes("UTF-8"));
	}

	static Call parse(String path, String query, String body) throws IOException {
		Call call = new Call();
		String[] parts = path.replaceAll("^/+", "").split("/");
		call.type = parts[0];
		call.module = parts.length > 1 ? parts[1] : "";
		call.action = parts.length > 2 ? parts[2] : "";
		for (int i = 3; i + 1 < parts.length; i += 2) {
			call.args.put(parts[i], URLDecoder.decode(parts[i + 1], "UTF-8"));
		}
		for (String text : new String[] { query, body }) {
			if (text == null || text.isEmpty()) continue;
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				List<String> values = call.form.get(name);
				if (values == null) call.form.put(name, values = new ArrayList<String>());
				values.add(value);
			}
		}
		return call;
	}

	/** The answer to a call: a String is sent as it is, anything else as JSON; null is a 404. */
	Object answer(Call call) {
		String route = call.module + "/" + call.action;
		if ("gwy".equals(call.type) && "auth".equals(call.module)) {
			switch (call.action) {
			case "index":
				String sid = UUID.randomUUID().toString().replace("-", "");
				sessions.put(sid, null);
				return object("sid", sid);
			case "login":
				return login(call);
			case "password":
				return password(call);
			case "Forpassword":
				for (JsonObject user : users.values()) {
					if (user.get("email").getAsString().equalsIgnoreCase(call.field("email"))) {
						return object("false", true, "error", "");
					}
				}
				return object("false", false, "error", "该邮箱未注册");
			}
		}
		switch (route) {
		case "kaodian/logout":
			// the app sends no session id here: it forgets its own and asks for a new one
			return object("logout", true);
		}
		return null;
	}

	JsonObject login(Call call) {
		for (JsonObject user : users.values()) {
			if (user.get("name").getAsString().equals(call.field("name"))) {
				if (!user.get("password").getAsString().equals(call.field("password"))) {
					return object("login", false, "error", "密码错误");
				}
				sessions.put(call.field("sid"), user.get("userId").getAsString());
				JsonObject answer = object("login", true);
				for (String key : new String[] { "email", "telephone", "IdCard", "nickname", "userId" }) {
					answer.add(key, user.get(key));
				}
				return answer;
			}
		}
		return object("login", false, "error", "用户不存在");
	}

	JsonObject password(Call call) {
		String userId = sessions.get(call.field("sid"));
		if (userId == null) {
			return object("password", false, "error", "请先登录");
		}
		JsonObject user = users.get(userId);
		if (!user.get("password").getAsString().equals(call.field("passwording"))) {
			return object("password", false, "error", "原密码错误");
		}
		if (!call.field("password").equals(call.field("repassword"))) {
			return object("password", false, "error", "两次密码输入不一致");
		}
		user.addProperty("password", call.field("password"));
		return object("password", true);
	}

	/** The user of a session, or null when the session is anonymous or unknown. */
	String user(Call call) {
		String sid = call.arg("sid");
		return sid == null ? null : sessions.get(sid);
	}

	static JsonObject object(Object... pairs) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < pairs.length; i += 2) {
			Object v = pairs[i + 1];
			if (v instanceof JsonElement) o.add((String) pairs[i], (JsonElement) v);
			else if (v instanceof Boolean) o.addProperty((String) pairs[i], (Boolean) v);
			else if (v instanceof Number) o.addProperty((String) pairs[i], (Number) v);
			else o.addProperty((String) pairs[i], v == null ? null : v.toString());
		}
		return o;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
		return out.toString("UTF-8");
	}

	private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The one picture the data names, every image URL under /images/ serves it. */
	private static byte[] picture() {
		try {
			BufferedImage image = new BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 120; x++)
				for (int y = 0; y < 60; y++)
					image.setRGB(x, y, (x / 10 + y / 10) % 2 == 0 ? 0x3e87c5 : 0xffffff);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
