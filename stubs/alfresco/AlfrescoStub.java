// Stand-in for the Alfresco repository server: serves only what Linkobject calls, over the
// folders and files under a directory (repository path /Sites/x/... is <dir>/Sites/x/...).
// It speaks HTTPS only, with the key in the store that javax.net.ssl.keyStore names.
// Start: java -Djavax.net.ssl.keyStore=<store> -Djavax.net.ssl.keyStorePassword=<password> \
//   stubs/alfresco/AlfrescoStub.java <port> <user> <password> <dir>
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class AlfrescoStub {

	private static final String CMIS = "/alfresco/api/-default-/public/cmis/versions/1.1/atom/";
	private static final String XMLNS = " xmlns:atom=\"http://www.w3.org/2005/Atom\""
			+ " xmlns:cmis=\"http://docs.oasis-open.org/ns/cmis/core/200908/\"";

	private final Path root;

	private AlfrescoStub(Path root) {
		this.root = root;
	}

	public static HttpServer start(int port, String user, String password, Path root) throws Exception {
		AlfrescoStub stub = new AlfrescoStub(root);
		String auth = "Basic " + Base64.getEncoder().encodeToString((user + ':' + password).getBytes(StandardCharsets.UTF_8));
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/alfresco/", exchange -> {
			try {
				if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
					reply(exchange, 401, "text/plain", "");
				} else {
					stub.handle(exchange);
				}
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], Paths.get(args[3]).toAbsolutePath());
		System.out.println("Alfresco stand-in on https://localhost:" + server.getAddress().getPort() + " over " + args[3]);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String route = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		// Only the text after the first '=' of the raw query is used, whatever the parameter is
		// called, whereas CMIS AtomPub reads its path and id parameters by name.
		String value = query == null ? "" : URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8");
		if (route.equals(CMIS + "path")) {
			Path node = root.resolve(value.replaceFirst("^/", ""));
			if (Files.exists(node)) {
				// Each entry carries only cmis:objectId, while a CMIS repository returns the full
				// property set and atom links.
				reply(exchange, 200, "application/atom+xml;type=entry;charset=UTF-8", "<atom:entry" + XMLNS + ">" + properties(node) + "</atom:entry>");
			} else {
				reply(exchange, 404, "text/plain", "");
			}
		} else if (route.equals(CMIS + "children")) {
			Path folder = find(value);
			if (folder == null || !Files.isDirectory(folder)) {
				reply(exchange, 404, "text/plain", "");
				return;
			}
			StringBuilder feed = new StringBuilder("<atom:feed" + XMLNS + ">");
			try (Stream<Path> children = Files.list(folder)) {
				// Every child comes in one page sorted by path; maxItems and skipCount, which CMIS
				// getChildren honours, are ignored.
				children.sorted().forEach(child -> feed.append("<atom:entry>").append(properties(child)).append("</atom:entry>"));
			}
			reply(exchange, 200, "application/atom+xml;type=feed;charset=UTF-8", feed.append("</atom:feed>").toString());
		} else if (route.equals("/alfresco/s/createlink") && "POST".equals(exchange.getRequestMethod())) {
			createLink(exchange);
		} else {
			reply(exchange, 404, "text/plain", "");
		}
	}

	// body: {"description":"…","site":"…","title":"…","docUUID":"…"}, each value URL-encoded
	private void createLink(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
		Matcher field = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
		while (field.find()) {
			fields.put(field.group(1), URLDecoder.decode(field.group(2), "UTF-8"));
		}
		Path folder = root.resolve(fields.get("site").replaceFirst("^/", ""));
		Path document = find(fields.get("docUUID"));
		if (!Files.isDirectory(folder) || document == null || !Files.isRegularFile(document)) {
			reply(exchange, 404, "text/plain", "");
			return;
		}
		Files.write(folder.resolve(fields.get("title")), (fields.get("description") + "\n/" + root.relativize(document) + "\n").getBytes(StandardCharsets.UTF_8));
		reply(exchange, 200, "application/json", "{}");
	}

	// documents carry the workspace prefix in their objectId, folders do not
	private String properties(Path node) {
		String id = (Files.isDirectory(node) ? "" : "workspace://SpacesStore/") + id(node);
		return "<cmis:properties><cmis:propertyId propertyDefinitionId=\"cmis:objectId\"><cmis:value>" + id
				+ "</cmis:value></cmis:propertyId></cmis:properties>";
	}

	private String id(Path node) {
		return UUID.nameUUIDFromBytes(root.relativize(node).toString().getBytes(StandardCharsets.UTF_8)).toString();
	}

	private Path find(String id) throws IOException {
		try (Stream<Path> nodes = Files.walk(root)) {
			return nodes.filter(node -> id(node).equals(id)).findFirst().orElse(null);
		}
	}

	private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
