/*
 * A small working replacement of the app's registration and document-store server, written from
 * the app's callers (HttpStatisticsClient, StatisticsManager, DocumentUpdater). Loopback only.
 *
 * Run:  java stubs/server/UpdateServer.java <port> <docs folder>
 *
 * The docs folder holds one directory per document, <id>/, with <id>.evht (XML plist,
 * userData.compDate integer), <id>.evhtd, <id>.idx and so on.
 *
 * Routes (all POST, JSON body {"selector":"...","arguments":[...]}, every reply 200 with a Content-Length):
 *   /AGAppRegistrationService, /GAppRegistrationService  reg:
 *       {"success":true,"returnValue":{"ok":true,"appInst":"<stable id>","session":"<n>"}}
 *   /AGDocStoreService  loadUpdatedDocs: (arguments[0] = client timestamp)
 *       {"success":true,"returnValue":{"updated":[[id,compDate],...],"timestamp":"<seconds>"}}
 *       A document's edition time is the newest modification time (seconds) of the files in its
 *       directory; documents newer than the client's timestamp are listed, and the timestamp
 *       returned is the newest edition time of all documents.
 *   /AGDocStoreService  loadDoc: (arguments[0] = id)
 *       {"success":true,"returnValue":"<base64 of a zip with stored <id>/<file> entries>"}, header agRequestId.
 *       With request headers agRequestId (a recent reply) and agContinueDataFrom: N, the reply is
 *       that body from byte N, with both headers echoed.
 *   Anything else: {"error":"..."}.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer {
	static final Pattern SELECTOR = Pattern.compile("\"selector\"\\s*:\\s*\"([^\"]*)\"");
	static final Pattern FIRST_ARG = Pattern.compile("\"arguments\"\\s*:\\s*\\[\\s*\"?(-?[0-9][0-9.eE+-]*)");
	static final Pattern COMP_DATE = Pattern.compile("<key>\\s*compDate\\s*</key>\\s*<integer>\\s*(-?\\d+)\\s*</integer>");

	static File docs;
	static String appInst;
	static final AtomicLong session = new AtomicLong();
	// Recent loadDoc reply bodies by agRequestId, for resumed downloads.
	static final Map<String, byte[]> replies = new LinkedHashMap<String, byte[]>() {
		protected boolean removeEldestEntry(Map.Entry<String, byte[]> e) {
			return size() > 16;
		}
	};

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.out.println("usage: java UpdateServer.java <port> <docs folder>");
			System.exit(2);
		}
		docs = new File(args[1]).getCanonicalFile();
		appInst = installId();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", UpdateServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("listening on http://127.0.0.1:" + args[0] + ", docs " + docs + ", appInst " + appInst);
	}

	// One id per docs folder, kept in the system temp dir so that it survives restarts.
	static String installId() throws IOException {
		File f = new File(System.getProperty("java.io.tmpdir"), "updateserver-appinst-" + Integer.toHexString(docs.getPath().hashCode()));
		if (f.isFile())
			return Files.readString(f.toPath()).trim();
		String id = UUID.randomUUID().toString().toUpperCase();
		Files.writeString(f.toPath(), id);
		return id;
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Matcher m = SELECTOR.matcher(body);
			String selector = m.find() ? m.group(1) : null;
			m = FIRST_ARG.matcher(body);
			String arg = m.find() ? m.group(1) : null;
			String resumeId = ex.getRequestHeaders().getFirst("agRequestId");
			String resumeFrom = ex.getRequestHeaders().getFirst("agContinueDataFrom");
			System.out.println(ex.getRequestMethod() + " " + path + " selector=" + selector + " arg=" + arg
					+ " appInst=" + ex.getRequestHeaders().getFirst("appInst")
					+ (resumeId != null ? " agRequestId=" + resumeId + " agContinueDataFrom=" + resumeFrom : "")
					+ (path.endsWith("RegistrationService") ? " body=" + body : ""));

			boolean reg = path.equals("/AGAppRegistrationService") || path.equals("/GAppRegistrationService");
			boolean store = path.equals("/AGDocStoreService");
			if (reg && "reg:".equals(selector)) {
				send(ex, "{\"success\":true,\"returnValue\":{\"ok\":true,\"appInst\":\"" + appInst
						+ "\",\"session\":\"" + session.incrementAndGet() + "\"}}");
			} else if (store && "loadUpdatedDocs:".equals(selector)) {
				send(ex, updatedDocs(arg == null ? 0 : new BigDecimal(arg).longValue()));
			} else if (store && "loadDoc:".equals(selector) && arg != null) {
				loadDoc(ex, arg, resumeId, resumeFrom);
			} else {
				send(ex, "{\"error\":\"unknown request: " + path + " " + selector + "\"}");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
		}
	}

	static String updatedDocs(long clientTs) throws IOException {
		StringBuilder updated = new StringBuilder();
		long latest = 0;
		File[] dirs = docs.listFiles(File::isDirectory);
		if (dirs == null)
			dirs = new File[0];
		Arrays.sort(dirs);
		for (File dir : dirs) {
			int id;
			try {
				id = Integer.parseInt(dir.getName());
			} catch (NumberFormatException e) {
				continue;
			}
			long edition = 0;
			for (File f : dir.listFiles(File::isFile))
				edition = Math.max(edition, f.lastModified() / 1000);
			latest = Math.max(latest, edition);
			if (edition <= clientTs)
				continue;
			Long compDate = compDate(new File(dir, id + ".evht"));
			if (compDate == null || compDate < Integer.MIN_VALUE || compDate > Integer.MAX_VALUE) {
				System.out.println("  skip " + id + ": no int userData.compDate in " + id + ".evht");
				continue;
			}
			updated.append(updated.length() > 0 ? "," : "").append("[").append(id).append(",").append(compDate).append("]");
		}
		return "{\"success\":true,\"returnValue\":{\"updated\":[" + updated + "],\"timestamp\":\"" + latest + "\"}}";
	}

	// userData.compDate from an XML plist, or null.
	static Long compDate(File evht) throws IOException {
		if (!evht.isFile())
			return null;
		String xml = Files.readString(evht.toPath(), StandardCharsets.ISO_8859_1);
		int userData = xml.indexOf("<key>userData</key>");
		Matcher m = COMP_DATE.matcher(xml);
		return userData >= 0 && m.find(userData) ? Long.valueOf(m.group(1)) : null;
	}

	static void loadDoc(HttpExchange ex, String arg, String resumeId, String resumeFrom) throws IOException {
		byte[] reply;
		synchronized (replies) {
			reply = resumeId == null ? null : replies.get(resumeId);
		}
		if (reply != null && resumeFrom != null) {
			int from = Integer.parseInt(resumeFrom.trim());
			if (from >= 0 && from <= reply.length) {
				ex.getResponseHeaders().set("agRequestId", resumeId);
				ex.getResponseHeaders().set("agContinueDataFrom", String.valueOf(from));
				send(ex, Arrays.copyOfRange(reply, from, reply.length));
				return;
			}
		}
		File dir = new File(docs, arg);
		File[] files = dir.listFiles(File::isFile);
		if (!arg.matches("\\d+") || files == null || files.length == 0) {
			send(ex, "{\"error\":\"unknown document " + arg + "\"}");
			return;
		}
		Arrays.sort(files);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(zip)) {
			for (File f : files) {
				// Stored with sizes and CRC up front: no data descriptors for the native unzip to handle.
				byte[] data = Files.readAllBytes(f.toPath());
				CRC32 crc = new CRC32();
				crc.update(data);
				ZipEntry e = new ZipEntry(arg + "/" + f.getName());
				e.setMethod(ZipEntry.STORED);
				e.setSize(data.length);
				e.setCompressedSize(data.length);
				e.setCrc(crc.getValue());
				zos.putNextEntry(e);
				zos.write(data);
				zos.closeEntry();
			}
		}
		reply = ("{\"success\":true,\"returnValue\":\"" + Base64.getEncoder().encodeToString(zip.toByteArray()) + "\"}")
				.getBytes(StandardCharsets.US_ASCII);
		String id = UUID.randomUUID().toString();
		synchronized (replies) {
			replies.put(id, reply);
		}
		ex.getResponseHeaders().set("agRequestId", id);
		send(ex, reply);
	}

	static void send(HttpExchange ex, String json) throws IOException {
		send(ex, json.getBytes(StandardCharsets.UTF_8));
	}

	// Always a fixed Content-Length: -1 tells HttpServer "no body" (Content-Length: 0), 0 would mean chunked.
	static void send(HttpExchange ex, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
