/*
 * Stand-in for the app's REST server (the maker's server can't be had). A small working
 * replacement on the JDK's HttpServer: state in memory, loaded from a JSON data file at start,
 * every answer computed from that state and the request. Host, port and paths come from
 * src/main/assets/conf.properties (api.host, api.web, api.photo).
 *
 * Start it with `mvn -q exec:java -Dexec.mainClass=com.evvania.server.StandInServer` (optional
 * argument: a data file; default stubs/com/evvania/server/sample-data.json), or in a test with
 * StandInServer.start(dataFile) ... server.stop().
 */
package com.evvania.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

	public static final String CONF_FILE = "src/main/assets/conf.properties";
	public static final String SAMPLE_DATA = "stubs/com/evvania/server/sample-data.json";

	/** Contact fields a PUT contacts/{id} may change (the app's contact edit fields). */
	private static final String[] EDIT_FIELDS = {"name", "headline", "employment", "education", "emails",
			"phone_numbers", "websites", "notes", "logins", "primary_photo", "photos", "physical_addresses",
			"mutual_contact_count", "share_location"};

	/** Paths searched by q. */
	private static final String[] SEARCH_PATHS = {"name", "headline", "industry", "emails.address",
			"phone_numbers.number", "employment.company", "employment.position", "education.school",
			"physical_addresses.city", "notes.body", "interests"};

	/** search/fields: field name to contact path. */
	private static final String[][] FIELDS = {{"name", "name"}, {"email", "emails.address"},
			{"phone", "phone_numbers.number"}, {"company", "employment.company"},
			{"job_title", "employment.position"}, {"school", "education.school"},
			{"city", "physical_addresses.city"}, {"notes", "notes.body"}};

	/** search/tokens and suggestions: token paths. */
	private static final String[] TOKEN_PATHS = {"employment.company", "education.school", "employment.position",
			"physical_addresses.city"};

	/** The maker's web pages that strings.xml links to, below api.web, each with its title. */
	private static final String[][] WEB_PAGES = {{"", "Evvania"}, {"about/sync", "About sync"}, {"blog", "Blog"},
			{"facebook", "Facebook"}, {"twitter", "Twitter"}, {"faq", "FAQ"}, {"terms", "Terms of service"},
			{"privacy", "Privacy policy"}};

	private static StandInServer running;

	private final HttpServer http;
	private final ExecutorService executor;
	private final Gson gson = new Gson();
	private final JsonObject data;
	private final String apiPath;
	private final String webBase;
	private final String webPath;
	private final String photoBase;
	private final String photoPath;
	private int seq;

	public static void main(String[] args) throws IOException {
		StandInServer server = start(new File(args.length > 0 ? args[0] : SAMPLE_DATA));
		System.out.println("REST stand-in listening on " + server.webBase + " (API " + server.apiPath + ")");
	}

	public static StandInServer start() throws IOException {
		return start(new File(SAMPLE_DATA));
	}

	/** Starts a server on a fresh load of dataFile, stopping one started before. */
	public static synchronized StandInServer start(File dataFile) throws IOException {
		if (running != null) {
			running.stop();
		}
		running = new StandInServer(dataFile);
		return running;
	}

	public void stop() {
		synchronized (StandInServer.class) {
			http.stop(0);
			executor.shutdownNow();
			if (running == this) {
				running = null;
			}
		}
	}

	private StandInServer(File dataFile) throws IOException {
		System.setProperty("java.awt.headless", "true");
		Properties conf = new Properties();
		File confFile = new File(CONF_FILE);
		if (confFile.exists()) {
			try (InputStream in = new FileInputStream(confFile)) {
				conf.load(in);
			}
		}
		URI api = URI.create(conf.getProperty("api.host", "http://127.0.0.1:8765/v0/"));
		apiPath = api.getPath().endsWith("/") ? api.getPath() : api.getPath() + "/";
		webBase = conf.getProperty("api.web", "http://" + api.getHost() + ":" + api.getPort() + "/");
		photoBase = conf.getProperty("api.photo", api.toString() + "photos");
		photoPath = URI.create(photoBase).getPath();
		webPath = URI.create(webBase).getPath();

		try (Reader r = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
			data = JsonParser.parseReader(r).getAsJsonObject();
		}
		for (JsonElement t : data.getAsJsonArray("service_types")) {
			JsonObject type = t.getAsJsonObject();
			if (!type.has("auth_url")) {
				type.addProperty("auth_url", webBase + "auth/" + str(type, "provider"));
			}
		}
		fillPhotoUrls(data, null);

		executor = Executors.newCachedThreadPool(runnable -> {
			Thread t = new Thread(runnable, "rest-stand-in");
			t.setDaemon(true);
			return t;
		});
		http = HttpServer.create(new InetSocketAddress(api.getHost(), api.getPort()), 0);
		http.setExecutor(executor);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Photos given by id only get their url on this server. */
	private void fillPhotoUrls(JsonElement e, String key) {
		if (e.isJsonArray()) {
			for (JsonElement c : e.getAsJsonArray()) {
				fillPhotoUrls(c, key);
			}
		} else if (e.isJsonObject()) {
			JsonObject o = e.getAsJsonObject();
			if (("photo".equals(key) || "photos".equals(key) || "primary_photo".equals(key))
					&& o.has("id") && !o.has("url")) {
				o.addProperty("url", photoBase + "/" + str(o, "id"));
			}
			for (Map.Entry<String, JsonElement> en : o.entrySet()) {
				fillPhotoUrls(en.getValue(), en.getKey());
			}
		}
	}

	// ------------------------------------------------------------------ HTTP plumbing

	private static class Req {
		String method;
		String path;
		String[] seg;
		Map<String, String> params = new LinkedHashMap<>();
		JsonElement json;
		String token;
	}

	private static class Answer {
		final int status;
		final byte[] body;
		final String type;
		String location;

		Answer(int status, byte[] body, String type) {
			this.status = status;
			this.body = body;
			this.type = type;
		}
	}

	private static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		Answer a;
		try {
			Req r = read(ex);
			synchronized (data) {
				a = route(r);
			}
		} catch (Fail f) {
			a = error(f.status, f.getMessage());
		} catch (IllegalStateException | UnsupportedOperationException | ClassCastException e) {
			a = error(400, "Unexpected request shape: " + e.getMessage());
		} catch (Exception e) {
			a = error(500, String.valueOf(e));
		}
		ex.getResponseHeaders().set("Content-Type", a.type);
		ex.getResponseHeaders().set("Cache-Control", "no-store");
		if (a.location != null) {
			ex.getResponseHeaders().set("Location", a.location);
		}
		ex.sendResponseHeaders(a.status, a.body.length == 0 ? -1 : a.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(a.body);
		}
	}

	private Req read(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.method = ex.getRequestMethod().toUpperCase(Locale.US);
		r.path = ex.getRequestURI().getPath();
		r.token = ex.getRequestHeaders().getFirst("X-Evvania-Access-Token");
		parseForm(ex.getRequestURI().getRawQuery(), r.params);
		byte[] bytes;
		try (InputStream in = ex.getRequestBody()) {
			bytes = in.readAllBytes();
		}
		String body = new String(bytes, StandardCharsets.UTF_8).trim();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (!body.isEmpty()) {
			if ((type != null && type.contains("json")) || body.startsWith("{") || body.startsWith("[")) {
				try {
					r.json = JsonParser.parseString(body);
				} catch (JsonParseException e) {
					throw new Fail(400, "Malformed JSON body");
				}
			} else {
				parseForm(body, r.params);
			}
		}
		return r;
	}

	private static void parseForm(String raw, Map<String, String> into) {
		if (raw == null) {
			return;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private Answer json(int status, JsonElement e) {
		return new Answer(status, gson.toJson(e).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
	}

	private Answer ok(JsonElement e) {
		return json(200, e);
	}

	private Answer empty() {
		return ok(new JsonObject());
	}

	private Answer error(int status, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("error", message);
		return json(status, o);
	}

	// ------------------------------------------------------------------ routing

	private Answer route(Req r) throws IOException {
		if (r.path.startsWith(photoPath + "/")) {
			return photo(r, r.path.substring(photoPath.length() + 1));
		}
		if (r.path.startsWith("/auth/")) {
			return authPage(r, r.path.substring("/auth/".length()));
		}
		for (String[] page : WEB_PAGES) {
			if (r.path.equals(webPath + page[0])) {
				need(r.method, "GET");
				String html = "<html><head><title>" + page[1] + "</title></head><body><h1>" + page[1] + "</h1></body></html>";
				return new Answer(200, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
			}
		}
		if (!r.path.startsWith(apiPath)) {
			throw new Fail(404, "Not found: " + r.path);
		}
		String p = r.path.substring(apiPath.length());
		while (p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		r.seg = p.split("/");
		String m = r.method;

		// paths that need no token
		switch (p) {
			case "service_types":
				need(m, "GET");
				JsonObject st = new JsonObject();
				st.add("service_types", data.get("service_types").deepCopy());
				return ok(st);
			case "_scopes":
				need(m, "GET");
				return ok(data.get("scopes").deepCopy());
			case "sessions":
				need(m, "POST");
				return sessions(r);
			case "users/valid":
				need(m, "POST");
				return usersValid(r, userOrNull(r.token));
			default:
				break;
		}

		JsonObject u = userOrNull(r.token);
		if (u == null) {
			throw new Fail(403, "Invalid or missing access token");
		}
		String s0 = r.seg[0];
		int n = r.seg.length;
		switch (p) {
			case "me":
				if ("DELETE".equals(m)) {
					data.getAsJsonArray("users").remove(u);
					return empty();
				}
				need(m, "GET");
				JsonObject me = new JsonObject();
				me.add("user", userJson(u));
				return ok(me);
			case "me/enable_carddav":
				need(m, "POST");
				u.addProperty("carddav_enabled", true);
				return empty();
			case "me/sync_password":
				need(m, "GET");
				JsonObject pw = new JsonObject();
				pw.addProperty("password", str(u, "sync_password"));
				return ok(pw);
			case "users/validate":
				need(m, "POST");
				return usersValidate(r, u);
			case "status/import":
				need(m, "GET");
				return importStatus(u);
			case "services":
				need(m, "GET");
				JsonObject sv = new JsonObject();
				sv.add("services", u.getAsJsonArray("services").deepCopy());
				return ok(sv);
			case "services/done_authing":
				need(m, "PUT");
				u.addProperty("services_done", true);
				return empty();
			case "improve_contacts":
				if ("POST".equals(m)) {
					return improveAsk(u, ids(body(r).get("recipients")));
				}
				need(m, "GET");
				return improveList(r, u);
			case "improve_contacts/all":
				need(m, "POST");
				List<String> all = new ArrayList<>();
				for (JsonObject c : improveCandidates(u)) {
					all.add(str(c, "id"));
				}
				return improveAsk(u, all);
			case "search":
				need(m, "GET");
				return ok(arr(page(r, sortByName(search(r, contacts(u))), 20)));
			case "search/fields":
				need(m, "GET");
				return searchFields(r, u, null);
			case "search/tokens":
				need(m, "GET");
				return searchTokens(r, u);
			case "search/suggestions":
				need(m, "GET");
				return searchSuggestions(r, u);
			case "explore":
				need(m, "GET");
				return explore(r, u);
			case "merges":
				need(m, "POST");
				return merge(u, ids(body(r).get("ids")));
			case "contacts/updated":
				need(m, "GET");
				List<JsonObject> updated = new ArrayList<>(contacts(u));
				updated.sort((a, b) -> Long.compare(num(b, "updated_at"), num(a, "updated_at")));
				return ok(arr(page(r, updated, 20)));
			case "contacts/notes":
				need(m, "POST");
				return addNotes(u, body(r));
			case "contacts/unmerge":
				need(m, "POST");
				return unmerge(u, body(r));
			case "shares":
				if ("POST".equals(m)) {
					return sharesCreate(u, body(r));
				}
				need(m, "GET");
				List<JsonObject> shared = new ArrayList<>();
				for (JsonObject c : search(r, contacts(u))) {
					String sharing = str(c, "sharing");
					if ("enabled".equals(sharing) || "outbound_requested".equals(sharing)) {
						shared.add(c);
					}
				}
				return ok(arr(page(r, sortByName(shared), 20)));
			case "shares/create_all":
				need(m, "POST");
				return sharesCreateAll(u, body(r));
			case "shares/accept":
				need(m, "POST");
				String from = r.params.get("user_id");
				if (from == null && r.json != null && r.json.isJsonObject()) {
					from = str(r.json.getAsJsonObject(), "user_id");
				}
				return answerRequest(u, from, true);
			case "shares/message":
				need(m, "GET");
				JsonObject msg = new JsonObject();
				msg.addProperty("message", String.format(str(data, "share_message"), displayName(u)));
				return ok(msg);
			case "shares/requests":
				need(m, "GET");
				return ok(arr(page(r, objects(u.getAsJsonArray("share_requests")), 20)));
			case "shares/suggestions":
				need(m, "GET");
				return shareSuggestions(r, u);
			default:
				break;
		}
		if ("services".equals(s0) && n == 2) {
			need(m, "DELETE");
			JsonObject service = byId(u.getAsJsonArray("services"), r.seg[1]);
			if (service == null) {
				throw new Fail(404, "No such service");
			}
			u.getAsJsonArray("services").remove(service);
			return empty();
		}
		if ("search".equals(s0) && n == 3 && "fields".equals(r.seg[1])) {
			need(m, "GET");
			return searchFields(r, u, r.seg[2]);
		}
		if ("shares".equals(s0) && n == 2) {
			need(m, "DELETE");
			return unshare(u, contact(u, r.seg[1]));
		}
		if ("shares".equals(s0) && n == 3 && "reject".equals(r.seg[2])) {
			need(m, "POST");
			return answerRequest(u, r.seg[1], false);
		}
		if ("lists".equals(s0) && n == 2) {
			need(m, "GET");
			JsonObject list = byId(u.getAsJsonArray("lists"), r.seg[1]);
			if (list == null) {
				throw new Fail(404, "No such list");
			}
			return ok(arr(page(r, listContacts(u, list), 20)));
		}
		if ("contacts".equals(s0) && n == 2) {
			JsonObject c = contact(u, r.seg[1]);
			if ("GET".equals(m)) {
				return ok(c.deepCopy());
			}
			if ("PUT".equals(m)) {
				return editContact(c, body(r));
			}
			need(m, "DELETE");
			if (c == u.get("contact_document")) {
				throw new Fail(400, "The profile can't be deleted");
			}
			u.getAsJsonArray("contacts").remove(c);
			u.getAsJsonObject("merges").remove(str(c, "id"));
			return empty();
		}
		if ("contacts".equals(s0) && n == 3 && "merge_candidates".equals(r.seg[2])) {
			need(m, "GET");
			return mergeCandidates(r, u, contact(u, r.seg[1]));
		}
		if ("contacts".equals(s0) && n == 3 && "unmerge_candidates".equals(r.seg[2])) {
			need(m, "GET");
			contact(u, r.seg[1]);
			JsonArray sources = u.getAsJsonObject("merges").getAsJsonArray(r.seg[1]);
			return ok(sources == null ? new JsonArray() : sources.deepCopy());
		}
		throw new Fail(404, "Not found: " + r.path);
	}

	private static void need(String method, String wanted) {
		if (!wanted.equals(method)) {
			throw new Fail(405, "Method " + method + " not allowed here");
		}
	}

	private static JsonObject body(Req r) {
		if (r.json == null || !r.json.isJsonObject()) {
			throw new Fail(400, "A JSON object body is needed");
		}
		return r.json.getAsJsonObject();
	}

	// ------------------------------------------------------------------ users and sessions

	private List<JsonObject> users() {
		return objects(data.getAsJsonArray("users"));
	}

	private JsonObject userOrNull(String token) {
		if (token == null || token.isEmpty()) {
			return null;
		}
		for (JsonObject u : users()) {
			if (token.equals(str(u, "access_token"))) {
				return u;
			}
		}
		return null;
	}

	private JsonObject userWith(String key, String value) {
		if (value == null || value.isEmpty()) {
			return null;
		}
		for (JsonObject u : users()) {
			if (value.equalsIgnoreCase(str(u, key))) {
				return u;
			}
		}
		return null;
	}

	private JsonObject userJson(JsonObject u) {
		JsonObject o = new JsonObject();
		o.addProperty("id", str(u, "id"));
		o.addProperty("access_token", str(u, "access_token"));
		o.addProperty("login", str(u, "login"));
		o.addProperty("email", str(u, "email"));
		o.addProperty("valid", bool(u, "valid"));
		o.addProperty("ready", bool(u, "ready"));
		o.addProperty("created_at", str(u, "created_at"));
		o.add("contact_document", u.get("contact_document").deepCopy());
		JsonObject suggested = new JsonObject();
		suggested.addProperty("login", suggestedLogin(u));
		suggested.addProperty("email", str(u, "email") == null ? "" : str(u, "email"));
		o.add("suggested_login_and_email", suggested);
		o.addProperty("contact_count", contacts(u).size());
		o.addProperty("improve_contacts", improveCandidates(u).isEmpty() ? 0 : 1);
		int pending = 0;
		for (JsonObject req : objects(u.getAsJsonArray("share_requests"))) {
			if (!bool(req, "accepted")) {
				pending++;
			}
		}
		o.addProperty("requested_shares_count", pending);
		return o;
	}

	private String suggestedLogin(JsonObject u) {
		if (str(u, "login") != null) {
			return str(u, "login");
		}
		String email = str(u, "email");
		String base = email == null ? "" : email.substring(0, Math.max(0, email.indexOf('@')))
				.toLowerCase(Locale.US).replaceAll("[^a-z0-9_]", "");
		if (base.length() < 3) {
			base = "user" + base;
		}
		String login = base;
		for (int i = 2; userWith("login", login) != null; i++) {
			login = base + i;
		}
		return login;
	}

	private static String displayName(JsonObject u) {
		String name = str(u.getAsJsonObject("contact_document"), "name");
		return name != null ? name : str(u, "login");
	}

	/** Signs in or creates the provider's user; with a valid access token, connects the provider to that user. */
	private Answer sessions(Req r) {
		String provider = r.params.get("provider");
		JsonObject signedIn = userOrNull(r.token);
		JsonObject u;
		String account;
		if ("facebook".equals(provider) || "google".equals(provider)) {
			String key = provider + "_token";
			String token = r.params.get(key);
			if (token == null) {
				token = r.params.get("google".equals(provider) ? "code" : "access_token");
			}
			if (token == null || token.isEmpty()) {
				throw new Fail(400, key + " is missing");
			}
			u = signedIn != null ? signedIn : userWith(key, token);
			if (u == null) {
				u = newUser(null, null);
			}
			u.addProperty(key, token);
			account = token;
		} else if ("icloud".equals(provider)) {
			String email = r.params.get("profile[email]");
			String password = r.params.get("profile[password]");
			if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
				throw new Fail(401, "Email and password are needed");
			}
			u = userWith("email", email);
			if (u != null && !password.equals(str(u, "password"))) {
				throw new Fail(401, "Invalid email or password");
			}
			u = signedIn != null ? signedIn : u != null ? u : newUser(email, password);
			account = email;
		} else {
			throw new Fail(400, "Unknown provider: " + provider);
		}
		connectService(u, provider, account);
		return ok(userJson(u));
	}

	private JsonObject newUser(String email, String password) {
		String id = "new-" + (++seq);
		JsonObject u = new JsonObject();
		u.addProperty("id", "u-" + id);
		u.add("login", null);
		u.addProperty("email", email);
		u.addProperty("password", password);
		u.addProperty("access_token", UUID.randomUUID().toString());
		u.addProperty("sync_password", UUID.randomUUID().toString().substring(0, 12));
		u.addProperty("valid", false);
		u.addProperty("ready", false);
		u.addProperty("import_progress", 10);
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		u.addProperty("created_at", iso.format(new Date()));
		u.addProperty("services_done", false);
		u.addProperty("carddav_enabled", false);
		JsonObject doc = new JsonObject();
		doc.addProperty("id", "c-" + id);
		doc.addProperty("name", email == null ? "New user" : email.substring(0, Math.max(0, email.indexOf('@'))));
		doc.addProperty("sharing", "disabled");
		JsonArray emails = new JsonArray();
		if (email != null) {
			JsonObject e = new JsonObject();
			e.addProperty("address", email);
			emails.add(e);
		}
		doc.add("emails", emails);
		doc.addProperty("updated_at", System.currentTimeMillis() / 1000);
		u.add("contact_document", doc);
		for (String k : new String[] {"services", "lists", "improve_asked", "share_requests", "contacts"}) {
			u.add(k, new JsonArray());
		}
		u.add("merges", new JsonObject());
		data.getAsJsonArray("users").add(u);
		return u;
	}

	/** Adds a connected service of that provider, named after the account if one is given, unless the user has one. */
	private JsonObject connectService(JsonObject u, String provider, String account) {
		JsonObject type = null;
		for (JsonObject t : objects(data.getAsJsonArray("service_types"))) {
			if (provider.equals(str(t, "provider"))) {
				type = t;
			}
		}
		for (JsonObject s : objects(u.getAsJsonArray("services"))) {
			if (provider.equals(str(s, "provider"))) {
				s.addProperty("connected", true);
				s.addProperty("reauth_needed", false);
				return s;
			}
		}
		JsonObject s = new JsonObject();
		s.addProperty("id", "s-" + str(u, "id") + "-" + provider + "-" + (++seq));
		s.addProperty("provider", provider);
		if (type != null) {
			s.addProperty("type", str(type, "type"));
			s.addProperty("human_name", str(type, "human_name"));
		}
		s.addProperty("display_name", account != null ? account : str(u, "email") != null ? str(u, "email") : displayName(u));
		s.addProperty("connected", true);
		s.addProperty("can_deauth", true);
		u.getAsJsonArray("services").add(s);
		return s;
	}

	private JsonObject validationErrors(JsonObject self, String login, String email) {
		JsonObject errors = new JsonObject();
		JsonArray le = new JsonArray();
		if (login == null || login.trim().isEmpty()) {
			le.add("can't be blank");
		} else if (!login.matches("[A-Za-z0-9_]{3,20}")) {
			le.add("must be 3 to 20 letters, digits or underscores");
		} else {
			JsonObject other = userWith("login", login);
			if (other != null && other != self) {
				le.add("has already been taken");
			}
		}
		JsonArray ee = new JsonArray();
		if (email == null || email.trim().isEmpty()) {
			ee.add("can't be blank");
		} else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			ee.add("is invalid");
		} else {
			JsonObject other = userWith("email", email);
			if (other != null && other != self) {
				ee.add("has already been taken");
			}
		}
		if (le.size() > 0) {
			errors.add("login", le);
		}
		if (ee.size() > 0) {
			errors.add("email", ee);
		}
		return errors;
	}

	private Answer usersValid(Req r, JsonObject u) {
		JsonObject o = new JsonObject();
		JsonObject errors = validationErrors(u, r.params.get("login"), r.params.get("email"));
		o.add("errors", errors);
		return json(errors.size() > 0 ? 400 : 200, o);
	}

	private Answer usersValidate(Req r, JsonObject u) {
		String login = r.params.get("login");
		String email = r.params.get("email");
		JsonObject errors = validationErrors(u, login, email);
		if (errors.size() > 0) {
			JsonObject o = new JsonObject();
			o.add("errors", errors);
			return json(400, o);
		}
		u.addProperty("login", login);
		u.addProperty("email", email);
		u.addProperty("valid", true);
		return ok(userJson(u));
	}

	/** Each poll advances the import until it is ready. */
	private Answer importStatus(JsonObject u) {
		if (!bool(u, "ready")) {
			double progress = Math.min(100, u.get("import_progress").getAsDouble() + 30);
			u.addProperty("import_progress", progress);
			if (progress >= 100) {
				u.addProperty("ready", true);
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("ready", bool(u, "ready"));
		o.addProperty("progress", u.get("import_progress").getAsDouble());
		return ok(o);
	}

	// ------------------------------------------------------------------ contacts

	private static List<JsonObject> contacts(JsonObject u) {
		return objects(u.getAsJsonArray("contacts"));
	}

	/** A contact of the user or the user's own contact document; 404 otherwise. */
	private static JsonObject contact(JsonObject u, String id) {
		JsonObject doc = u.getAsJsonObject("contact_document");
		if (id.equals(str(doc, "id"))) {
			return doc;
		}
		JsonObject c = byId(u.getAsJsonArray("contacts"), id);
		if (c == null) {
			throw new Fail(404, "No such contact: " + id);
		}
		return c;
	}

	private Answer editContact(JsonObject c, JsonObject edit) {
		for (String f : EDIT_FIELDS) {
			if (!edit.has(f)) {
				continue;
			}
			JsonElement v = edit.get(f);
			if (v.isJsonNull()) {
				c.remove(f);
			} else {
				c.add(f, v.deepCopy());
			}
		}
		fillPhotoUrls(c, null);
		c.addProperty("updated_at", System.currentTimeMillis() / 1000);
		return ok(c.deepCopy());
	}

	private Answer addNotes(JsonObject u, JsonObject body) {
		String text = str(body, "body");
		if (text == null || text.isEmpty()) {
			throw new Fail(400, "body is missing");
		}
		for (String id : ids(body.get("ids"))) {
			JsonObject c = contact(u, id);
			if (!c.has("notes") || !c.get("notes").isJsonArray()) {
				c.add("notes", new JsonArray());
			}
			JsonObject note = new JsonObject();
			note.addProperty("body", text);
			c.getAsJsonArray("notes").add(note);
			c.addProperty("updated_at", System.currentTimeMillis() / 1000);
		}
		return empty();
	}

	// ------------------------------------------------------------------ search

	/** Values at a dotted path; arrays are flattened. */
	private static List<String> values(JsonElement e, String path) {
		List<String> out = new ArrayList<>();
		collect(e, path.split("\\."), 0, out);
		return out;
	}

	private static void collect(JsonElement e, String[] path, int i, List<String> out) {
		if (e == null || e.isJsonNull()) {
			return;
		}
		if (e.isJsonArray()) {
			for (JsonElement c : e.getAsJsonArray()) {
				collect(c, path, i, out);
			}
		} else if (i == path.length) {
			if (e.isJsonPrimitive()) {
				out.add(e.getAsString());
			}
		} else if (e.isJsonObject()) {
			collect(e.getAsJsonObject().get(path[i]), path, i + 1, out);
		}
	}

	private static String joined(JsonObject c, String path) {
		return String.join(" ", values(c, path)).toLowerCase(Locale.US);
	}

	private static List<String> terms(String q) {
		List<String> t = new ArrayList<>();
		if (q != null) {
			for (String s : q.toLowerCase(Locale.US).trim().split("\\s+")) {
				if (!s.isEmpty()) {
					t.add(s);
				}
			}
		}
		return t;
	}

	private static boolean matchesQ(JsonObject c, List<String> terms, String... paths) {
		StringBuilder text = new StringBuilder();
		for (String p : paths) {
			text.append(joined(c, p)).append(' ');
		}
		for (String t : terms) {
			if (text.indexOf(t) < 0) {
				return false;
			}
		}
		return true;
	}

	/** filters[a.b]=X keys of the request. */
	private static Map<String, String> filters(Req r) {
		Map<String, String> f = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : r.params.entrySet()) {
			String k = e.getKey();
			if (k.startsWith("filters[") && k.endsWith("]")) {
				f.put(k.substring("filters[".length(), k.length() - 1), e.getValue());
			}
		}
		return f;
	}

	private static boolean matchesFilters(JsonObject c, Map<String, String> filters) {
		for (Map.Entry<String, String> f : filters.entrySet()) {
			boolean any = false;
			for (String v : values(c, f.getKey())) {
				if (v.equalsIgnoreCase(f.getValue().trim())) {
					any = true;
				}
			}
			if (!any) {
				return false;
			}
		}
		return true;
	}

	/** Contacts matching the request's q and filters. */
	private static List<JsonObject> search(Req r, List<JsonObject> from) {
		List<String> terms = terms(r.params.get("q"));
		Map<String, String> filters = filters(r);
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject c : from) {
			if (matchesFilters(c, filters) && matchesQ(c, terms, SEARCH_PATHS)) {
				out.add(c);
			}
		}
		return out;
	}

	private static List<JsonObject> sortByName(List<JsonObject> list) {
		List<JsonObject> sorted = new ArrayList<>(list);
		sorted.sort((a, b) -> String.valueOf(str(a, "name")).compareToIgnoreCase(String.valueOf(str(b, "name"))));
		return sorted;
	}

	private static int intParam(Req r, String key, int def) {
		try {
			return Integer.parseInt(r.params.get(key).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	private static <T> List<T> page(Req r, List<T> list, int defaultPerPage) {
		int perPage = Math.max(1, intParam(r, "per_page", defaultPerPage));
		int page = Math.max(1, intParam(r, "page", 1));
		int from = Math.min(list.size(), (page - 1) * perPage);
		return list.subList(from, Math.min(list.size(), from + perPage));
	}

	private Answer searchFields(Req r, JsonObject u, String single) {
		List<String> terms = terms(r.params.get("q"));
		Map<String, String> filters = filters(r);
		List<JsonObject> filtered = new ArrayList<>();
		for (JsonObject c : contacts(u)) {
			if (matchesFilters(c, filters)) {
				filtered.add(c);
			}
		}
		filtered = sortByName(filtered);

		// Fields to show: with q, every field; without, the filtered fields (or name).
		List<String[]> fields = new ArrayList<>();
		for (String[] f : FIELDS) {
			if (single != null ? single.equals(f[0])
					: !terms.isEmpty() || filters.containsKey(f[1])) {
				fields.add(f);
			}
		}
		if (single != null && fields.isEmpty()) {
			fields.add(new String[] {single, single});
		}
		if (fields.isEmpty()) {
			fields.add(FIELDS[0]);
		}
		JsonArray out = new JsonArray();
		for (String[] f : fields) {
			List<JsonObject> hits = new ArrayList<>();
			for (JsonObject c : filtered) {
				if (matchesQ(c, terms, f[1])) {
					hits.add(c);
				}
			}
			if (hits.isEmpty() && single == null) {
				continue;
			}
			JsonObject field = new JsonObject();
			field.addProperty("field", f[0]);
			field.addProperty("count", hits.size());
			field.add("contacts", arr(page(r, hits, single != null ? 60 : 9)));
			out.add(field);
		}
		return ok(out);
	}

	/** Distinct values at the token paths, with the number of contacts having each. */
	private static Map<String, Map<String, Integer>> tokenCounts(JsonObject u) {
		Map<String, Map<String, Integer>> counts = new LinkedHashMap<>();
		for (String path : TOKEN_PATHS) {
			Map<String, Integer> m = new LinkedHashMap<>();
			for (JsonObject c : contacts(u)) {
				Set<String> seen = new HashSet<>();
				for (String v : values(c, path)) {
					if (!v.trim().isEmpty() && seen.add(v.toLowerCase(Locale.US))) {
						String key = v;
						for (String k : m.keySet()) {
							if (k.equalsIgnoreCase(v)) {
								key = k;
							}
						}
						m.merge(key, 1, Integer::sum);
					}
				}
			}
			counts.put(path, m);
		}
		return counts;
	}

	private Answer searchTokens(Req r, JsonObject u) {
		List<String> terms = terms(r.params.get("q"));
		List<JsonObject> tokens = new ArrayList<>();
		if (!terms.isEmpty()) {
			for (Map.Entry<String, Map<String, Integer>> path : tokenCounts(u).entrySet()) {
				for (Map.Entry<String, Integer> v : path.getValue().entrySet()) {
					String lower = v.getKey().toLowerCase(Locale.US);
					boolean all = true;
					for (String t : terms) {
						all &= lower.contains(t);
					}
					if (all) {
						JsonObject t = new JsonObject();
						t.addProperty("value", v.getKey());
						t.addProperty("term", path.getKey());
						t.addProperty("count", v.getValue());
						tokens.add(t);
					}
				}
			}
		}
		tokens.sort((a, b) -> Long.compare(num(b, "count"), num(a, "count")));
		return ok(arr(page(r, tokens, 10)));
	}

	private Answer searchSuggestions(Req r, JsonObject u) {
		String q = r.params.get("q") == null ? "" : r.params.get("q").trim().toLowerCase(Locale.US);
		List<Map.Entry<String, Integer>> all = new ArrayList<>();
		for (Map<String, Integer> m : tokenCounts(u).values()) {
			for (Map.Entry<String, Integer> e : m.entrySet()) {
				if (e.getKey().toLowerCase(Locale.US).startsWith(q)) {
					all.add(e);
				}
			}
		}
		all.sort((a, b) -> b.getValue() - a.getValue());
		JsonArray out = new JsonArray();
		for (Map.Entry<String, Integer> e : page(r, all, 10)) {
			JsonObject s = new JsonObject();
			s.addProperty("value", e.getKey());
			out.add(s);
		}
		return ok(out);
	}

	private Answer explore(Req r, JsonObject u) {
		List<JsonObject> groups = new ArrayList<>();
		for (JsonObject list : objects(u.getAsJsonArray("lists"))) {
			List<JsonObject> members = listContacts(u, list);
			JsonObject g = new JsonObject();
			g.addProperty("id", str(list, "id"));
			g.addProperty("title", str(list, "title"));
			g.addProperty("subtitle", str(list, "subtitle"));
			g.addProperty("total", members.size());
			g.addProperty("url", apiPath + "lists/" + str(list, "id"));
			g.addProperty("type", "list");
			g.add("contacts", arr(members.subList(0, Math.min(10, members.size()))));
			groups.add(g);
		}
		Map<String, String> subtitles = new HashMap<>();
		subtitles.put("employment.company", "Company");
		subtitles.put("education.school", "School");
		List<JsonObject> searches = new ArrayList<>();
		for (Map.Entry<String, Map<String, Integer>> path : tokenCounts(u).entrySet()) {
			if (!subtitles.containsKey(path.getKey())) {
				continue;
			}
			for (Map.Entry<String, Integer> v : path.getValue().entrySet()) {
				if (v.getValue() < 2) {
					continue;
				}
				Map<String, String> f = Collections.singletonMap(path.getKey(), v.getKey());
				List<JsonObject> members = new ArrayList<>();
				for (JsonObject c : sortByName(contacts(u))) {
					if (matchesFilters(c, f)) {
						members.add(c);
					}
				}
				String value = URLEncoder.encode(v.getKey(), StandardCharsets.UTF_8).replace("+", "%20");
				JsonObject g = new JsonObject();
				g.addProperty("id", path.getKey() + ":" + v.getKey());
				g.addProperty("title", v.getKey());
				g.addProperty("subtitle", subtitles.get(path.getKey()));
				g.addProperty("total", members.size());
				g.addProperty("url", apiPath + "search?filters%5B" + path.getKey() + "%5D=" + value + "&title=" + value);
				g.addProperty("type", "search");
				g.add("contacts", arr(members.subList(0, Math.min(10, members.size()))));
				searches.add(g);
			}
		}
		searches.sort((a, b) -> Long.compare(num(b, "total"), num(a, "total")));
		groups.addAll(searches);
		return ok(arr(page(r, groups, 20)));
	}

	private static List<JsonObject> listContacts(JsonObject u, JsonObject list) {
		List<JsonObject> members = new ArrayList<>();
		for (String id : ids(list.get("contact_ids"))) {
			JsonObject c = byId(u.getAsJsonArray("contacts"), id);
			if (c != null) {
				members.add(c);
			}
		}
		return sortByName(members);
	}

	// ------------------------------------------------------------------ merges

	private Answer mergeCandidates(Req r, JsonObject u, JsonObject target) {
		List<JsonObject> out = new ArrayList<>();
		// MergeSearchAdapter sends the contact's own id as q on this path; that is no text to search for.
		boolean byQuery = r.params.get("q") != null && !r.params.get("q").trim().isEmpty()
				&& !r.params.get("q").equals(str(target, "id"));
		Set<String> names = new HashSet<>(terms(str(target, "name")));
		Set<String> keys = new HashSet<>(values(target, "emails.address"));
		for (String phone : values(target, "phone_numbers.number")) {
			keys.add(phone.replaceAll("\\D", ""));
		}
		for (JsonObject c : byQuery ? search(r, contacts(u)) : contacts(u)) {
			if (c == target) {
				continue;
			}
			boolean similar = byQuery;
			for (String t : terms(str(c, "name"))) {
				similar |= t.length() > 1 && names.contains(t);
			}
			for (String e : values(c, "emails.address")) {
				similar |= keys.contains(e);
			}
			for (String phone : values(c, "phone_numbers.number")) {
				similar |= keys.contains(phone.replaceAll("\\D", ""));
			}
			if (similar) {
				out.add(c);
			}
		}
		return ok(arr(page(r, sortByName(out), 20)));
	}

	/** Merges the contacts into the first; the sources are kept for unmerging. */
	private Answer merge(JsonObject u, List<String> ids) {
		Set<String> unique = new java.util.LinkedHashSet<>(ids);
		if (unique.size() < 2) {
			throw new Fail(400, "At least two contacts are needed to merge");
		}
		JsonObject merges = u.getAsJsonObject("merges");
		JsonObject target = contact(u, ids.get(0));
		List<JsonObject> parts = new ArrayList<>();
		for (String id : unique) {
			JsonObject c = contact(u, id);
			if (c == u.get("contact_document")) {
				throw new Fail(400, "The profile can't be merged");
			}
			parts.add(c);
		}
		List<JsonObject> sources = new ArrayList<>();
		for (JsonObject c : parts) {
			String id = str(c, "id");
			JsonArray earlier = merges.getAsJsonArray(id);
			if (earlier != null) {
				sources.addAll(objects(earlier));
				merges.remove(id);
			} else {
				sources.add(c.deepCopy());
			}
		}
		JsonObject merged = combine(str(target, "id"), sources);
		JsonArray list = u.getAsJsonArray("contacts");
		list.set(indexOf(list, target), merged);
		for (JsonObject c : parts) {
			if (c != target) {
				list.remove(c);
			}
		}
		merges.add(str(target, "id"), arr(sources));
		return empty();
	}

	private static int indexOf(JsonArray a, JsonObject o) {
		for (int i = 0; i < a.size(); i++) {
			if (a.get(i) == o) {
				return i;
			}
		}
		return a.size();
	}

	/** One contact from several: scalars from the first source having them, lists joined. */
	private static JsonObject combine(String id, List<JsonObject> sources) {
		JsonObject out = new JsonObject();
		for (JsonObject s : sources) {
			if (id.equals(str(s, "id"))) {
				sources = new ArrayList<>(sources);
				sources.remove(s);
				sources.add(0, s);
				break;
			}
		}
		for (JsonObject s : sources) {
			for (Map.Entry<String, JsonElement> e : s.entrySet()) {
				JsonElement have = out.get(e.getKey());
				if (e.getValue().isJsonArray()) {
					JsonArray joined = have != null && have.isJsonArray() ? have.getAsJsonArray() : new JsonArray();
					for (JsonElement item : e.getValue().getAsJsonArray()) {
						if (!joined.contains(item)) {
							joined.add(item.deepCopy());
						}
					}
					out.add(e.getKey(), joined);
				} else if (have == null || have.isJsonNull()) {
					out.add(e.getKey(), e.getValue().deepCopy());
				}
			}
		}
		out.addProperty("id", id);
		out.addProperty("updated_at", System.currentTimeMillis() / 1000);
		return out;
	}

	/** Splits the sources owning the given services off a merged contact again. */
	private Answer unmerge(JsonObject u, JsonObject body) {
		String id = str(body, "id");
		Set<String> serviceIds = new HashSet<>(ids(body.get("service_ids")));
		JsonObject merges = u.getAsJsonObject("merges");
		JsonArray sourcesArr = id == null ? null : merges.getAsJsonArray(id);
		if (sourcesArr == null) {
			throw new Fail(400, "Contact " + id + " is not merged");
		}
		List<JsonObject> split = new ArrayList<>();
		List<JsonObject> remaining = new ArrayList<>();
		for (JsonObject s : objects(sourcesArr)) {
			boolean hit = false;
			for (String sid : values(s, "services.id")) {
				hit |= serviceIds.contains(sid);
			}
			(hit ? split : remaining).add(s);
		}
		if (split.isEmpty()) {
			throw new Fail(400, "None of these services belongs to contact " + id);
		}
		JsonArray list = u.getAsJsonArray("contacts");
		list.remove(contact(u, id));
		merges.remove(id);
		for (JsonObject s : split) {
			list.add(s);
		}
		if (remaining.size() == 1) {
			list.add(remaining.get(0));
		} else if (remaining.size() > 1) {
			String keep = remaining.get(0).get("id").getAsString();
			for (JsonObject s : remaining) {
				if (id.equals(str(s, "id"))) {
					keep = id;
				}
			}
			list.add(combine(keep, remaining));
			merges.add(keep, arr(remaining));
		}
		return empty();
	}

	// ------------------------------------------------------------------ improve contacts

	private static List<JsonObject> improveCandidates(JsonObject u) {
		Set<String> asked = new HashSet<>(ids(u.get("improve_asked")));
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject c : sortByName(contacts(u))) {
			if (!asked.contains(str(c, "id")) && errorType(c) != null) {
				out.add(c);
			}
		}
		return out;
	}

	private static String errorType(JsonObject c) {
		boolean noEmail = values(c, "emails.address").isEmpty();
		boolean noPhone = values(c, "phone_numbers.number").isEmpty();
		if (noEmail && noPhone) {
			return "No email address or phone number";
		}
		return noEmail ? "No email address" : noPhone ? "No phone number" : null;
	}

	private Answer improveList(Req r, JsonObject u) {
		List<JsonObject> candidates = improveCandidates(u);
		JsonArray out = new JsonArray();
		for (JsonObject c : page(r, candidates, 50)) {
			JsonObject o = new JsonObject();
			o.addProperty("id", str(c, "id"));
			o.addProperty("name", str(c, "name"));
			o.addProperty("photo", photoUrl(c));
			o.addProperty("error_type", errorType(c));
			out.add(o);
		}
		JsonObject o = new JsonObject();
		o.add("contacts", out);
		o.addProperty("message", candidates.isEmpty() ? "All of your contacts have complete details."
				: candidates.size() + (candidates.size() == 1 ? " of your contacts is" : " of your contacts are")
						+ " missing details. Ask them to fill them in.");
		return ok(o);
	}

	private Answer improveAsk(JsonObject u, List<String> ids) {
		JsonArray asked = u.getAsJsonArray("improve_asked");
		for (String id : ids) {
			contact(u, id);
			if (!asked.contains(new JsonPrimitive(id))) {
				asked.add(id);
			}
		}
		return empty();
	}

	// ------------------------------------------------------------------ shares

	private static String photoUrl(JsonObject c) {
		JsonElement p = c.get("primary_photo");
		return p != null && p.isJsonObject() ? str(p.getAsJsonObject(), "url") : null;
	}

	private static JsonObject photoObject(JsonObject c) {
		JsonObject photo = new JsonObject();
		photo.addProperty("url", photoUrl(c));
		return photo;
	}

	/** Shares the user's details with the contact at email: a pending request to that user. */
	private void share(JsonObject u, JsonObject c, String email) {
		if (email == null || email.trim().isEmpty()) {
			throw new Fail(400, "No email to share with");
		}
		if (!"enabled".equals(str(c, "sharing"))) {
			c.addProperty("sharing", "outbound_requested");
		}
		JsonObject other = userWith("email", email.trim());
		if (other == null || other == u) {
			return;
		}
		JsonArray requests = other.getAsJsonArray("share_requests");
		if (byId(requests, str(u, "id")) == null) {
			JsonObject doc = u.getAsJsonObject("contact_document");
			JsonObject req = new JsonObject();
			req.addProperty("id", str(u, "id"));
			req.addProperty("name", displayName(u));
			req.addProperty("email", str(u, "email"));
			req.add("photo", photoObject(doc));
			req.addProperty("accepted", false);
			requests.add(req);
		}
	}

	private JsonObject contactWithEmail(JsonObject u, String email) {
		for (JsonObject c : contacts(u)) {
			for (String e : values(c, "emails.address")) {
				if (e.equalsIgnoreCase(email)) {
					return c;
				}
			}
		}
		return null;
	}

	private Answer sharesCreate(JsonObject u, JsonObject body) {
		JsonArray recipients = body.getAsJsonArray("recipients");
		if (recipients == null || recipients.size() == 0) {
			throw new Fail(400, "recipients is missing");
		}
		for (JsonElement e : recipients) {
			String email = e.isJsonObject() ? str(e.getAsJsonObject(), "email") : e.getAsString();
			if (email == null) {
				throw new Fail(400, "A recipient has no email");
			}
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
				throw new Fail(422, "Invalid email " + email);
			}
			JsonObject c = contactWithEmail(u, email);
			if (c == null) {
				c = new JsonObject();
				c.addProperty("id", "c-" + UUID.randomUUID().toString().substring(0, 8));
				c.addProperty("name", email);
				JsonArray emails = new JsonArray();
				JsonObject em = new JsonObject();
				em.addProperty("address", email);
				emails.add(em);
				c.add("emails", emails);
				c.addProperty("updated_at", System.currentTimeMillis() / 1000);
				u.getAsJsonArray("contacts").add(c);
			}
			share(u, c, email);
		}
		return empty();
	}

	private Answer sharesCreateAll(JsonObject u, JsonObject body) {
		Set<String> exclude = new HashSet<>(ids(body.get("exclude")));
		JsonObject alt = body.has("alt_emails") && body.get("alt_emails").isJsonObject()
				? body.getAsJsonObject("alt_emails") : new JsonObject();
		for (JsonObject c : contacts(u)) {
			String id = str(c, "id");
			if (exclude.contains(id) || !"available".equals(str(c, "sharing"))) {
				continue;
			}
			String email = alt.has(id) ? alt.get(id).getAsString() : null;
			if (email == null && !values(c, "emails.address").isEmpty()) {
				email = values(c, "emails.address").get(0);
			}
			if (email != null) {
				share(u, c, email);
			}
		}
		return empty();
	}

	private Answer unshare(JsonObject u, JsonObject c) {
		c.addProperty("sharing", "disabled");
		for (String email : values(c, "emails.address")) {
			JsonObject other = userWith("email", email);
			if (other != null && other != u) {
				JsonObject req = byId(other.getAsJsonArray("share_requests"), str(u, "id"));
				if (req != null && !bool(req, "accepted")) {
					other.getAsJsonArray("share_requests").remove(req);
				}
			}
		}
		return empty();
	}

	/** Accepts or rejects the pending request from user id `from`. */
	private Answer answerRequest(JsonObject u, String from, boolean accept) {
		JsonArray requests = u.getAsJsonArray("share_requests");
		JsonObject req = from == null ? null : byId(requests, from);
		if (req == null || bool(req, "accepted")) {
			throw new Fail(404, "No pending share request from " + from);
		}
		JsonObject requester = userWith("id", from);
		String email = str(req, "email");
		JsonObject mine = email == null ? null : contactWithEmail(u, email);
		JsonObject theirs = requester == null || str(u, "email") == null ? null
				: contactWithEmail(requester, str(u, "email"));
		if (accept) {
			req.addProperty("accepted", true);
			if (mine == null) {
				mine = new JsonObject();
				if (requester != null) {
					mine = requester.getAsJsonObject("contact_document").deepCopy();
				} else {
					mine.addProperty("name", str(req, "name"));
					JsonArray emails = new JsonArray();
					JsonObject em = new JsonObject();
					em.addProperty("address", email);
					emails.add(em);
					mine.add("emails", emails);
					if (req.has("photo")) {
						mine.add("primary_photo", req.get("photo").deepCopy());
					}
				}
				mine.addProperty("id", "c-" + UUID.randomUUID().toString().substring(0, 8));
				u.getAsJsonArray("contacts").add(mine);
			}
			mine.addProperty("sharing", "enabled");
			mine.addProperty("updated_at", System.currentTimeMillis() / 1000);
			if (requester != null) {
				if (theirs == null) {
					theirs = u.getAsJsonObject("contact_document").deepCopy();
					theirs.addProperty("id", "c-" + UUID.randomUUID().toString().substring(0, 8));
					requester.getAsJsonArray("contacts").add(theirs);
				}
				theirs.addProperty("sharing", "enabled");
				theirs.addProperty("updated_at", System.currentTimeMillis() / 1000);
			}
		} else {
			requests.remove(req);
			if (theirs != null && "outbound_requested".equals(str(theirs, "sharing"))) {
				theirs.addProperty("sharing", "available");
			}
		}
		return empty();
	}

	private Answer shareSuggestions(Req r, JsonObject u) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject c : sortByName(search(r, contacts(u)))) {
			List<String> emails = values(c, "emails.address");
			if (!"available".equals(str(c, "sharing")) || emails.isEmpty()) {
				continue;
			}
			JsonObject s = new JsonObject();
			s.addProperty("id", str(c, "id"));
			s.addProperty("name", str(c, "name"));
			JsonArray ea = new JsonArray();
			emails.forEach(ea::add);
			s.add("emails", ea);
			s.add("photo", photoObject(c));
			out.add(s);
		}
		return ok(arr(page(r, out, 20)));
	}

	// ------------------------------------------------------------------ photos and auth pages

	private boolean photoKnown(JsonElement e, String url) {
		if (e.isJsonPrimitive()) {
			return url.equals(e.getAsString());
		}
		if (e.isJsonArray()) {
			for (JsonElement c : e.getAsJsonArray()) {
				if (photoKnown(c, url)) {
					return true;
				}
			}
		} else if (e.isJsonObject()) {
			for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
				if (photoKnown(en.getValue(), url)) {
					return true;
				}
			}
		}
		return false;
	}

	/** photos/{id} and photos/{id}/resize_to_fill_center_on_faces/{w}x{h}: a generated PNG. */
	private Answer photo(Req r, String rest) throws IOException {
		need(r.method, "GET");
		String[] s = rest.split("/");
		int w = 200;
		int h = 200;
		if (s.length == 3 && "resize_to_fill_center_on_faces".equals(s[1]) && s[2].matches("\\d{1,4}x\\d{1,4}")) {
			String[] wh = s[2].split("x");
			w = Math.max(1, Math.min(2000, Integer.parseInt(wh[0])));
			h = Math.max(1, Math.min(2000, Integer.parseInt(wh[1])));
		} else if (s.length != 1) {
			throw new Fail(404, "Not found: " + r.path);
		}
		if (!photoKnown(data, photoBase + "/" + s[0])) {
			throw new Fail(404, "No such photo: " + s[0]);
		}
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h,
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		int hash = s[0].hashCode();
		java.awt.Color bg = java.awt.Color.getHSBColor((hash & 0xff) / 255f, 0.45f, 0.80f);
		g.setColor(bg);
		g.fillRect(0, 0, w, h);
		g.setColor(java.awt.Color.getHSBColor((hash & 0xff) / 255f, 0.15f, 0.97f));
		int d = Math.min(w, h) * 2 / 5;
		g.fillOval((w - d) / 2, h / 5, d, d);
		g.fillOval(w / 6, h / 5 + d + h / 20, w * 2 / 3, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", out);
		return new Answer(200, out.toByteArray(), "image/png");
	}

	private static String html(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * auth/{provider}: the provider's sign-in page (one button). auth/{provider}/callback connects the
	 * service and either redirects to origin or shows the user as JSON, which the app's WebView reads.
	 */
	private Answer authPage(Req r, String rest) {
		need(r.method, "GET");
		String[] s = rest.split("/");
		JsonObject type = null;
		for (JsonObject t : objects(data.getAsJsonArray("service_types"))) {
			if (s[0].equals(str(t, "provider"))) {
				type = t;
			}
		}
		if (type == null || s.length > 2 || (s.length == 2 && !"callback".equals(s[1]))) {
			throw new Fail(404, "Not found: " + r.path);
		}
		String token = r.params.get("access_token");
		String origin = r.params.get("origin");
		if (s.length == 1) {
			StringBuilder page = new StringBuilder("<html><body><h1>Connect " + html(str(type, "human_name"))
					+ "</h1><form method=\"get\" action=\"" + html(str(type, "auth_url")) + "/callback\">");
			if (token != null) {
				page.append("<input type=\"hidden\" name=\"access_token\" value=\"").append(html(token)).append("\">");
			} else {
				page.append("<input type=\"email\" name=\"email\" placeholder=\"Email\">");
			}
			if (origin != null) {
				page.append("<input type=\"hidden\" name=\"origin\" value=\"").append(html(origin)).append("\">");
			}
			page.append("<button type=\"submit\">Connect</button></form></body></html>");
			return new Answer(200, page.toString().getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
		}
		JsonObject u = userOrNull(token);
		if (u == null && token != null && !token.isEmpty()) {
			throw new Fail(403, "Invalid access token");
		}
		if (u == null) {
			String email = r.params.get("email");
			u = userWith("email", email);
			if (u == null) {
				u = newUser(email == null || email.isEmpty() ? null : email, null);
			}
		}
		connectService(u, s[0], null);
		if (origin != null) {
			Answer a = new Answer(302, new byte[0], "text/html; charset=utf-8");
			a.location = origin;
			return a;
		}
		String page = "<html><body><pre>" + gson.toJson(userJson(u)) + "</pre></body></html>";
		return new Answer(200, page.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
	}

	// ------------------------------------------------------------------ JSON helpers

	private static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static boolean bool(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e != null && !e.isJsonNull() && e.getAsBoolean();
	}

	private static long num(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? 0 : e.getAsLong();
	}

	private static List<JsonObject> objects(JsonArray a) {
		List<JsonObject> out = new ArrayList<>();
		if (a != null) {
			for (JsonElement e : a) {
				out.add(e.getAsJsonObject());
			}
		}
		return out;
	}

	private static List<String> ids(JsonElement e) {
		List<String> out = new ArrayList<>();
		if (e != null && e.isJsonArray()) {
			for (JsonElement c : e.getAsJsonArray()) {
				out.add(c.isJsonObject() ? str(c.getAsJsonObject(), "id") : c.getAsString());
			}
		}
		return out;
	}

	private static JsonObject byId(JsonArray a, String id) {
		for (JsonObject o : objects(a)) {
			if (id.equals(str(o, "id"))) {
				return o;
			}
		}
		return null;
	}

	private static JsonArray arr(List<JsonObject> list) {
		JsonArray a = new JsonArray();
		for (JsonObject o : list) {
			a.add(o.deepCopy());
		}
		return a;
	}
}
