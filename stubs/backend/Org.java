// Stand-in backend area: the organisation (act 100: schools with departments and classes; act 101: a class's members by group), for the app's http_struct.
import com.google.gson.JsonObject;

public class Org implements Backend.Area {

	public String[] acts() {
		return new String[] { "100", "101" };
	}

	public Object act(String act, Backend.Req q) throws Exception {
		if (Users.profile(q.get("username")) == null) {
			return Backend.ok(false);
		}
		JsonObject o;
		if (act.equals("100")) {
			o = Backend.ok(true);
			o.add("schools", Backend.seed.getAsJsonArray("schools").deepCopy());
			return o;
		}
		JsonObject groups = Backend.seed.getAsJsonObject("classGroups");
		String id = q.get("id", "");
		if (!groups.has(id)) {
			return Backend.ok(false);
		}
		o = Backend.ok(true);
		o.add("classGroup", groups.getAsJsonArray(id).deepCopy());
		return o;
	}
}
