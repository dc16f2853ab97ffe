// Stand-in for the game's score server at scores.example, which is not rebuilt here: it answers the
// two pages the game calls, over HTTP on the port given as its argument, and keeps the scores in memory.
// The game reaches it through the JVM's proxy settings (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer implements HttpHandler {

	// game -> its scores, each { name, score }, highest first
	private final Map<String, List<Object[]>> games = new HashMap<String, List<Object[]>>();

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/backend/", new ScoreServer());
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String path = exchange.getRequestURI().getPath();
		String answer = "";
		int status = 200;
		synchronized (games) {
			List<Object[]> scores = games.get(query.get("game"));
			if (scores == null) {
				scores = new ArrayList<Object[]>();
				games.put(query.get("game"), scores);
			}
			if (path.equals("/backend/scoresubmission.asp")) {
				int score = Integer.parseInt(query.get("score"));
				int place = 0;
				while (place < scores.size() && (Integer) scores.get(place)[1] >= score)
					place++;
				scores.add(place, new Object[] { query.get("name"), score });
			} else if (path.equals("/backend/globalhighscore.asp")) {
				int top = Integer.parseInt(query.get("top"));
				for (int i = 0; i < top; i++) {
					Object[] row = i < scores.size() ? scores.get(i) : new Object[] { null, null };
					answer += (i > 0 ? "~~" : "") + row[0] + "~~" + row[1];
				}
			} else {
				status = 404;
			}
		}
		byte[] body = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
		Map<String, String> values = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0)
					values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return values;
	}
}
