// Stand-in for the app's HTTP backend, written from the app's own calls: a JDK HttpServer on 127.0.0.1 that
// takes the form posts (an `act` code and fields) the app sends to its R.string.http_* URLs and answers JSON.
// Its state lives in memory, started from seed.json; uploaded files are kept under the data folder.
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class Backend implements HttpHandler {

	/** One area of the backend: answers the act codes it names. */
	interface Area {
		String[] acts();

		Object act(String act, Req q) throws Exception;
	}

	/** A request's fields: form or query fields, and uploaded files by field name. */
	static class Req {
		final Map<String, String> fields = new HashMap<String, String>();
		final Map<String, Upload> files = new HashMap<String, Upload>();

		String get(String name) {
			return fields.get(name);
		}

		String get(String name, String otherwise) {
			String v = fields.get(name);
			return v == null || v.length() == 0 ? otherwise : v;
		}

		int page() {
			String p = get("pageid", "1");
			try {
				return Math.max(1, Integer.parseInt(p.trim()));
			} catch (NumberFormatException e) {
				return 1;
			}
		}
	}

	static class Upload {
		String fileName;
		byte[] data;
	}

	static final int PAGE_SIZE = 10;
	static final Gson GSON = new Gson();
	static JsonObject seed;
	static File data;
	static File prosodyData;
	private final Map<String, Area> areas = new HashMap<String, Area>();

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(System.getProperty("port", "18080"));
		File home = new File(System.getProperty("home", "stubs/backend"));
		data = new File(System.getProperty("data", "target/backend-data"));
		prosodyData = new File(System.getProperty("prosody.data", "target/prosody-run/data"));
		new File(data, "files").mkdirs();
		Reader r = Files.newBufferedReader(new File(home, "seed.json").toPath(), StandardCharsets.UTF_8);
		seed = JsonParser.parseReader(r).getAsJsonObject();
		r.close();
		if (args.length > 0 && args[0].equals("--accounts")) {
			Users.printAccounts();
			return;
		}
		Backend b = new Backend();
		b.add(new Users());
		b.add(new Topics());
		b.add(new Org());
		b.add(new Schedule());
		b.add(new Study());
		b.add(new Yunke());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext("/", b);
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.start();
		System.out.println("backend stand-in on 127.0.0.1:" + port);
	}

	void add(Area area) {
		for (String act : area.acts()) {
			areas.put(act, area);
		}
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/files/")) {
				File f = new File(new File(data, "files"), path.substring("/files/".length()));
				if (!f.getCanonicalPath().startsWith(new File(data, "files").getCanonicalPath()) || !f.isFile()) {
					send(ex, 404, "text/plain", new byte[0]);
				} else {
					send(ex, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
				}
				return;
			}
			if (path.startsWith("/update")) {
				json(ex, Users.update());
				return;
			}
			Req q = parse(ex);
			Area area = areas.get(q.get("act", ""));
			if (area == null) {
				JsonObject o = new JsonObject();
				o.addProperty("success", false);
				o.addProperty("msg", "unknown act " + q.get("act"));
				json(ex, o);
				return;
			}
			Object result;
			synchronized (this) {
				result = area.act(q.get("act"), q);
			}
			json(ex, result);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	static void json(HttpExchange ex, Object o) throws IOException {
		String s = o instanceof JsonElement ? o.toString() : GSON.toJson(o);
		send(ex, 200, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	static String contentType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".png")) {
			return "image/png";
		} else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (n.endsWith(".mp4") || n.endsWith(".3gp")) {
			return "video/mp4";
		} else if (n.endsWith(".apk")) {
			return "application/vnd.android.package-archive";
		}
		return "application/octet-stream";
	}

	static Req parse(HttpExchange ex) throws IOException {
		Req q = new Req();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			form(query, q.fields);
		}
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), q);
		} else if (body.length > 0) {
			form(new String(body, StandardCharsets.UTF_8), q.fields);
		}
		return q;
	}

	static void form(String s, Map<String, String> out) throws UnsupportedEncodingException {
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				out.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
	}

	static void multipart(byte[] body, String boundary, Req q) {
		byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, mark, 0);
		while (at >= 0) {
			int start = at + mark.length + 2;
			int next = indexOf(body, mark, start);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] value = new byte[Math.max(0, next - 2 - (headEnd + 4))];
			System.arraycopy(body, headEnd + 4, value, 0, value.length);
			String name = attr(head, "name");
			String fileName = attr(head, "filename");
			if (fileName != null) {
				Upload u = new Upload();
				u.fileName = fileName;
				u.data = value;
				q.files.put(name, u);
			} else if (name != null) {
				q.fields.put(name, new String(value, StandardCharsets.UTF_8));
			}
			at = next;
		}
	}

	static String attr(String head, String name) {
		int i = head.indexOf(" " + name + "=\"");
		if (i < 0) {
			i = head.indexOf(";" + name + "=\"");
		}
		if (i < 0) {
			return null;
		}
		int s = i + name.length() + 3;
		return head.substring(s, head.indexOf('"', s));
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** Stores an upload under the data folder and answers the name it is served under at /files/. */
	static String store(Upload u, String prefix) throws IOException {
		String ext = u.fileName.contains(".") ? u.fileName.substring(u.fileName.lastIndexOf('.')) : "";
		String name = prefix + System.nanoTime() + ext;
		Files.write(new File(new File(data, "files"), name).toPath(), u.data);
		return name;
	}

	/** The 1-based page of a list, PAGE_SIZE items each. */
	static JsonArray page(List<JsonObject> all, int page) {
		JsonArray a = new JsonArray();
		for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.size(), page * PAGE_SIZE); i++) {
			a.add(all.get(i));
		}
		return a;
	}

	static List<JsonObject> list(JsonArray a) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		if (a != null) {
			for (JsonElement e : a) {
				l.add(e.getAsJsonObject());
			}
		}
		return l;
	}

	static JsonObject ok(boolean success) {
		JsonObject o = new JsonObject();
		o.addProperty("success", success);
		return o;
	}
}
