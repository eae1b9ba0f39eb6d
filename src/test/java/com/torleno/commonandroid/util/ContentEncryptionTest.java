/*
 * Checks how downloaded content is stored and refreshed. setUp runs a full download through
 * DrugInteractionsContentUpdateManager, so the iMDX database exists before each test. One test
 * confirms the file is encrypted with a key tied to the device id. The other drives
 * DropboxContentProviderImpl against a local HttpServer, changing the server's etag and status
 * between calls. The InteractionsDaoImpl from setUp reads the database and also stores the last
 * seen etag.
 */
package com.torleno.commonandroid.util;

import static org.junit.Assert.*;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;
import com.torleno.commonandroid.db.DaoException;
import com.torleno.commonandroid.db.DropboxContentProviderImpl;
import com.torleno.druginteractionsnative.db.InteractionsDaoImpl;
import com.torleno.druginteractionsnative.util.DrugInteractionsContentUpdateManager;

import host.AppHost;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.sqlcipher.database.SQLiteException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentEncryptionTest {
	private Application app;
	private InteractionsDaoImpl dao;
	private HttpServer server;
	/**
	 * Volatile because the server's handler thread reads these while the test thread changes them.
	 */
	private volatile String etag = "\"e1\"";
	private volatile int status = 200;

	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
		app = RuntimeEnvironment.getApplication();
		DrugInteractionsContentUpdateManager manager = new DrugInteractionsContentUpdateManager(app);
		// Both calls must succeed here, so every test starts with the content already downloaded.
		assertTrue(manager.isContentUpdateAvialable());
		assertTrue(manager.isContentDownload());
		dao = new InteractionsDaoImpl();
		dao.setContext(app);
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
		AppHost.tearDown();
	}

	@Test
	public void downloadIsEncryptedWithTheDeviceKeyOnly() throws Exception {
		byte[] head = Files.readAllBytes(new File(AppHost.DATA_DIR, "databases/iMDX.sqlite").toPath());
		// A plain SQLite file begins with the 15 bytes "SQLite format 3", so their absence shows
		// the file is not stored in plain form.
		assertFalse(new String(head, 0, 15, StandardCharsets.ISO_8859_1).equals("SQLite format 3"));
		// Before the id changes, the database opens with the current device's key and yields a
		// version.
		assertTrue(new ContentMetadataUtil().isDbWorkingWithNewKey(app));
		assertFalse(dao.fetchVersion().isEmpty());

		// Another device id makes another key: the open fails with the SQLiteException the DAOs catch.
		PrefUtil.setValue(app, PrefUtil.UNIQUE_ID, "another-device");
		AppHost.newProcess();
		assertFalse(new ContentMetadataUtil().isDbWorkingWithNewKey(app));
		try {
			dao.fetchVersion();
			fail();
		} catch (DaoException e) {
			assertTrue(e.getCause() instanceof SQLiteException);
		}
	}

	@Test
	public void dropboxComparesEtagAndFetchesContent() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getAddress when the
		// content URL is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every answer carries the current etag both as a header and in the body, so the saved
		// file shows which tag was fetched.
		server.createContext("/db", exchange -> {
			byte[] body = ("content " + etag).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("etag", etag);
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		File target = new File(AppHost.DATA_DIR, "dropbox.sqlite");
		Files.write(target.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		DropboxContentProviderImpl.setContentUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/db");
		DropboxContentProviderImpl provider = new DropboxContentProviderImpl();
		provider.setDbPathname(target.getPath());
		provider.setContentMetadataDao(dao);
		// Seeding the DAO with "e1" makes the first check see an unchanged tag.
		dao.persistLastUpdate("\"e1\"");

		// With the same etag no update is offered. A changed etag offers one, and fetching writes
		// the body over the old file and records the new tag.
		assertFalse(provider.isUpdatedContentAvailable());
		etag = "\"e2\"";
		assertTrue(provider.isUpdatedContentAvailable());
		provider.fetchUpdatedContent();
		assertEquals("content \"e2\"", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
		assertEquals("\"e2\"", dao.fetchLastUpdate());

		// An error answer keeps the database and its tag.
		status = 500;
		etag = "\"e3\"";
		provider.fetchUpdatedContent();
		assertEquals("content \"e2\"", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
		assertEquals("\"e2\"", dao.fetchLastUpdate());
	}
}
