// Stand-in for the event server behind configBaseUrl and the Seroki pages: serves and records what a data folder holds.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Usage: java standin.EventServer [folder (stubs/sample)] [port (8765)]. The folder holds
 * events.xml (a data document), changeset.xml (a changeset) and the files the data names;
 * posted feedback is appended to feedback.xml, uploaded Seroki plans to seroki.txt.
 */
public class EventServer implements HttpHandler {

	public static final int DEFAULT_PORT = 8765;

	private final File folder;
	private final HttpServer server;
	// token -> user name it was issued to
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 0 ? args[0] : "stubs/sample");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
		start(folder, port);
		System.out.println("EventServer: serving " + folder.getAbsolutePath() + " on http://localhost:" + port);
	}

	public static EventServer start(File folder, int port) throws IOException {
		return new EventServer(folder, port);
	}

	private EventServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this);
		server.start();
	}

	/** The user name that logged in with this token. */
	public String userOf(String token) {
		return tokens.get(token);
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			if (method.equals("POST") && path.equals("/api/v1/auth.xml")) {
				String user = parse(body).getElementsByTagName("username").item(0).getTextContent();
				String token = UUID.randomUUID().toString();
				tokens.put(token, user);
				send(ex, 201, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<authtoken>" + token + "</authtoken>");
			} else if (path.startsWith("/api/v1/") && (auth == null || !tokens.containsKey(auth))) {
				send(ex, 401, null, null);
			} else if (method.equals("GET") && path.equals("/api/v1/events.xml")) {
				sendFile(ex, new File(folder, "events.xml"));
			} else if (method.equals("GET") && path.equals("/api/v1/synchronize.xml")) {
				int lastKnown = Integer.parseInt(ex.getRequestHeaders().getFirst("lastKnownVersion").trim());
				File changes = new File(folder, "changeset.xml");
				if (changes.isFile()) {
					send(ex, 200, "application/xml", changesAfter(changes, lastKnown));
				} else {
					send(ex, 404, null, null);
				}
			} else if (method.equals("POST") && path.equals("/api/v1/feedback")) {
				if (!parse(body).getDocumentElement().getNodeName().equals("feedback")) {
					send(ex, 400, null, null);
					return;
				}
				append("feedback.xml", new String(body, StandardCharsets.UTF_8).trim() + "\n");
				send(ex, 201, null, null);
			} else if (method.equals("PUT") && path.equals("/seroki/myplan")) {
				append("seroki.txt", ex.getRequestHeaders().getFirst("X-MEG-Device-Token") + "\t"
						+ ex.getRequestHeaders().getFirst("X-MEG-MyPlan-Sessions") + "\n");
				// 204 has no body, so a client that never reads the answer still frees its connection
				send(ex, 204, null, null);
			} else if (method.equals("GET") && path.equals("/seroki/main")) {
				send(ex, 200, "text/html; charset=UTF-8", "<html><head><title>Seroki</title></head><body><h1>Seroki</h1><p>Mein Plan</p></body></html>");
			} else if (method.equals("GET")) {
				File file = new File(folder, path).getCanonicalFile();
				if (file.getPath().startsWith(folder.getCanonicalPath() + File.separator) && file.isFile()) {
					sendFile(ex, file);
				} else {
					send(ex, 404, null, null);
				}
			} else {
				send(ex, 405, null, null);
			}
		} catch (Exception e) {
			// unreadable body, missing header or a bad number: the request was wrong
			e.printStackTrace();
			send(ex, 400, null, null);
		}
	}

	/** The changeset file's root with only the changes whose version is above lastKnown. */
	private static String changesAfter(File file, int lastKnown) throws Exception {
		Document doc = parse(Files.readAllBytes(file.toPath()));
		Element root = doc.getDocumentElement();
		for (Node n = root.getFirstChild(); n != null;) {
			Node next = n.getNextSibling();
			if (n instanceof Element && n.getNodeName().equals("change")) {
				String version = ((Element) n).getElementsByTagName("version").item(0).getTextContent().trim();
				if (Integer.parseInt(version) <= lastKnown) {
					root.removeChild(n);
				}
			}
			n = next;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toString("UTF-8");
	}

	private static Document parse(byte[] xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	private synchronized void append(String name, String text) throws IOException {
		try (OutputStream out = new FileOutputStream(new File(folder, name), true)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private void sendFile(HttpExchange ex, File file) throws IOException {
		if (!file.isFile()) {
			send(ex, 404, null, null);
			return;
		}
		String type = URLConnection.guessContentTypeFromName(file.getName());
		send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	private void send(HttpExchange ex, int code, String type, Object body) throws IOException {
		byte[] bytes = body instanceof String ? ((String) body).getBytes(StandardCharsets.UTF_8) : (byte[]) body;
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(code, bytes == null ? -1 : bytes.length);
		if (bytes != null) {
			ex.getResponseBody().write(bytes);
		}
		ex.close();
	}
}
