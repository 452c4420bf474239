// Stand-in for the forum server and its image and favourites hosts (none can be had here): keeps
// forums, threads, replies, pictures, cookies and favourites in memory and answers the app's
// requests in the forms its parsers read. Run alone: java forum.ForumServer [port] (default 80).
package forum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForumServer {
	static final String IMAGE_HOST = "http://staticbbs.acfun.tv/";
	static final int REPLIES_PER_PAGE = 20;
	static final int THREADS_PER_PAGE = 20;
	static final int RESULTS_PER_PAGE = 15;

	static class Post {
		int id;
		Post thread;
		String title;
		String name;
		String uid;
		Date time;
		String text;
		String image;
		int bump;
		final List<Post> replies = new ArrayList<Post>();
	}

	private final HttpServer server;
	private final Map<String, List<Post>> forums = new LinkedHashMap<String, List<Post>>();
	private final Map<Integer, Post> posts = new HashMap<Integer, Post>();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private final Set<String> cookies = new HashSet<String>();
	/** "imei mac pid" of each favourite the favourites host holds. */
	public final Set<String> favorites = Collections.synchronizedSet(new HashSet<String>());
	private int lastId = 0;

	/** Serves a few forums with no threads yet; any other forum is made, empty, on its first request. */
	public ForumServer(int port) throws IOException {
		for (String forum : new String[] { "综合版1", "技术宅", "动画", "新番" }) {
			forums.put(forum, new ArrayList<Post>());
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			int status;
			try {
				status = handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				status = reply(exchange, 500, "text/plain", "error");
			}
			System.out.println("forum: " + exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host")
					+ exchange.getRequestURI() + " -> " + status);
			exchange.close();
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		new ForumServer(port);
		System.out.println("forum stand-in on 127.0.0.1:" + port);
	}

	private synchronized int handle(HttpExchange ex) throws IOException {
		String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8");
		Map<String, String> query = form(ex.getRequestURI().getRawQuery());
		if (ex.getRequestMethod().equals("POST")) {
			Map<String, Object> parts = multipart(ex);
			if (path.equals("/favor") || path.equals("/delfavor")) {
				String key = parts.get("imei") + " " + parts.get("mac") + " " + parts.get("pid");
				if (path.equals("/favor")) {
					favorites.add(key);
				} else {
					favorites.remove(key);
				}
				return reply(ex, 200, "text/plain", "ok");
			}
			return post(ex, path, parts);
		}
		if (path.equals("/")) {
			String cookie = cookie(ex);
			if (cookie == null) {
				cookie = UUID.randomUUID().toString().replace("-", "");
				cookies.add(cookie);
				ex.getResponseHeaders().add("Set-Cookie", "userId=" + cookie + "; Path=/");
			}
			return reply(ex, 200, "text/html", "<html><body>ok</body></html>");
		}
		if (path.equals("/images/channel2.txt")) {
			StringBuilder json = new StringBuilder();
			for (String forum : forums.keySet()) {
				json.append(json.length() == 0 ? "" : ",").append(quote(forum));
			}
			return reply(ex, 200, "text/plain", "{\"channel\":[" + json + "]}");
		}
		if (path.startsWith("/Images/")) {
			byte[] image = images.get(path.substring(path.lastIndexOf('/') + 1));
			if (image == null) {
				return reply(ex, 404, "text/plain", "no such image");
			}
			ex.getResponseHeaders().add("Content-Type", "image/jpeg");
			ex.sendResponseHeaders(200, image.length);
			ex.getResponseBody().write(image);
			return 200;
		}
		int page = query.containsKey("pn") ? Integer.parseInt(query.get("pn")) : 1;
		if (path.equals("/api/thread/root")) {
			return threadList(ex, forum(query.get("forumName")), page);
		}
		if (path.equals("/thread/search")) {
			return search(ex, query.get("key"), page);
		}
		if (path.equals("/thread/refView")) {
			Post p = posts.get(parseId(query.get("id")));
			if (p == null) {
				return reply(ex, 404, "text/html", "<html><body>404</body></html>");
			}
			return reply(ex, 200, "text/html", "<html><body>" + reply(p) + "</body></html>");
		}
		Post thread = thread(path);
		if (thread == null) {
			return reply(ex, 404, "text/html", "<html><body>404</body></html>");
		}
		return threadPage(ex, thread, page);
	}

	/** A new thread (POST /forum) or a reply (POST /t/id), as HttpSend.NewPost sends it. */
	private int post(HttpExchange ex, String path, Map<String, Object> parts) throws IOException {
		String cookie = cookie(ex);
		String text = (String) parts.get("content");
		Post p = new Post();
		List<Post> forum = path.startsWith("/t/") ? null : forum(path.substring(1));
		if (path.startsWith("/t/")) {
			p.thread = thread(path);
			if (p.thread == null) {
				return reply(ex, 404, "text/plain", "no such thread");
			}
		} else if (forum == null) {
			return reply(ex, 404, "text/plain", "no such forum");
		}
		if (cookie == null || text == null || text.trim().isEmpty()) {
			return reply(ex, 403, "text/plain", "refused: a cookie and content are needed");
		}
		p.id = ++lastId;
		p.title = empty(parts.get("title")) ? "無題" : (String) parts.get("title");
		p.name = empty(parts.get("name")) ? "無名" : (String) parts.get("name");
		p.uid = Integer.toHexString(cookie.hashCode());
		p.time = new Date();
		p.text = text;
		if (parts.get("file") instanceof byte[]) {
			String file = (String) parts.get("file.name");
			p.image = p.id + (file.contains(".") ? file.substring(file.lastIndexOf('.')) : ".jpg");
			images.put(p.image, (byte[]) parts.get("file"));
		}
		if (p.thread == null) {
			p.thread = p;
			forum.add(p);
		} else {
			p.thread.replies.add(p);
		}
		p.thread.bump = p.id;
		posts.put(p.id, p);
		return reply(ex, 200, "text/html", "<html><body>No." + p.id + "</body></html>");
	}

	private int threadList(HttpExchange ex, List<Post> forum, int page) throws IOException {
		if (forum == null) {
			return reply(ex, 404, "application/json", "{\"model\":[]}");
		}
		List<Post> sorted = new ArrayList<Post>(forum);
		sorted.sort((a, b) -> b.bump - a.bump);
		StringBuilder json = new StringBuilder();
		for (Post p : page(sorted, page, THREADS_PER_PAGE)) {
			String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(p.time);
			json.append(json.length() == 0 ? "" : ",").append("{\"ID\":").append(p.id)
					.append(",\"Title\":").append(quote(p.title)).append(",\"Name\":").append(quote(p.name))
					.append(",\"Content\":").append(quote(html(p.text))).append(",\"UID\":").append(quote(p.uid))
					.append(",\"PostDateTime\":").append(quote(time)).append(",\"ResponseCount\":").append(p.replies.size())
					.append(",\"ThImageSrc\":").append(p.image == null ? "null" : quote("~/Images/thumb/" + p.image))
					.append(",\"ImageSrc\":").append(p.image == null ? "null" : quote("~/Images/" + p.image)).append("}");
		}
		return reply(ex, 200, "application/json", "{\"model\":[" + json + "]}");
	}

	private int threadPage(HttpExchange ex, Post thread, int page) throws IOException {
		int last = Math.max(1, (thread.replies.size() + REPLIES_PER_PAGE - 1) / REPLIES_PER_PAGE);
		StringBuilder html = new StringBuilder("<html><head><title>No." + thread.id + "</title></head><body>");
		html.append("<div><a href=\"?pn=1\">首页</a> <a href=\"?pn=").append(last).append("\">最后页</a></div>");
		html.append("<hr /><div class=\"threadpost\">").append(body(thread, true)).append("</div>");
		for (Post p : page(thread.replies, page, REPLIES_PER_PAGE)) {
			html.append(reply(p));
		}
		return reply(ex, 200, "text/html", html + "</body></html>");
	}

	private int search(HttpExchange ex, String word, int page) throws IOException {
		List<Post> found = new ArrayList<Post>();
		for (Post p : posts.values()) {
			if (p.text.contains(word)) {
				found.add(p);
			}
		}
		found.sort((a, b) -> b.id - a.id);
		StringBuilder html = new StringBuilder("<html><body><div>相关记录：" + found.size() + " 条</div>");
		for (Post p : page(found, page, RESULTS_PER_PAGE)) {
			html.append("<hr /><div><div><a href=\"/t/").append(p.thread.id).append("\">回应</a></div>")
					.append(body(p, false)).append("</div>");
		}
		return reply(ex, 200, "text/html", html + "</body></html>");
	}

	/** The thread that a path /t/<id> names, or null when there is no such thread. */
	private Post thread(String path) {
		Post p = path.startsWith("/t/") ? posts.get(parseId(path.substring(3))) : null;
		return p != null && p.thread == p ? p : null;
	}

	/** The forum of that name, made empty when it isn't held yet; null for no name. */
	private List<Post> forum(String name) {
		return name == null || name.isEmpty() ? null : forums.computeIfAbsent(name, k -> new ArrayList<Post>());
	}

	private static <T> List<T> page(List<T> list, int page, int size) {
		int from = Math.max(0, (page - 1) * size);
		return from >= list.size() ? new ArrayList<T>() : list.subList(from, Math.min(list.size(), from + size));
	}

	private String reply(Post p) {
		return "<table border=\"0\"><tr><td>" + body(p, true) + "</td></tr></table>";
	}

	/**
	 * One post: picture, a header line held in a span (jsoup puts no line breaks inside it, and the
	 * parsers read the header as one line), then the text. The picture comes first, as the parser
	 * takes a reply's first link as its picture. A search result's header ends with the uid.
	 */
	private String body(Post p, boolean links) {
		String image = p.image == null ? "" : "<a href=\"" + IMAGE_HOST + "Images/" + p.image + "\" target=\"_blank\"><img src=\""
				+ IMAGE_HOST + "Images/thumb/" + p.image + "\" border=\"0\" /></a>";
		return "<span>" + image + "</span><span><font color=\"#cc1105\"><b>" + escape(p.title) + "</b></font> "
				+ new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(p.time) + " " + p.uid + (links ? " [<a class=\"report\" href=\"/report/"
				+ p.id + "\">举报</a>] No.<a href=\"#\" rel=\"" + p.id + "\">" + p.id + "</a>" : "") + "</span><blockquote>" + html(p.text)
				+ "</blockquote>";
	}

	/** Escaped text, lines joined by breaks; a quote line (">>No.12") shows in the quote markup. */
	static String html(String text) {
		StringBuilder html = new StringBuilder();
		for (String line : text.trim().split("\r?\n")) {
			String escaped = escape(line);
			html.append(html.length() == 0 ? "" : "<br />").append(line.matches(">>No\\.\\d+.*")
					? "<font color=\"#789922\">" + escaped + "</font>" : escaped);
		}
		return html.toString();
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String quote(String s) {
		StringBuilder json = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			json.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return json.append('"').toString();
	}

	private static boolean empty(Object value) {
		return value == null || value.toString().isEmpty();
	}

	private static int parseId(String id) {
		return id != null && id.matches("\\d{1,9}") ? Integer.parseInt(id) : -1;
	}

	/** The cookie of the request when this server issued it, else null. */
	private String cookie(HttpExchange ex) {
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		if (headers != null) {
			for (String header : headers) {
				Matcher m = Pattern.compile("userId=(\\w+)").matcher(header);
				if (m.find() && cookies.contains(m.group(1))) {
					return m.group(1);
				}
			}
		}
		return null;
	}

	private static Map<String, String> form(String raw) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return map;
	}

	/** The fields of a multipart/form-data body: text as String, a file as byte[] with "name.name". */
	private static Map<String, Object> multipart(HttpExchange ex) throws IOException {
		Map<String, Object> parts = new HashMap<String, Object>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.contains("boundary=")) {
			return parts;
		}
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
		String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
		for (String part : body.split(Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (split < 0 || !name.find()) {
				continue;
			}
			String head = part.substring(0, split);
			byte[] value = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (file.find()) {
				parts.put(name.group(1), value);
				parts.put(name.group(1) + ".name", file.group(1));
			} else {
				parts.put(name.group(1), new String(value, StandardCharsets.UTF_8));
			}
		}
		return parts;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static int reply(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		return status;
	}
}
