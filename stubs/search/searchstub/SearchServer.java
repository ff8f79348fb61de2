// Stand-in for the two outside search services (search page and suggestions): a small local HTTP server.
package searchstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the two search-service URLs the app names, since those servers can't be had here:
 * http://www.google.co.jp/search?hl=ja&ie=Shift_JIS&q=… (the search page) and
 * http://google.com/complete/search?hl=ja&output=toolbar&q=… (the suggestions). It listens on
 * 127.0.0.1; a JVM started with -Djdk.net.hosts.file=stubs/hosts (as the tests are) resolves both
 * host names there, so the app's own URLs reach it.
 * /search decodes q in the charset that ie names (Shift_JIS by default), counts it and answers a
 * plain Shift_JIS page that shows it. /complete/search decodes q as UTF-8 and answers the XML that
 * GoogleListView reads: each counted query that starts with q, most searched first, with its
 * count, in Shift_JIS bytes.
 *
 * Standalone, from the project's root: java stubs/search/searchstub/SearchServer.java [port]
 * (port 80 by default, which needs root).
 */
public class SearchServer {
	private HttpServer _server;
	private final Map<String, Integer> _counts = new LinkedHashMap<String, Integer>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		start(port);
		System.out.println("search stand-in on http://127.0.0.1:" + port + "/");
	}

	public static SearchServer start(int port) throws IOException {
		final SearchServer stub = new SearchServer();
		stub._server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		stub._server.createContext("/search", exchange -> stub.search(exchange));
		stub._server.createContext("/complete/search", exchange -> stub.complete(exchange));
		stub._server.start();
		return stub;
	}

	public void stop() {
		_server.stop(0);
	}

	/** How often query has been searched. */
	public synchronized int count(String query) {
		Integer n = _counts.get(query);
		return n == null ? 0 : n;
	}

	private void search(HttpExchange exchange) throws IOException {
		String ie = param(exchange, "ie", "ISO-8859-1");
		String query = param(exchange, "q", ie == null ? "Shift_JIS" : ie);
		if (query == null) {
			query = "";
		}
		synchronized (this) {
			_counts.put(query, count(query) + 1);
		}
		String q = escape(query);
		send(exchange, "text/html; charset=Shift_JIS", "<html><head><title>" + q + " - 検索</title></head>"
				+ "<body><p>検索: <b>" + q + "</b></p></body></html>");
	}

	private void complete(HttpExchange exchange) throws IOException {
		String prefix = param(exchange, "q", "UTF-8");
		List<Map.Entry<String, Integer>> hits = new ArrayList<Map.Entry<String, Integer>>();
		synchronized (this) {
			for (Map.Entry<String, Integer> entry : _counts.entrySet()) {
				if (prefix == null || entry.getKey().startsWith(prefix)) {
					hits.add(Map.entry(entry.getKey(), entry.getValue()));
				}
			}
		}
		hits.sort((a, b) -> b.getValue() - a.getValue());
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><toplevel>");
		for (Map.Entry<String, Integer> hit : hits) {
			xml.append("<CompleteSuggestion><suggestion data=\"").append(escape(hit.getKey()))
					.append("\"/><num_queries int=\"").append(hit.getValue()).append("\"/></CompleteSuggestion>");
		}
		send(exchange, "text/xml; charset=Shift_JIS", xml.append("</toplevel>").toString());
	}

	/** The value of name in the request's query, percent-decoded in charset, or null. */
	private static String param(HttpExchange exchange, String name, String charset) throws IOException {
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				if (pair.startsWith(name + "=")) {
					return URLDecoder.decode(pair.substring(name.length() + 1), charset);
				}
			}
		}
		return null;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange exchange, String contentType, String text) throws IOException {
		byte[] body = text.getBytes("Shift_JIS");
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}
}
