package elabftw;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for eLabFTW, the electronic lab notebook that core.ELNUploader uploads to, which can't be had here: a
 * small server of its REST API v2 (the JDK's com.sun.net.httpserver) with only what ELNUploader calls, for the
 * experiments it is started with (ids 1, 2, ... in the order of their titles):
 * <ul>
 * <li>GET /api/v2/experiments/ answers a JSON array of {id, title}; GET /api/v2/experiments/ID answers {id, title};
 * <li>POST /api/v2/experiments/ID/uploads (multipart/form-data: comment, file) keeps the file as FOLDER/ID/NAME and
 * its comment as FOLDER/ID/NAME.comment, and answers 201;
 * <li>an unknown id or path answers 404, a request whose Authorization header isn't the API key 401, each with a
 * JSON description.
 * </ul>
 * Start: {@code java -cp target/classes:$(cat target/classpath) elabftw.ElabftwServer PORT API_KEY FOLDER TITLE...}
 */
public class ElabftwServer {

	private static final String base = "/api/v2/experiments";
	private static final Pattern path = Pattern.compile(base + "/?(?:(\\d+)(/uploads)?)?");

	private final String apiKey;
	private final Path folder;
	private final String[] titles;

	private ElabftwServer(String apiKey, Path folder, String[] titles) {
		this.apiKey = apiKey;
		this.folder = folder;
		this.titles = titles;
	}

	public static void main(String[] args) throws IOException {
		String[] titles = java.util.Arrays.copyOfRange(args, 3, args.length);
		HttpServer server = start(Integer.parseInt(args[0]), args[1], Path.of(args[2]), titles);
		System.out.println("eLabFTW stand-in at http://localhost:" + server.getAddress().getPort() + "/api/v2/");
	}

	/** Starts the server on the port (0: any free one) of localhost; stop it with {@link HttpServer#stop(int)}. */
	public static HttpServer start(int port, String apiKey, Path folder, String... titles) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		ElabftwServer elabftw = new ElabftwServer(apiKey, folder, titles);
		server.createContext(base, exchange -> {
			try {
				elabftw.handle(exchange);
			} catch (Exception e) {
				elabftw.answer(exchange, 500, error(500, e.toString()));
			}
		});
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		Matcher m = path.matcher(exchange.getRequestURI().getPath());
		String method = exchange.getRequestMethod();
		if (!apiKey.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			answer(exchange, 401, error(401, "No valid API key was given in the Authorization header."));
		} else if (!m.matches() || (m.group(1) != null && (Integer.parseInt(m.group(1)) < 1 || Integer.parseInt(m.group(1)) > titles.length))
				|| !method.equals(m.group(2) == null ? "GET" : "POST")) {
			answer(exchange, 404, error(404, "Nothing found at " + method + " " + exchange.getRequestURI().getPath() + "."));
		} else if (m.group(1) == null) {
			JsonArray all = new JsonArray();
			for (int id = 1; id <= titles.length; id++) all.add(experiment(id));
			answer(exchange, 200, all.toString());
		} else if (m.group(2) == null) {
			answer(exchange, 200, experiment(Integer.parseInt(m.group(1))).toString());
		} else {
			upload(exchange, folder.resolve(m.group(1)));
		}
	}

	private JsonObject experiment(int id) {
		JsonObject expt = new JsonObject();
		expt.addProperty("id", id);
		expt.addProperty("title", titles[id - 1]);
		return expt;
	}

	/** Keeps the file part of the multipart body in the experiment's folder, and the comment part beside it. */
	private void upload(HttpExchange exchange, Path experiment) throws IOException {
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(exchange.getRequestHeaders().getFirst("Content-Type"));
		if (!boundary.find()) {
			answer(exchange, 400, error(400, "Expected a multipart/form-data body."));
			return;
		}
		// ISO-8859-1 keeps each byte as one char, so the file's bytes come back unchanged
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String name = null, content = null, comment = "";
		for (String part : body.split("\r\n--" + Pattern.quote(boundary.group(1)))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd < 0) continue;
			String headers = part.substring(0, headersEnd), value = part.substring(headersEnd + 4);
			Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (filename.find()) {
				name = Path.of(filename.group(1)).getFileName().toString();
				content = value;
			} else if (headers.contains("name=\"comment\"")) {
				comment = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			}
		}
		if (name == null) {
			answer(exchange, 400, error(400, "No file was uploaded."));
			return;
		}
		Files.createDirectories(experiment);
		Files.write(experiment.resolve(name), content.getBytes(StandardCharsets.ISO_8859_1));
		Files.writeString(experiment.resolve(name + ".comment"), comment);
		answer(exchange, 201, "");
	}

	private static String error(int code, String description) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", code == 401 ? "Unauthorized" : code == 404 ? "Not Found" : "Error");
		error.addProperty("description", description);
		return error.toString();
	}

	private void answer(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
