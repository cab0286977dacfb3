// Stand-in backend area: the timetable (acts 300-302, 312-314, 320), for the app's http_schedule: seeded classes and courses, the times teachers set.
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

public class Schedule implements Backend.Area {

	static final String[] WEEK = { "周一", "周二", "周三", "周四", "周五", "周六", "周日" };

	/** One weekly time of a course: day 1 (Monday) to 7, slots start..end of 1..12. */
	static class Entry {
		String id, classID, courseID;
		int week, start, end;
	}

	/** By day, then by first slot. */
	static final Comparator<Entry> ORDER = new Comparator<Entry>() {
		public int compare(Entry a, Entry b) {
			return a.week != b.week ? a.week - b.week : a.start - b.start;
		}
	};

	final List<Entry> entries = new ArrayList<Entry>();
	int lastId = 0;

	public String[] acts() {
		return new String[] { "300", "301", "302", "312", "313", "314", "320" };
	}

	public Object act(String act, Backend.Req q) throws Exception {
		String username = q.get("username", "").toLowerCase();
		if (act.equals("320")) {
			// the classes the user teaches in, each with the courses the user teaches there
			JsonArray classes = new JsonArray();
			for (JsonElement e : Backend.seed.getAsJsonArray("schedule")) {
				JsonObject c = e.getAsJsonObject();
				JsonArray courses = new JsonArray();
				for (JsonElement k : c.getAsJsonArray("courses")) {
					if (k.getAsJsonObject().get("teacher").getAsString().equals(username)) {
						JsonObject o = new JsonObject();
						o.add("courseID", k.getAsJsonObject().get("courseID"));
						o.add("courseName", k.getAsJsonObject().get("courseName"));
						courses.add(o);
					}
				}
				if (courses.size() > 0) {
					JsonObject o = new JsonObject();
					o.add("classID", c.get("classID"));
					o.add("className", c.get("className"));
					o.add("eduCourseList", courses);
					classes.add(o);
				}
			}
			JsonObject o = Backend.ok(true);
			o.add("eduClassList", classes);
			return o;
		}
		if (act.equals("300") || act.equals("301")) {
			List<Entry> mine = new ArrayList<Entry>();
			int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
			for (Entry t : entries) {
				if (sees(username, t.courseID) && (act.equals("300") || t.week == today)) {
					mine.add(t);
				}
			}
			Collections.sort(mine, ORDER);
			JsonArray rows = new JsonArray();
			for (Entry t : mine) {
				if (act.equals("301")) {
					JsonObject o = course(t.courseID, text(t));
					o.addProperty("id", t.id);
					o.addProperty("col", String.valueOf(t.week));
					o.addProperty("timeBegin", t.start);
					o.addProperty("timeEnd", t.end);
					rows.add(o);
					continue;
				}
				// the week grid: one row per slot taken
				for (int row = t.start; row <= t.end; row++) {
					JsonObject o = course(t.courseID, text(t));
					o.addProperty("id", t.id);
					o.addProperty("col", String.valueOf(t.week));
					o.addProperty("row", String.valueOf(row));
					rows.add(o);
				}
			}
			JsonObject o = Backend.ok(true);
			if (act.equals("300")) {
				o.add("info", rows);
			} else if (rows.size() > 0) {
				o.add("courseList", rows);// no list: no course today
			}
			return o;
		}
		String courseID = act.equals("312") ? q.get("courseID", "") : q.get("id", "");
		if (act.equals("302")) {
			List<Entry> course = new ArrayList<Entry>();
			for (Entry t : entries) {
				if (t.courseID.equals(courseID)) {
					course.add(t);
				}
			}
			Collections.sort(course, ORDER);
			StringBuilder times = new StringBuilder();
			for (Entry t : course) {
				times.append(times.length() > 0 ? "，" : "").append(text(t));
			}
			if (!sees(username, courseID) || times.length() == 0) {
				return JsonNull.INSTANCE;
			}
			return course(courseID, times.toString());
		}
		// 312 add, 313 edit and 314 delete: only the course's teacher
		JsonObject k = seedCourse(courseID);
		if (k == null || !k.get("teacher").getAsString().equals(username)
				|| (act.equals("312") && !classOf(courseID).get("classID").getAsString().equals(q.get("classID", "")))) {
			return Backend.ok(false);
		}
		List<Entry> times = new ArrayList<Entry>();
		if (!act.equals("314")) {
			times = parse(q.get("items", ""), classOf(courseID).get("classID").getAsString(), courseID);
			if (times == null) {
				return Backend.ok(false);
			}
		}
		boolean removed = false;
		if (!act.equals("312")) {
			for (Iterator<Entry> i = entries.iterator(); i.hasNext();) {
				if (i.next().courseID.equals(courseID)) {
					i.remove();
					removed = true;
				}
			}
		}
		entries.addAll(times);
		return Backend.ok(!act.equals("314") || removed);
	}

	/** The items "week-start-end,..." as entries, or null if one is not a day 1-7 with slots 1-12 in order. */
	List<Entry> parse(String items, String classID, String courseID) {
		List<Entry> times = new ArrayList<Entry>();
		for (String item : items.split(",")) {
			String[] p = item.trim().split("-");
			Entry t = new Entry();
			try {
				t.week = Integer.parseInt(p[0]);
				t.start = Integer.parseInt(p[1]);
				t.end = Integer.parseInt(p[2]);
			} catch (Exception e) {
				return null;
			}
			if (p.length != 3 || t.week < 1 || t.week > 7 || t.start < 1 || t.start > t.end || t.end > 12) {
				return null;
			}
			t.id = String.valueOf(++lastId);
			t.classID = classID;
			t.courseID = courseID;
			times.add(t);
		}
		return times;
	}

	/** A course's fields as the app's Course reads them. */
	static JsonObject course(String courseID, String time) throws Exception {
		JsonObject k = seedCourse(courseID);
		JsonObject teacher = Users.profile(k.get("teacher").getAsString());
		JsonObject o = new JsonObject();
		o.addProperty("courseID", courseID);
		o.add("courseName", k.get("courseName"));
		o.addProperty("name", teacher == null ? k.get("teacher").getAsString() : teacher.get("name").getAsString());
		o.addProperty("time", time);
		return o;
	}

	static String text(Entry t) {
		return WEEK[t.week - 1] + " 第" + (t.start == t.end ? "" + t.start : t.start + "-" + t.end) + "节";
	}

	/** Whether the course is the user's: its teacher, or a student of its class. */
	static boolean sees(String username, String courseID) {
		JsonObject k = seedCourse(courseID);
		if (k == null) {
			return false;
		}
		if (k.get("teacher").getAsString().equals(username)) {
			return true;
		}
		for (JsonElement s : classOf(courseID).getAsJsonArray("students")) {
			if (s.getAsString().equals(username)) {
				return true;
			}
		}
		return false;
	}

	static JsonObject seedCourse(String courseID) {
		JsonObject c = classOf(courseID);
		if (c != null) {
			for (JsonElement k : c.getAsJsonArray("courses")) {
				if (k.getAsJsonObject().get("courseID").getAsString().equals(courseID)) {
					return k.getAsJsonObject();
				}
			}
		}
		return null;
	}

	static JsonObject classOf(String courseID) {
		for (JsonElement e : Backend.seed.getAsJsonArray("schedule")) {
			for (JsonElement k : e.getAsJsonObject().getAsJsonArray("courses")) {
				if (k.getAsJsonObject().get("courseID").getAsString().equals(courseID)) {
					return e.getAsJsonObject();
				}
			}
		}
		return null;
	}
}
