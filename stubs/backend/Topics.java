// Stand-in backend area: topics, their answers and the replies to answers, likes and each user's favourites (acts 200-233), and the topic labels of seed.json's "labels" (act 220), for the app's http_topic.
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class Topics implements Backend.Area {

	/** A topic (no parent), an answer to a topic or a reply to an answer. */
	static class Post {
		String id, username, title, content;
		Post parent;
		Date time;
		List<String> labels = new ArrayList<String>();
		final List<Post> children = new ArrayList<Post>();// newest first
		final Set<String> likes = new HashSet<String>();
	}

	/** All posts by id, oldest first; topics, answers and replies share one id sequence. */
	final Map<String, Post> posts = new LinkedHashMap<String, Post>();
	/** Each user's favourite topic ids with the time they were added, newest last. */
	final Map<String, LinkedHashMap<String, Date>> favourites = new HashMap<String, LinkedHashMap<String, Date>>();
	int lastId = 0;

	public String[] acts() {
		return new String[] { "200", "201", "202", "203", "210", "211", "212", "214", "215", "216", "217", "220", "230", "231", "233" };
	}

	public Object act(String act, Backend.Req q) throws Exception {
		String username = q.get("username") == null ? null : q.get("username").toLowerCase();
		if (act.equals("220")) {
			JsonObject o = new JsonObject();
			o.add("labelList", Backend.seed.getAsJsonArray("labels"));
			return o;
		}
		if (act.equals("210") || act.equals("215")) {
			List<Post> found = new ArrayList<Post>();
			for (Post p : topics()) {
				if (act.equals("210") || p.title.contains(q.get("key", "")) || p.content.contains(q.get("key", ""))) {
					found.add(p);
				}
			}
			if (act.equals("215")) {
				return topicList(found, 1, found.size());
			}
			// hot: most answers and favourites first, newest first among equals
			Collections.sort(found, new Comparator<Post>() {
				public int compare(Post a, Post b) {
					return (b.children.size() + favorCount(b)) - (a.children.size() + favorCount(a));
				}
			});
			return topicList(found, q.page(), Backend.PAGE_SIZE);
		}
		if (act.equals("200")) {
			return detail(posts.get(q.get("id", "")), username, Integer.parseInt(q.get("pagecount", "10")));
		}
		// the acts below need a known user
		if (Users.profile(username) == null) {
			return Backend.ok(false);
		}
		if (act.equals("211")) {
			List<Post> mine = new ArrayList<Post>();
			for (Post p : topics()) {
				if (p.username.equals(username)) {
					mine.add(p);
				}
			}
			return topicList(mine, q.page(), Backend.PAGE_SIZE);
		}
		if (act.equals("212")) {
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (Map.Entry<String, Date> e : favouritesOf(username).entrySet()) {
				Post p = posts.get(e.getKey());
				JsonObject o = new JsonObject();
				o.addProperty("id", p.id);
				o.addProperty("title", p.title);
				o.addProperty("answerCount", String.valueOf(p.children.size()));
				o.addProperty("isFavor", "1");
				o.addProperty("favorDate", new SimpleDateFormat("yyyy-MM-dd").format(e.getValue()));
				o.addProperty("favorTime", new SimpleDateFormat("HH:mm").format(e.getValue()));
				rows.add(0, o);
			}
			JsonObject o = new JsonObject();
			o.add("favoriteTopicList", Backend.page(rows, q.page()));
			return o;
		}
		if (act.equals("214")) {
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (Post p : posts.values()) {
				if (p.parent != null && p.username.equals(username)) {
					JsonObject o = new JsonObject();
					o.addProperty("id", root(p).id);
					o.addProperty("title", root(p).title);
					o.addProperty("answerContent", p.content);
					o.addProperty("answerDate", new SimpleDateFormat("yyyy-MM-dd").format(p.time));
					o.addProperty("answerTime", new SimpleDateFormat("HH:mm").format(p.time));
					rows.add(0, o);
				}
			}
			JsonObject o = new JsonObject();
			o.add("answerList", Backend.page(rows, q.page()));
			return o;
		}
		if (act.equals("201")) {
			Post p = new Post();
			if (!fill(p, q)) {
				return Backend.ok(false);
			}
			p.id = String.valueOf(++lastId);
			p.username = username;
			p.time = new Date();
			posts.put(p.id, p);
			return Backend.ok(true);
		}
		Post p = posts.get(q.get("id", ""));
		if (p == null) {
			return Backend.ok(false);
		}
		if (act.equals("202")) {
			return Backend.ok(p.parent == null && p.username.equals(username) && fill(p, q));
		}
		if (act.equals("203")) {
			if (p.parent != null) {
				return Backend.ok(false);
			}
			// the author deletes the topic; anyone else deletes their own answers and replies in it
			boolean removed = false;
			for (Post a : new ArrayList<Post>(posts.values())) {
				if (root(a) == p && (p.username.equals(username) || a != p && a.username.equals(username))) {
					removed |= remove(a);
				}
			}
			return Backend.ok(removed);
		}
		if (act.equals("216") || act.equals("217")) {
			LinkedHashMap<String, Date> mine = favouritesOf(username);
			if (p.parent != null || act.equals("216") == mine.containsKey(p.id)) {
				return Backend.ok(false);
			}
			if (act.equals("216")) {
				mine.put(p.id, new Date());
			} else {
				mine.remove(p.id);
			}
			return Backend.ok(true);
		}
		if (act.equals("230")) {
			if (q.get("content", "").trim().length() == 0) {
				return Backend.ok(false);
			}
			Post a = new Post();
			a.id = String.valueOf(++lastId);
			a.username = username;
			a.content = q.get("content");
			a.time = new Date();
			a.parent = p;
			p.children.add(0, a);
			posts.put(a.id, a);
			return Backend.ok(true);
		}
		if (act.equals("231")) {
			// an answer or reply, liked once per user
			return Backend.ok(p.parent != null && p.likes.add(username));
		}
		// 233: an answer or reply, by its author or the topic's
		return Backend.ok(p.parent != null && (p.username.equals(username) || root(p).username.equals(username)) && remove(p));
	}

	/** Title, content and labels of a topic from the request; false when one is missing. */
	boolean fill(Post p, Backend.Req q) {
		List<String> labels = new ArrayList<String>();
		for (String id : q.get("label", "").split(",")) {
			if (label(id.trim()) != null && !labels.contains(id.trim())) {
				labels.add(id.trim());
			}
		}
		if (q.get("title", "").trim().length() == 0 || q.get("content", "").trim().length() == 0 || labels.isEmpty()) {
			return false;
		}
		p.title = q.get("title");
		p.content = q.get("content");
		p.labels = labels;
		return true;
	}

	/** Removes a post with its replies, and a topic from the favourites. */
	boolean remove(Post p) {
		if (posts.remove(p.id) == null) {
			return false;
		}
		for (Post c : new ArrayList<Post>(p.children)) {
			remove(c);
		}
		if (p.parent != null) {
			p.parent.children.remove(p);
		}
		for (LinkedHashMap<String, Date> ids : favourites.values()) {
			ids.remove(p.id);
		}
		return true;
	}

	/** The topics, newest first. */
	List<Post> topics() {
		List<Post> all = new ArrayList<Post>();
		for (Post p : posts.values()) {
			if (p.parent == null) {
				all.add(0, p);
			}
		}
		return all;
	}

	static Post root(Post p) {
		while (p.parent != null) {
			p = p.parent;
		}
		return p;
	}

	int favorCount(Post p) {
		int n = 0;
		for (LinkedHashMap<String, Date> ids : favourites.values()) {
			if (ids.containsKey(p.id)) {
				n++;
			}
		}
		return n;
	}

	LinkedHashMap<String, Date> favouritesOf(String username) {
		LinkedHashMap<String, Date> ids = favourites.get(username);
		if (ids == null) {
			ids = new LinkedHashMap<String, Date>();
			favourites.put(username, ids);
		}
		return ids;
	}

	/** A child label of the seed's two-level label tree, or null. */
	static JsonObject label(String id) {
		for (JsonElement group : Backend.seed.getAsJsonArray("labels")) {
			for (JsonElement child : group.getAsJsonObject().getAsJsonArray("childLabel")) {
				if (child.getAsJsonObject().get("id").getAsString().equals(id)) {
					return child.getAsJsonObject();
				}
			}
		}
		return null;
	}

	static String name(String username) throws Exception {
		JsonObject who = Users.profile(username);
		return who == null ? username : who.get("name").getAsString();
	}

	/** A ListTopic answer: `size` topics from the page. */
	JsonObject topicList(List<Post> all, int page, int size) throws Exception {
		JsonArray rows = new JsonArray();
		for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
			Post p = all.get(i);
			JsonObject who = Users.profile(p.username);
			JsonObject o = new JsonObject();
			o.addProperty("id", p.id);
			o.addProperty("title", p.title);
			o.addProperty("content", p.content);
			o.addProperty("answerCount", String.valueOf(p.children.size()));
			o.addProperty("favorCount", String.valueOf(favorCount(p)));
			o.addProperty("authorName", name(p.username));
			o.addProperty("date", new SimpleDateFormat("yyyy-MM-dd").format(p.time));
			o.addProperty("time", new SimpleDateFormat("HH:mm").format(p.time));
			o.addProperty("portrait", who == null ? "" : who.get("portrait").getAsString());
			rows.add(o);
		}
		JsonObject o = new JsonObject();
		o.add("topicList", rows);
		return o;
	}

	/** A DetailTopicResponse: a topic with its newest answers, or an answer with its newest replies. */
	JsonObject detail(Post p, String username, int count) throws Exception {
		if (p == null) {
			return Backend.ok(false);
		}
		JsonObject e = new JsonObject();
		e.addProperty("name", name(p.username));
		e.addProperty("title", root(p).title);
		e.addProperty("content", p.content);
		e.addProperty("inputTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(p.time));
		e.addProperty("favorCount", String.valueOf(favorCount(p)));
		e.addProperty("answerCount", String.valueOf(p.children.size()));
		e.addProperty("isFavor", username != null && favouritesOf(username).containsKey(p.id) ? "1" : "0");
		JsonArray answers = new JsonArray();
		for (Post a : p.children.subList(0, Math.min(count, p.children.size()))) {
			JsonObject o = new JsonObject();
			o.addProperty("id", a.id);
			o.addProperty("answerName", name(a.username));
			o.addProperty("content", a.content);
			o.addProperty("updateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(a.time));
			o.addProperty("agreeCount", a.likes.size());
			answers.add(o);
		}
		e.add("answerList", answers);
		JsonArray labels = new JsonArray();
		for (String id : p.labels) {
			labels.add(label(id));
		}
		e.add("labelList", labels);
		JsonObject o = Backend.ok(true);
		o.add("topic", e);
		return o;
	}
}
