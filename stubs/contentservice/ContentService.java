// Stands in for the content service that ContentUpdateManager calls: POST <base>/service/mcdsMeta
// answers the metadata of the latest bundle, POST <base>/service/mcdsContent the zipped content
// database of a bundle; a request it cannot answer gets a JSON error.
package contentservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.sqlite.JDBC;

public class ContentService {
	/** The content set DrugInteractionsContentUpdateManager asks for. */
	static final String CONTENT_SET_ID = "102";
	private final HttpServer server;
	/** Bundle id to zipped content database; every bundle published stays downloadable. */
	private final Map<String, byte[]> bundles = new ConcurrentHashMap<>();
	private volatile String latestMetadata;
	private int bundleCount;

	private ContentService(HttpServer server) {
		this.server = server;
	}

	/** Starts on an ephemeral port of 127.0.0.1 with one bundle published now. */
	public static ContentService start() {
		try {
			ContentService service = new ContentService(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
			service.server.createContext("/mcds/service/mcdsMeta", exchange -> service.answer(exchange, false));
			service.server.createContext("/mcds/service/mcdsContent", exchange -> service.answer(exchange, true));
			service.publish(System.currentTimeMillis());
			service.server.start();
			return service;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/mcds";
	}

	/** Offers a new bundle published at the given time, its content expiring a year from today. */
	public void publish(long publishedMillis) {
		publish(publishedMillis, 365);
	}

	/** Offers a new bundle; its padlockdate is today plus the given days (negative: already expired). */
	public synchronized void publish(long publishedMillis, int padlockDaysFromToday) {
		String bundleId = "bundle" + (++bundleCount);
		bundles.put(bundleId, buildContent(bundleId, padlockDaysFromToday));
		latestMetadata = new JSONObject(Map.of("contentId", "interactions-" + CONTENT_SET_ID, "bundleId", bundleId,
				"name", "Drug Interactions", "publishedTimeStamp", publishedMillis)).toString();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange, boolean content) throws IOException {
		try {
			JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String contentSetId = request.optString("contentsetid");
			byte[] zip = bundles.get(request.optString("bundleToDownloadId"));
			if (!CONTENT_SET_ID.equals(contentSetId)) {
				error(exchange, "Unknown content set: " + contentSetId);
			} else if (!content) {
				send(exchange, "application/json; charset=utf-8", latestMetadata.getBytes(StandardCharsets.UTF_8));
			} else if (zip != null) {
				send(exchange, "application/zip", zip);
			} else {
				error(exchange, "Unknown bundle: " + request.optString("bundleToDownloadId"));
			}
		} catch (JSONException e) {
			error(exchange, "Malformed request: " + e.getMessage());
		}
	}

	/** Errors go out with status 200, as the app reads their text only from a JSON body. */
	private static void error(HttpExchange exchange, String message) throws IOException {
		send(exchange, "application/json; charset=utf-8", new JSONObject(Map.of("error", message)).toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Builds the plain SQLite content database from schema.sql and data.sql and zips it as one entry. */
	private static byte[] buildContent(String bundleId, int padlockDaysFromToday) {
		try {
			File db = File.createTempFile(bundleId, ".sqlite");
			try {
				String data = Pattern.compile("\\{today([+-]\\d+)\\}")
						.matcher(source("data.sql"))
						.replaceAll(m -> day(Integer.parseInt(m.group(1)), "MM/dd/yyyy"))
						.replace("{padlockdate}", day(padlockDaysFromToday, "yyyyMMMdd"));
				try (Connection connection = JDBC.createConnection(JDBC.PREFIX + db.getPath(), new Properties());
						Statement statement = connection.createStatement()) {
					statement.executeUpdate(source("schema.sql"));
					statement.executeUpdate(data);
				}
				ByteArrayOutputStream zip = new ByteArrayOutputStream();
				try (ZipOutputStream out = new ZipOutputStream(zip)) {
					out.putNextEntry(new ZipEntry(bundleId + ".sqlite"));
					Files.copy(db.toPath(), out);
				}
				return zip.toByteArray();
			} finally {
				db.delete();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (SQLException e) {
			throw new IllegalStateException("building the content database", e);
		}
	}

	/** Schema and data of the content database, beside this class on the class path. */
	private static String source(String name) throws IOException {
		return new String(ContentService.class.getResourceAsStream(name).readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String day(int daysFromToday, String format) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, daysFromToday);
		return new SimpleDateFormat(format, Locale.US).format(day.getTime());
	}
}
