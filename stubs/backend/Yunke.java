// Stand-in backend area: cloud lessons (yunke) with their comments and each user's favourites (acts 500-523), for the app's http_yunke.
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;

public class Yunke implements Backend.Area {

	static class Lesson {
		String id, username, title, content, inputTime;
		final List<Comment> comments = new ArrayList<Comment>();// newest first
		int favorCount;
	}

	static class Comment {
		String username, content, inputTime;
	}

	/** Lessons by id, oldest first. */
	final Map<String, Lesson> lessons = new LinkedHashMap<String, Lesson>();
	/** Each user's favourite lesson ids, newest first. */
	final Map<String, List<String>> favourites = new HashMap<String, List<String>>();
	int lastId = 0;

	public String[] acts() {
		return new String[] { "500", "501", "502", "503", "510", "515", "516", "520", "521", "522", "523" };
	}

	public Object act(String act, Backend.Req q) throws Exception {
		String username = q.get("username") == null ? null : q.get("username").toLowerCase();
		if (act.equals("520") || act.equals("523")) {
			List<Lesson> all = new ArrayList<Lesson>(lessons.values());
			Collections.reverse(all);
			if (act.equals("520")) {
				// hot: most comments and favourites first, newest first among equals
				Collections.sort(all, new Comparator<Lesson>() {
					public int compare(Lesson a, Lesson b) {
						return (b.comments.size() + b.favorCount) - (a.comments.size() + a.favorCount);
					}
				});
			}
			return list(all, q.page());
		}
		if (act.equals("500")) {
			Lesson l = lessons.get(q.get("id", ""));
			if (l == null) {
				return Backend.ok(false);
			}
			JsonObject author = Users.profile(l.username);
			JsonObject e = new JsonObject();
			e.addProperty("title", l.title);
			e.addProperty("content", l.content);
			e.addProperty("inputTime", l.inputTime);
			e.addProperty("name", author == null ? l.username : author.get("name").getAsString());
			e.addProperty("portrait", author == null ? "" : author.get("portrait").getAsString());
			e.addProperty("commentCount", String.valueOf(l.comments.size()));
			e.addProperty("isFavor", username != null && favoritesOf(username).contains(l.id));
			List<JsonObject> comments = new ArrayList<JsonObject>();
			for (Comment c : l.comments) {
				JsonObject who = Users.profile(c.username);
				JsonObject o = new JsonObject();
				o.addProperty("author", who == null ? c.username : who.get("name").getAsString());
				o.addProperty("portrait", who == null ? "" : who.get("portrait").getAsString());
				o.addProperty("inputTime", c.inputTime);
				o.addProperty("content", c.content);
				comments.add(o);
			}
			e.add("comments", Backend.page(comments, q.page()));
			JsonObject o = Backend.ok(true);
			o.add("yunkeEntity", e);
			return o;
		}
		// the acts below need a known user
		if (Users.profile(username) == null) {
			return Backend.ok(false);
		}
		if (act.equals("521")) {
			List<Lesson> mine = new ArrayList<Lesson>();
			for (Lesson l : lessons.values()) {
				if (l.username.equals(username)) {
					mine.add(0, l);
				}
			}
			return list(mine, q.page());
		}
		if (act.equals("522")) {
			List<Lesson> favored = new ArrayList<Lesson>();
			for (String id : favoritesOf(username)) {
				favored.add(lessons.get(id));
			}
			return list(favored, q.page());
		}
		if (act.equals("501")) {
			if (q.get("title", "").length() == 0 || q.get("content", "").length() == 0) {
				return Backend.ok(false);
			}
			Lesson l = new Lesson();
			l.id = String.valueOf(++lastId);
			l.username = username;
			l.title = q.get("title");
			l.content = q.get("content");
			l.inputTime = now();
			lessons.put(l.id, l);
			return Backend.ok(true);
		}
		Lesson l = lessons.get(q.get("id", ""));
		if (l == null) {
			return Backend.ok(false);
		}
		if (act.equals("502")) {
			if (!l.username.equals(username) || q.get("title", "").length() == 0 || q.get("content", "").length() == 0) {
				return Backend.ok(false);
			}
			l.title = q.get("title");
			l.content = q.get("content");
			return Backend.ok(true);
		}
		if (act.equals("503")) {
			if (!l.username.equals(username)) {
				return Backend.ok(false);
			}
			lessons.remove(l.id);
			for (List<String> ids : favourites.values()) {
				ids.remove(l.id);
			}
			return Backend.ok(true);
		}
		if (act.equals("510")) {
			if (q.get("content", "").length() == 0) {
				return Backend.ok(false);
			}
			Comment c = new Comment();
			c.username = username;
			c.content = q.get("content");
			c.inputTime = now();
			l.comments.add(0, c);
			return Backend.ok(true);
		}
		List<String> mine = favoritesOf(username);
		if (act.equals("515")) {
			if (mine.contains(l.id)) {
				return Backend.ok(false);
			}
			mine.add(0, l.id);
			l.favorCount++;
			return Backend.ok(true);
		}
		// 516
		if (!mine.remove(l.id)) {
			return Backend.ok(false);
		}
		l.favorCount--;
		return Backend.ok(true);
	}

	List<String> favoritesOf(String username) {
		List<String> ids = favourites.get(username);
		if (ids == null) {
			ids = new ArrayList<String>();
			favourites.put(username, ids);
		}
		return ids;
	}

	/** A ListYunke answer: one page of lesson rows. */
	static JsonObject list(List<Lesson> all, int page) throws Exception {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (Lesson l : all) {
			JsonObject author = Users.profile(l.username);
			JsonObject o = new JsonObject();
			o.addProperty("id", l.id);
			o.addProperty("title", l.title);
			o.addProperty("content", l.content);
			o.addProperty("author", author == null ? l.username : author.get("name").getAsString());
			o.addProperty("portrait", author == null ? "" : author.get("portrait").getAsString());
			o.addProperty("inputTime", l.inputTime);
			o.addProperty("commentCount", String.valueOf(l.comments.size()));
			o.addProperty("favorCount", String.valueOf(l.favorCount));
			rows.add(o);
		}
		JsonObject o = Backend.ok(true);
		o.add("yunkeList", Backend.page(rows, page));
		return o;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}
}
