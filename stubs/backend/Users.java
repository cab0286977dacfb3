// Stand-in backend area: profiles (acts 110, 113, 115) and the update check, for the app's http_person_info.
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class Users implements Backend.Area {

	static final Map<String, JsonObject> profiles = new HashMap<String, JsonObject>();

	public String[] acts() {
		return new String[] { "110", "113", "115" };
	}

	public Object act(String act, Backend.Req q) throws Exception {
		JsonObject user = profile(q.get("username"));
		if (user == null) {
			return Backend.ok(false);
		}
		if (act.equals("110")) {
			JsonObject o = Backend.ok(true);
			o.add("info", user);
			return o;
		}
		if (act.equals("113")) {
			Backend.Upload file = q.files.get("file");
			if (file == null) {
				return Backend.ok(false);
			}
			user.addProperty("portrait", Backend.store(file, "avatar_"));
			JsonObject o = Backend.ok(true);
			o.addProperty("portrait", user.get("portrait").getAsString());
			return o;
		}
		for (String field : new String[] { "name", "sex", "birthday", "signature", "schoolname", "deptName" }) {
			if (q.get(field) != null) {
				user.addProperty(field, q.get(field));
			}
		}
		if (q.get("birthday") != null) {
			Matcher m = Pattern.compile("(\\d{4})").matcher(q.get("birthday"));
			if (m.find()) {
				user.addProperty("age", String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(m.group(1))));
			}
		}
		if (q.get("interest") != null) {
			user.addProperty("interestIds", q.get("interest"));
			user.addProperty("interestNames", names(q.get("interest"), "interestClasses", "childList"));
		}
		if (q.get("focus") != null) {
			user.addProperty("focus", q.get("focus"));
			user.addProperty("focusStr", names(q.get("focus"), "labels", "childLabel"));
		}
		return Backend.ok(true);
	}

	/** The profile of an account: seeded, or one Prosody knows (with the name and role it registered with). */
	static JsonObject profile(String username) throws Exception {
		if (username == null) {
			return null;
		}
		username = username.toLowerCase();
		JsonObject user = profiles.get(username);
		if (user != null) {
			return user;
		}
		JsonObject known = null;
		for (JsonElement e : Backend.seed.getAsJsonArray("users")) {
			if (e.getAsJsonObject().get("userName").getAsString().equals(username)) {
				known = e.getAsJsonObject().deepCopy();
				known.remove("password");
			}
		}
		File registered = new File(Backend.prosodyData.getParentFile(), "registered/" + username + ".json");
		if (known == null && registered.isFile()) {
			JsonObject r = JsonParser.parseString(new String(Files.readAllBytes(registered.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
			known = new JsonObject();
			known.addProperty("name", r.get("name").getAsString());
			known.addProperty("role", r.get("role").getAsString().length() == 0 ? 1 : Integer.parseInt(r.get("role").getAsString()));
		}
		if (known == null && !new File(Backend.prosodyData, "yunjiaxiao/accounts/" + username + ".dat").isFile()) {
			return null;
		}
		user = new JsonObject();
		user.addProperty("jid", username + "@yunjiaxiao");
		user.addProperty("userName", username);
		user.addProperty("name", username);
		user.addProperty("role", 1);
		for (String field : new String[] { "portrait", "signature", "sex", "age", "birthday", "schoolname", "deptName", "focus", "focusStr", "interestIds", "interestNames" }) {
			user.addProperty(field, "");
		}
		if (known != null) {
			for (Map.Entry<String, JsonElement> e : known.entrySet()) {
				user.add(e.getKey(), e.getValue());
			}
		}
		profiles.put(username, user);
		return user;
	}

	/** The names of the comma-separated ids, looked up in a seeded two-level list. */
	static String names(String ids, String list, String children) {
		StringBuilder sb = new StringBuilder();
		for (String id : ids.split(",")) {
			for (JsonElement group : Backend.seed.getAsJsonArray(list)) {
				for (JsonElement child : group.getAsJsonObject().getAsJsonArray(children)) {
					if (child.getAsJsonObject().get("id").getAsString().equals(id.trim())) {
						sb.append(sb.length() > 0 ? "," : "").append(child.getAsJsonObject().get("name").getAsString());
					}
				}
			}
		}
		return sb.toString();
	}

	/** The latest version, a setting of the stand-in: the data folder's update.json if present, else the seed's. */
	static JsonObject update() throws Exception {
		File setting = new File(Backend.data, "update.json");
		JsonObject info = setting.isFile()
				? JsonParser.parseString(new String(Files.readAllBytes(setting.toPath()), StandardCharsets.UTF_8)).getAsJsonObject()
				: Backend.seed.getAsJsonObject("update");
		File apk = new File(Backend.data, "files/" + info.get("path").getAsString());
		if (!apk.isFile()) {
			Files.write(apk.toPath(), ("package " + info.get("versionName").getAsString()).getBytes(StandardCharsets.UTF_8));
		}
		JsonObject o = Backend.ok(true);
		o.add("info", info);
		return o;
	}

	/** The seeded accounts as user:password:name:role lines, for the services script to register with Prosody. */
	static void printAccounts() {
		JsonArray users = Backend.seed.getAsJsonArray("users");
		for (JsonElement e : users) {
			JsonObject u = e.getAsJsonObject();
			System.out.println(u.get("userName").getAsString() + ":" + u.get("password").getAsString() + ":"
					+ u.get("name").getAsString() + ":" + u.get("role").getAsInt());
		}
	}
}
