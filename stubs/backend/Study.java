// Stand-in backend area: the study space (acts 400-431 on http_study_space: resources, categories, favourites,
// video upload), interest classes (act 440) and the app centre (act 600 on http_apps), over seed.json's "study".
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class Study implements Backend.Area {

	final List<JsonObject> resources = new ArrayList<JsonObject>();
	final Map<String, Set<String>> favourites = new HashMap<String, Set<String>>();
	int lastId;

	Study() throws Exception {
		JsonObject seed = Backend.seed.getAsJsonObject("study");
		for (JsonObject r : Backend.list(seed.getAsJsonArray("resources"))) {
			resources.add(r.deepCopy());
			lastId = Math.max(lastId, Integer.parseInt(r.get("id").getAsString().substring(1)));
			placeholder(r.get("picPath").getAsString());
			placeholder(r.get("videoPath").getAsString());
		}
		placeholder(seed.get("uploadPic").getAsString());
		for (JsonObject a : Backend.list(seed.getAsJsonArray("apps"))) {
			placeholder(a.get("pic").getAsString());
			placeholder(a.get("link").getAsString().substring(a.get("link").getAsString().lastIndexOf('/') + 1));
		}
	}

	public String[] acts() {
		return new String[] { "400", "401", "402", "403", "405", "410", "412", "420", "421", "430", "431", "440", "600" };
	}

	public Object act(String act, Backend.Req q) throws Exception {
		String user = q.get("username", "").toLowerCase();
		if (act.equals("401")) {
			return detail(q.get("id", ""), user);
		} else if (act.equals("410")) {
			return categories();
		} else if (act.equals("420") || act.equals("421")) {
			return favour(q.get("id", ""), user, act.equals("420"));
		} else if (act.equals("430")) {
			return upload(q, user);
		} else if (act.equals("440")) {
			JsonObject o = new JsonObject();
			o.add("iClassList", Backend.seed.getAsJsonArray("interestClasses"));
			return o;
		} else if (act.equals("600")) {
			JsonObject o = Backend.ok(true);
			o.add("appList", Backend.page(Backend.list(Backend.seed.getAsJsonObject("study").getAsJsonArray("apps")), q.page()));
			return o;
		}
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject r : latest()) {
			if (act.equals("402") || act.equals("400")
					|| act.equals("405") && favourites(user).contains(id(r))
					|| act.equals("431") && r.get("uploader").getAsString().equals(user)
					|| act.equals("412") && r.get("category").getAsString().equals(q.get("category", ""))
					|| act.equals("403") && (r.get("sourceName").getAsString().contains(q.get("key", ""))
							|| r.get("introduce").getAsString().contains(q.get("key", "")))) {
				found.add(r);
			}
		}
		if (act.equals("400")) {
			Collections.sort(found, new Comparator<JsonObject>() {
				public int compare(JsonObject a, JsonObject b) {
					return count(b) - count(a);
				}
			});
		}
		JsonObject o = new JsonObject();
		JsonArray list = new JsonArray();
		for (JsonElement e : Backend.page(found, q.page())) {
			JsonObject r = new JsonObject();
			for (String field : new String[] { "id", "sourceName", "favorCount", "uploadTime", "picPath" }) {
				r.add(field, e.getAsJsonObject().get(field));
			}
			list.add(r);
		}
		o.add("resourceList", list);
		return o;
	}

	/** The resources, newest first. */
	List<JsonObject> latest() {
		List<JsonObject> l = new ArrayList<JsonObject>(resources);
		Collections.sort(l, new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				int c = b.get("uploadTime").getAsString().compareTo(a.get("uploadTime").getAsString());
				return c != 0 ? c : Integer.parseInt(id(b).substring(1)) - Integer.parseInt(id(a).substring(1));
			}
		});
		return l;
	}

	JsonObject detail(String id, String user) {
		JsonObject o = new JsonObject();
		JsonObject r = find(id);
		if (r == null) {
			return o;
		}
		JsonObject d = new JsonObject();
		d.add("picPath", r.get("picPath"));
		d.add("videoPath", r.get("videoPath"));
		d.add("introduce", r.get("introduce"));
		d.addProperty("isFavor", favourites(user).contains(id) ? "1" : "0");
		// Related: the same category first, then the latest others, six at most.
		JsonArray related = new JsonArray();
		for (int pass = 0; pass < 2; pass++) {
			for (JsonObject other : latest()) {
				boolean same = other.get("category").getAsString().equals(r.get("category").getAsString());
				if (related.size() < 6 && other != r && (pass == 0) == same) {
					JsonObject v = new JsonObject();
					v.add("id", other.get("id"));
					v.add("sourceName", other.get("sourceName"));
					v.add("picPath", other.get("picPath"));
					related.add(v);
				}
			}
		}
		d.add("recomentList", related);
		o.add("resource", d);
		return o;
	}

	JsonObject categories() {
		JsonArray groups = new JsonArray();
		for (JsonObject g : Backend.list(Backend.seed.getAsJsonObject("study").getAsJsonArray("categories"))) {
			JsonObject group = g.deepCopy();
			for (JsonElement c : group.getAsJsonArray("childList")) {
				int n = 0;
				for (JsonObject r : resources) {
					if (r.get("category").getAsString().equals(c.getAsJsonObject().get("id").getAsString())) {
						n++;
					}
				}
				c.getAsJsonObject().addProperty("count", String.valueOf(n));
			}
			groups.add(group);
		}
		JsonObject o = new JsonObject();
		o.add("resourceList", groups);
		return o;
	}

	JsonObject favour(String id, String user, boolean add) throws Exception {
		JsonObject r = find(id);
		if (r == null || Users.profile(user) == null) {
			return Backend.ok(false);
		}
		Set<String> mine = favourites(user);
		if (add ? mine.add(id) : mine.remove(id)) {
			r.addProperty("favorCount", String.valueOf(count(r) + (add ? 1 : -1)));
		}
		return Backend.ok(true);
	}

	JsonObject upload(Backend.Req q, String user) throws Exception {
		Backend.Upload file = q.files.get("file");
		if (file == null || Users.profile(user) == null) {
			return Backend.ok(false);
		}
		JsonObject r = new JsonObject();
		r.addProperty("id", "r" + (++lastId));
		r.addProperty("sourceName", q.get("sourceName", file.fileName));
		r.addProperty("introduce", q.get("introduce", ""));
		r.addProperty("category", "");
		r.addProperty("uploader", user);
		r.addProperty("uploadTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		r.addProperty("favorCount", "0");
		r.addProperty("picPath", Backend.seed.getAsJsonObject("study").get("uploadPic").getAsString());
		r.addProperty("videoPath", Backend.store(file, "video_"));
		resources.add(r);
		return Backend.ok(true);
	}

	JsonObject find(String id) {
		for (JsonObject r : resources) {
			if (id(r).equals(id)) {
				return r;
			}
		}
		return null;
	}

	Set<String> favourites(String user) {
		if (!favourites.containsKey(user)) {
			favourites.put(user, new LinkedHashSet<String>());
		}
		return favourites.get(user);
	}

	static String id(JsonObject r) {
		return r.get("id").getAsString();
	}

	static int count(JsonObject r) {
		return Integer.parseInt(r.get("favorCount").getAsString());
	}

	/** A seeded file the app fetches: a small solid picture for .png names, a few bytes for others. */
	static void placeholder(String name) throws Exception {
		File f = new File(Backend.data, "files/" + name);
		if (f.isFile()) {
			return;
		}
		if (name.endsWith(".png")) {
			BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
			for (int x = 0; x < 48; x++) {
				for (int y = 0; y < 48; y++) {
					image.setRGB(x, y, rgb);
				}
			}
			ImageIO.write(image, "png", f);
		} else {
			Files.write(f.toPath(), ("placeholder " + name).getBytes(StandardCharsets.UTF_8));
		}
	}
}
