package examserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.image.BufferedImage;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.conscrypt.Conscrypt;

/**
 * Stand-in for the exam server that the app talks to (api.exam.example:7777, exam-server.example:7777,
 * ti.exam-portal.example:7777, api.exam-portal.example:80, and https on 443), which can't be had here. It
 * listens on 127.0.0.1 at ports 7777, 80 and 443 (stubs/hosts points those names here) and answers the calls of
 * ../shared/server-contract.md from its seed data (seed.json beside this file) and its state in memory,
 * which a new instance starts afresh.
 */
public class ExamServer {
	final Gson gson = new Gson();
	final JsonObject seed;
	final List<HttpServer> servers = new ArrayList<HttpServer>();
	/** the paths of the calls that came over TLS */
	public final List<String> overTls = new ArrayList<String>();
	/** the feedback the app sent */
	public final List<JsonObject> feedback = new ArrayList<JsonObject>();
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

	public ExamServer start() throws Exception {
		for (int port : new int[] { 7777, 80, 443 }) {
			HttpServer server = port == 443 ? HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0)
					: HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			if (server instanceof HttpsServer) {
				((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls()));
			}
			server.createContext("/", this::handle);
			server.start();
			servers.add(server);
		}
		return this;
	}

	/** TLS for port 443, where the account calls and the feedback go, with the key of examserver.p12 beside this file; the
	 * tests' JVM trusts its certificate (pom.xml). On Conscrypt, as the app's calls under Robolectric: the JDK's own TLS,
	 * made before a test first puts Conscrypt ahead of the JVM's providers, breaks at its first handshake after that. */
	static SSLContext tls() throws Exception {
		char[] password = "examserver".toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(ExamServer.class.getResourceAsStream("examserver.p12"), password);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext context = SSLContext.getInstance("TLS", Conscrypt.newProvider());
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	/** Stops listening; answers in progress may finish (else a client caught in the middle waits forever). */
	public void stop() {
		for (HttpServer server : servers) {
			server.stop(1);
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
		if (exchange instanceof HttpsExchange) overTls.add(path);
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
		if ("gwy".equals(call.type) && route.equals("call/index")) {
			JsonArray messages = new JsonArray();
			for (JsonObject m : page(list(seed, "messages"), call)) {
				messages.add(object("id", enc(str(m, "id")), "title", enc(str(m, "title")), "content", enc(str(m, "content"))));
			}
			return object("list", messages);
		}
		if ("phone_api".equals(call.type)) {
			if ("pelvavex_app_feedback".equals(call.field("request_type"))) {
				feedback.add(object("contact", call.field("contact"), "textinfo", call.field("textinfo"), "v", call.field("v")));
				return "true";
			}
			JsonArray apps = new JsonArray();
			for (JsonObject app : list(seed, "apps")) {
				apps.add(object("id", str(app, "id"), "title", enc(str(app, "title")), "content", enc(str(app, "content")),
						"edition", enc(str(app, "edition")), "size", str(app, "size"), "icon", enc(str(app, "icon")),
						"download", enc(str(app, "download"))));
			}
			return apps.size() == 0 ? "false" : gson.toJson(apps);
		}
		JsonObject content = seed.getAsJsonObject("types").getAsJsonObject(call.type);
		if (content == null) {
			content = new JsonObject(); // an exam type with no content yet
		}
		switch (route) {
		case "kaodian/logout":
			// the app sends no session id here: it forgets its own and asks for a new one
			return object("logout", true);
		case "moni/index":
			return paperList(call, content, Integer.parseInt(call.arg("fication")), true);
		case "lianxi/index":
			return paperList(call, content, 3, false);
		case "gufen/list":
			JsonArray estimates = new JsonArray();
			for (JsonObject paper : page(papers(content, 4, null, null, null), call)) {
				estimates.add(object("testpaper_id", enc(str(paper, "id")), "title", enc(str(paper, "title")),
						"sortid", enc(call.type + "_4_" + str(paper, "sortid"))));
			}
			return object("paperinfo", estimates);
		case "page/doanswer":
			JsonObject paper = paper(content, call.arg("id"));
			if (paper == null) return "";
			Record record = call.arg("testid") == null ? null : records.get(call.arg("testid"));
			return paperJson(content, paper, record == null ? null : record.answers);
		case "page/subAnswer":
			return submit(call, content);
		case "page/report":
			return report(content, records.get(call.arg("testid")));
		case "page/saveanswer":
			saved.put(owner(call) + "/" + call.arg("id"), paperAnswers(content, call.field("answers")));
			savedOn.put(owner(call) + "/" + call.arg("id"), today());
			return object("save", true);
		case "page/GetsSave":
			Map<String, String> answers = saved.get(owner(call) + "/" + call.arg("id"));
			return answers == null ? new JsonObject() : answers;
		case "page/subjectsave":
			if (call.field("answers") == null || call.field("answers").isEmpty()) return object("f", 0);
			texts.put(owner(call) + "/" + call.field("data_id"), call.field("answers"));
			return object("f", 1);
		case "user/insert":
			collectedOf(owner(call)).add(call.arg("id"));
			return object("insert", 1);
		case "user/deletepaper":
			return object("delete", collectedOf(owner(call)).remove(call.arg("id")));
		case "zhuanxiang/index1":
			return nodes(content, list(content, "points"), "", owner(call));
		case "zhuanxiang/tree":
			JsonObject parent = node(list(content, "points"), call.arg("fid"));
			return parent == null ? new JsonArray() : nodes(content, list(parent, "children"), str(parent, "pid_id") + "_", owner(call));
		case "kaodian/index":
			JsonObject intros = content.getAsJsonObject("kdcont");
			return object("kdcont", intros != null && intros.has(call.arg("stid")) ? str(intros, call.arg("stid")) : "");
		case "zhuanxiang/initajaxpaper":
			List<String> tids = questionsUnder(content, node(list(content, "points"), last(call.arg("pid_id"))));
			if (tids.isEmpty()) return object("error", "此考点暂无试题", "iv", 0);
			return object("error", "", "iv", Integer.parseInt(newSet(tids, Integer.parseInt(call.arg("nums")))));
		case "zhuanxiang/doanswer":
			List<String> set = sets.get(call.arg("iv"));
			if (set == null) return object("error", "练习不存在");
			JsonObject practice = object("id", "0", "title", "专项练习", "timelimit", "0", "sortid", "", "bodys", new JsonArray());
			JsonObject node = node(list(content, "points"), last(call.arg("pid_id")));
			JsonObject body = object("bodyid", "1", "title", node == null ? "专项练习" : str(node, "name"));
			body.add("tid", gson.toJsonTree(set));
			practice.getAsJsonArray("bodys").add(body);
			return paperJson(content, practice, null);
		case "zhuanxiang/subanswer":
			List<String> done = sets.get(call.arg("iv"));
			if (done == null) return object("error", "练习不存在");
			String owner = owner(call);
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)-(\\d+)-(.*?),(?=\\d+-\\d+-|$)").matcher(call.field("answers"));
			while (m.find()) {
				JsonObject q = content.getAsJsonObject("proinfos").getAsJsonObject(m.group(2));
				if (q == null || !done.contains(m.group(2))) continue;
				boolean ok = right(q, letters(q.get("ttype").getAsInt(), m.group(3)));
				practiced(owner).put(m.group(2), ok);
				if (!ok) wrongOf(owner).add(m.group(2));
			}
			return object("subanswer", true);
		case "zhuanxiang/initwrAjaxPaper":
			List<String> wrongs = mine(content, wrongOf(owner(call)), last(call.arg("pid_id")));
			if (wrongs.isEmpty()) return object("iv", "", "error", "暂无错题");
			return object("iv", newSet(wrongs, Integer.parseInt(call.arg("nums"))));
		case "user/index":
			String me = owner(call);
			int finished = 0, unfinished = 0;
			for (Record r : records.values()) if (r.owner.equals(me)) finished++;
			for (String key : saved.keySet()) if (key.startsWith(me + "/")) unfinished++;
			return object("store_program", object("num", collectedOf(me).size(), "url", ""), "wrong_progra",
					object("num", wrongOf(me).size(), "url", ""), "yzw_counum", object("num", finished), "wzw_counum", object("num", unfinished));
		case "user/repaper":
		case "user/alpaper":
			return object("tpaper", userPapers(call, content, call.action.equals("repaper")));
		case "user/tree":
			java.util.Set<String> mark = "1".equals(call.arg("q")) ? collectedOf(owner(call)) : wrongOf(owner(call));
			List<JsonObject> level = list(content, "points");
			String path = "";
			if (call.arg("fid") != null) {
				JsonObject up = node(level, call.arg("fid"));
				level = up == null ? new ArrayList<JsonObject>() : list(up, "children");
				path = up == null ? "" : str(up, "pid_id") + "_";
			}
			JsonArray tree = new JsonArray();
			for (JsonObject n : level) {
				tree.add(object("id", str(n, "id"), "name", str(n, "name"), "facets", mine(content, mark, str(n, "id")).size(),
						"node", list(n, "children").isEmpty() ? "1" : "0", "pid_id", path + str(n, "id")));
			}
			return tree;
		case "user/storeques":
		case "user/wrongques":
			List<String> all = mine(content, call.action.equals("storeques") ? collectedOf(owner(call)) : wrongOf(owner(call)),
					last(call.arg("pid_id")));
			if (all.isEmpty()) return object("error", "暂无试题");
			JsonObject paged = object("id", "0", "title", "", "timelimit", "0", "sortid", "", "bodys", new JsonArray());
			JsonObject section = object("bodyid", "1", "title", str(node(list(content, "points"), last(call.arg("pid_id"))), "name"));
			section.add("tid", gson.toJsonTree(page(all, call)));
			paged.getAsJsonArray("bodys").add(section);
			JsonObject questions = paperJson(content, paged, null);
			questions.addProperty("num", all.size());
			return questions;
		case "lixian/index":
			JsonArray ids = new JsonArray();
			List<String> have = call.form.containsKey("id[]") ? call.form.get("id[]") : new ArrayList<String>();
			for (JsonObject p : list(content, "papers")) {
				if (str(p, "sortid").equals(call.field("areaid")) && !have.contains(str(p, "id"))) ids.add(str(p, "id"));
			}
			return ids;
		}
		return null;
	}

	// ---- exam papers ----

	static final int PAGE_SIZE = 10;

	/** A submitted paper: the answers (letters for choices, text otherwise) and their grading. */
	static class Record {
		String id, paperId, owner, date;
		Map<String, String> answers = new HashMap<String, String>();
		int seconds, total, right, answered;

		int score() {
			return total == 0 ? 0 : Math.round(100f * right / total);
		}
	}

	/** Submissions by id, in the order they came. */
	public final Map<String, Record> records = new java.util.LinkedHashMap<String, Record>();
	/** Answers saved for later, by owner and paper. */
	public final Map<String, Map<String, String>> saved = new HashMap<String, Map<String, String>>();
	/** Texts typed for fill-in and question-answer questions, by owner and question. */
	public final Map<String, String> texts = new HashMap<String, String>();
	/** Collected questions, by owner. */
	public final Map<String, java.util.Set<String>> collected = new HashMap<String, java.util.Set<String>>();
	/** The day each saved paper was saved. */
	final Map<String, String> savedOn = new HashMap<String, String>();
	/** Wrongly answered questions, by owner. */
	public final Map<String, java.util.Set<String>> wrong = new HashMap<String, java.util.Set<String>>();

	/** Whose records a call reads: the session's user, or the session itself when nobody is logged in. */
	String owner(Call call) {
		String user = user(call);
		return user != null ? user : "sid:" + call.arg("sid");
	}

	static String today() {
		return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
	}

	static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	static String enc(String s) {
		try {
			return java.net.URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static List<JsonObject> list(JsonObject content, String key) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		if (content.has(key)) {
			for (JsonElement e : content.getAsJsonArray(key)) list.add(e.getAsJsonObject());
		}
		return list;
	}

	/** The papers of a kind (1 真题, 2 模拟, 3 每日练习, 4 估分), filtered by the arguments given. */
	static List<JsonObject> papers(JsonObject content, int kind, String sortid, String area, String year) {
		List<JsonObject> papers = new ArrayList<JsonObject>();
		for (JsonObject paper : list(content, "papers")) {
			if (paper.get("kind").getAsInt() == kind && (sortid == null || sortid.equals(str(paper, "sortid")))
					&& (area == null || area.equals(str(paper, "area"))) && (year == null || year.equals(str(paper, "year")))) {
				papers.add(paper);
			}
		}
		return papers;
	}

	static JsonObject paper(JsonObject content, String id) {
		for (JsonObject paper : list(content, "papers")) {
			if (str(paper, "id").equals(id)) return paper;
		}
		return null;
	}

	static <T> List<T> page(List<T> all, Call call) {
		int page = call.arg("page") == null ? 1 : Integer.parseInt(call.arg("page"));
		int from = Math.min(all.size(), (page - 1) * PAGE_SIZE);
		return all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
	}

	static List<String> tids(JsonObject paper) {
		List<String> tids = new ArrayList<String>();
		for (JsonElement body : paper.getAsJsonArray("bodys")) {
			for (JsonElement tid : body.getAsJsonObject().getAsJsonArray("tid")) tids.add(tid.getAsString());
		}
		return tids;
	}

	JsonObject paperList(Call call, JsonObject content, int kind, boolean filters) {
		List<JsonObject> km = list(content, "km");
		String sortid = call.arg("sortid") != null ? call.arg("sortid") : km.isEmpty() ? null : str(km.get(0), "id");
		String owner = owner(call);
		JsonArray items = new JsonArray();
		for (JsonObject paper : page(papers(content, kind, sortid, call.arg("areaid"), call.arg("year")), call)) {
			String id = str(paper, "id");
			Record last = null;
			for (Record record : records.values()) {
				if (record.owner.equals(owner) && record.paperId.equals(id)) last = record;
			}
			String t = saved.containsKey(owner + "/" + id) ? "2" : last != null ? "1" : "0";
			items.add(object("id", enc(id), "title", enc(str(paper, "title")), "t", t,
					"accuracy", last == null ? "0" : "" + last.score(), "claim", "", "time", enc(str(paper, "timelimit")),
					"znum", "" + tids(paper).size(), "testanswerid", last == null ? "" : last.id));
		}
		JsonObject answer = object("paperinfo", items, "km", encoded(km));
		if (filters) {
			answer.add("area", encoded(list(content, "area")));
			java.util.TreeSet<String> years = new java.util.TreeSet<String>(java.util.Collections.reverseOrder());
			for (JsonObject paper : papers(content, kind, null, null, null)) years.add(str(paper, "year"));
			answer.addProperty("years", String.join(",", years));
		}
		return answer;
	}

	static JsonArray encoded(List<JsonObject> types) {
		JsonArray array = new JsonArray();
		for (JsonObject type : types) array.add(object("id", enc(str(type, "id")), "name", enc(str(type, "name"))));
		return array;
	}

	/** A paper as the app reads it (XingCe_Question), with a user's answers as panswers when given. */
	JsonObject paperJson(JsonObject content, JsonObject paper, Map<String, String> answers) {
		JsonObject proinfos = new JsonObject(), baseinfo = new JsonObject();
		JsonArray image = new JsonArray();
		for (String tid : tids(paper)) {
			JsonObject q = content.getAsJsonObject("proinfos").getAsJsonObject(tid).deepCopy();
			q.remove("point");
			q.addProperty("panswers", answers != null && answers.containsKey(tid) ? answers.get(tid) : "");
			proinfos.add(tid, q);
			if (!str(q, "titles").isEmpty()) image.add(str(q, "titles"));
			String baseid = str(q, "baseid");
			if (!baseid.isEmpty() && !baseinfo.has(baseid)) {
				JsonObject base = content.getAsJsonObject("baseinfo").getAsJsonObject(baseid);
				baseinfo.add(baseid, base);
				if (!str(base, "titles").isEmpty()) image.add(str(base, "titles"));
			}
		}
		JsonObject info = object("testpaperid", str(paper, "id"), "title", str(paper, "title"), "timelimit", str(paper, "timelimit"),
				"areaid", str(paper, "sortid"), "sortid", str(paper, "sortid"), "date", "");
		return object("info", info, "bodys", paper.getAsJsonArray("bodys"), "proinfos", proinfos, "baseinfo", baseinfo,
				"image", image, "num", 0);
	}

	/** "1,3" as the app sends a choice, back to "A,C"; text answers stay as they are. */
	static String letters(int ttype, String digits) {
		if (ttype == 3 || ttype == 4) return digits;
		StringBuilder sb = new StringBuilder();
		for (String d : digits.split(",")) {
			if (sb.length() > 0) sb.append(',');
			sb.append((char) ('A' + Integer.parseInt(d.trim()) - 1));
		}
		return sb.toString();
	}

	/** Answers in the paper format "{bodyid}-{tid}-{digits}|…", as letters by question. */
	static Map<String, String> paperAnswers(JsonObject content, String text) {
		Map<String, String> answers = new java.util.LinkedHashMap<String, String>();
		for (String entry : text.split("\\|")) {
			String[] parts = entry.split("-", 3);
			if (parts.length < 3 || parts[2].isEmpty()) continue;
			JsonObject q = content.getAsJsonObject("proinfos").getAsJsonObject(parts[1]);
			if (q != null) answers.put(parts[1], letters(q.get("ttype").getAsInt(), parts[2]));
		}
		return answers;
	}

	/** A question is right when the answer matches: choices as sets of letters, question-answer ones always. */
	static boolean right(JsonObject q, String answer) {
		int ttype = q.get("ttype").getAsInt();
		if (ttype == 4) return true;
		if (ttype == 5) {
			return new java.util.TreeSet<String>(java.util.Arrays.asList(answer.split(",")))
					.equals(new java.util.TreeSet<String>(java.util.Arrays.asList(str(q, "answer").split(","))));
		}
		return answer.trim().equals(str(q, "answer"));
	}

	JsonObject submit(Call call, JsonObject content) {
		JsonObject paper = paper(content, call.arg("id"));
		if (paper == null) return object("error", "试卷不存在");
		Record record = new Record();
		record.id = "" + (records.size() + 1);
		record.paperId = str(paper, "id");
		record.owner = owner(call);
		record.date = today();
		record.seconds = Math.abs((int) Double.parseDouble(call.arg("starttime")));
		record.answers = paperAnswers(content, call.field("answers"));
		record.total = tids(paper).size();
		for (Map.Entry<String, String> answer : record.answers.entrySet()) {
			JsonObject q = content.getAsJsonObject("proinfos").getAsJsonObject(answer.getKey());
			record.answered++;
			if (right(q, answer.getValue())) {
				record.right++;
				if (q.get("ttype").getAsInt() == 5) answer.setValue(str(q, "answer"));
			} else {
				wrongOf(record.owner).add(answer.getKey());
			}
		}
		records.put(record.id, record);
		saved.remove(record.owner + "/" + record.paperId);
		return object("flag", record.id);
	}

	// ---- specialised practice: the knowledge-point tree ----

	/** Practice sets by their number "iv": the questions of each. */
	public final Map<String, List<String>> sets = new HashMap<String, List<String>>();
	/** The latest practice result of each question, by owner. */
	public final Map<String, Map<String, Boolean>> practice = new HashMap<String, Map<String, Boolean>>();

	Map<String, Boolean> practiced(String owner) {
		if (!practice.containsKey(owner)) practice.put(owner, new HashMap<String, Boolean>());
		return practice.get(owner);
	}

	static String last(String pidId) {
		String[] ids = pidId.split("_");
		return ids[ids.length - 1];
	}

	/** A node of the tree by its id, with pid_id (the path of ids from the top) set. */
	static JsonObject node(List<JsonObject> nodes, String id) {
		for (JsonObject n : nodes) {
			if (!n.has("pid_id")) n.addProperty("pid_id", str(n, "id"));
			if (str(n, "id").equals(id)) return n;
			for (JsonObject child : list(n, "children")) child.addProperty("pid_id", str(n, "pid_id") + "_" + str(child, "id"));
			JsonObject found = node(list(n, "children"), id);
			if (found != null) return found;
		}
		return null;
	}

	static void ids(JsonObject node, java.util.Set<String> ids) {
		ids.add(str(node, "id"));
		for (JsonObject child : list(node, "children")) ids(child, ids);
	}

	/** The questions whose knowledge point is the node or under it. */
	static List<String> questionsUnder(JsonObject content, JsonObject node) {
		List<String> tids = new ArrayList<String>();
		if (node == null) return tids;
		java.util.Set<String> ids = new java.util.HashSet<String>();
		ids(node, ids);
		for (Map.Entry<String, JsonElement> q : content.getAsJsonObject("proinfos").entrySet()) {
			if (ids.contains(str(q.getValue().getAsJsonObject(), "point"))) tids.add(q.getKey());
		}
		java.util.Collections.sort(tids);
		return tids;
	}

	String newSet(List<String> tids, int nums) {
		String iv = "" + (sets.size() + 1);
		sets.put(iv, new ArrayList<String>(tids.subList(0, Math.min(nums, tids.size()))));
		return iv;
	}

	/** Nodes as the app reads them (Category_Search_Entity), counted for the owner's practice. */
	JsonArray nodes(JsonObject content, List<JsonObject> nodes, String path, String owner) {
		JsonArray array = new JsonArray();
		for (JsonObject n : nodes) {
			List<String> tids = questionsUnder(content, n);
			int answered = 0, right = 0;
			for (String tid : tids) {
				Boolean ok = practiced(owner).get(tid);
				if (ok != null) answered++;
				if (Boolean.TRUE.equals(ok)) right++;
			}
			array.add(object("id", str(n, "id"), "fid", "", "pid_id", path + str(n, "id"), "name", str(n, "name"),
					"corr_rate", answered == 0 ? "" : "" + Math.round(100f * right / answered), "totalnum", tids.size(),
					"usertotalnum", answered, "node", list(n, "children").isEmpty() ? "1" : "0"));
		}
		return array;
	}

	/** The questions of a set that lie under a node of the tree. */
	static List<String> mine(JsonObject content, java.util.Set<String> set, String nodeId) {
		List<String> tids = questionsUnder(content, node(list(content, "points"), nodeId));
		tids.retainAll(set);
		return tids;
	}

	/** The owner's finished papers (records, newest first) or unfinished ones (saved answers). */
	JsonArray userPapers(Call call, JsonObject content, boolean finished) {
		String owner = owner(call);
		List<JsonObject> papers = new ArrayList<JsonObject>();
		if (finished) {
			for (Record r : records.values()) {
				if (r.owner.equals(owner)) papers.add(0, object("testpaper_id", r.paperId, "title", str(paper(content, r.paperId), "title"),
						"id", r.id, "time", r.date, "znum", "" + r.total, "real", "" + r.right));
			}
		} else {
			for (String key : saved.keySet()) {
				if (!key.startsWith(owner + "/")) continue;
				JsonObject p = paper(content, key.substring(owner.length() + 1));
				if (p != null) papers.add(object("testpaper_id", str(p, "id"), "title", str(p, "title"), "id", str(p, "id"),
						"time", savedOn.get(key), "znum", "" + tids(p).size(), "real", ""));
			}
		}
		JsonArray array = new JsonArray();
		for (JsonObject p : page(papers, call)) array.add(p);
		return array;
	}

	java.util.Set<String> collectedOf(String owner) {
		if (!collected.containsKey(owner)) collected.put(owner, new java.util.LinkedHashSet<String>());
		return collected.get(owner);
	}

	java.util.Set<String> wrongOf(String owner) {
		if (!wrong.containsKey(owner)) wrong.put(owner, new java.util.LinkedHashSet<String>());
		return wrong.get(owner);
	}

	JsonObject report(JsonObject content, Record record) {
		if (record == null) return object("error", "没有这次作答");
		JsonObject paper = paper(content, record.paperId);
		int sum = 0, count = 0;
		for (Record other : records.values()) {
			if (other.paperId.equals(record.paperId) && other.score() >= 20) {
				sum += other.score();
				count++;
			}
		}
		int rate = record.total == 0 ? 0 : Math.round(100f * record.right / record.total);
		JsonObject info = object("s", "" + record.score(), "zs", "" + record.seconds, "r", "" + rate, "z", "" + record.right,
				"e", "" + (record.total - record.right), "d", "" + (record.total - record.answered), "p", "" + (count == 0 ? 0 : sum / count));
		Map<String, int[]> points = new java.util.LinkedHashMap<String, int[]>();
		JsonArray bodystos = new JsonArray();
		for (JsonElement b : paper.getAsJsonArray("bodys")) {
			JsonObject tid = new JsonObject();
			for (JsonElement t : b.getAsJsonObject().getAsJsonArray("tid")) {
				JsonObject q = content.getAsJsonObject("proinfos").getAsJsonObject(t.getAsString());
				String mine = record.answers.containsKey(t.getAsString()) ? record.answers.get(t.getAsString()) : "";
				tid.add(t.getAsString(), object("answer", str(q, "answer"), "panswers", mine, "ttype", q.get("ttype").getAsInt()));
				if (!points.containsKey(str(q, "kd"))) points.put(str(q, "kd"), new int[2]);
				points.get(str(q, "kd"))[0]++;
				if (!mine.isEmpty() && right(q, mine)) points.get(str(q, "kd"))[1]++;
			}
			bodystos.add(object("tid", tid));
		}
		JsonArray kdinfo = new JsonArray();
		for (Map.Entry<String, int[]> point : points.entrySet()) {
			int[] n = point.getValue();
			kdinfo.add(object("name", enc(point.getKey()), "t", "" + n[0], "z", "" + n[1], "r", "" + Math.round(100f * n[1] / n[0])));
		}
		return object("info", info, "kdinfo", kdinfo, "bodysto", paper.getAsJsonArray("bodys"), "bodystos", bodystos);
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
