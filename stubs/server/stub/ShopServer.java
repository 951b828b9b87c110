// Stand-in for the rebate shop's server (www.rebate-shop.example), which can't be had here. It answers the two
// requests the app makes: backfanli.php from an item table, index.php?mod=about&act=qq with the QQ number it
// was given. The app's urls stay as written: point http.proxyHost/http.proxyPort at this server.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class ShopServer implements AutoCloseable {
	private final Map<String, String[]> items = new HashMap<>(); // id -> price, commission
	private final String qq;
	private final HttpServer server;

	/** port 0 takes a free one; qq may be null when no one is on duty. */
	public ShopServer(int port, String qq, Path itemTable) throws IOException {
		this.qq = qq;
		for (String line : Files.readAllLines(itemTable, StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (f.length == 3 && !f[0].startsWith("#")) {
				items.put(f[0], new String[] { f[1], f[2] });
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Sends the app's http requests to this server, through Java's proxy settings. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		String body;
		if (path.equals("/backfanli.php")) {
			body = rebate(query.get("iid"));
		} else if (path.equals("/index.php") && "about".equals(query.get("mod")) && "qq".equals(query.get("act"))) {
			body = qq == null ? "{\"code\":\"\"}" : "{\"code\":" + qq + "}";
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String rebate(String iid) {
		if (iid == null || !iid.matches("\\d+")) {
			return "{\"status\":0,\"msg\":\"商品ID无效\"}";
		}
		String[] item = items.get(iid);
		if (item == null) {
			return "{\"status\":-1,\"msg\":\"该商品暂无返利\"}";
		}
		return "{\"status\":1,\"price\":" + item[0] + ",\"commission\":" + item[1] + "}";
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
