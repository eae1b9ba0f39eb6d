/*
 * Runs ContentUpdateManager against AppHost's fake content service. setUp publishes a bundle at
 * PUBLISHED before the DrugInteractionsContentUpdateManager is built. The tests read the service's
 * metadata and decide update availability from the stored last-published stamp and the key-error
 * flag. They also check that service error answers become IOException, that a corrupt download is
 * survived, and that bundle archives are fetched with progress sent to a handler. A later publish
 * on the same service changes what the existing manager sees, with no rebuild.
 */
package com.torleno.commonandroid.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torleno.commonandroid.db.ContentUpdateInfo;
import com.torleno.druginteractionsnative.util.DrugInteractionsContentUpdateManager;

import host.AppHost;

import contentservice.ContentService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentUpdateManagerTest {
	/**
	 * The publish stamp given to the service; a later publish at PUBLISHED + 1000 stands for a
	 * newer bundle.
	 */
	static final long PUBLISHED = 1700000000000L;

	private Application app;
	private ContentUpdateManager manager;

	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
		app = RuntimeEnvironment.getApplication();
		AppHost.service.publish(PUBLISHED);
		manager = new DrugInteractionsContentUpdateManager(app);
	}

	@After
	public void tearDown() {
		AppHost.tearDown();
	}

	@Test
	public void metadataAndUpdateAvailability() throws Exception {
		ContentUpdateInfo info = manager.fetchContentUpdateMetadata();
		// At PUBLISHED the service describes bundle2, and the parsed stamp equals the one
		// published.
		assertEquals("bundle2", info.getBundleId());
		assertEquals("interactions-102", info.getContentId());
		assertEquals("Drug Interactions", info.getName());
		assertEquals(PUBLISHED, info.getFormattedPublishedTimeStamp());

		// Nothing stored yet: any bundle is new.
		assertTrue(manager.isContentUpdateAvialable());
		// A stored stamp equal to the published one means no update, and the key-error flag forces
		// one regardless. A newer publish offers bundle3.
		PrefUtil.setValue(app, PrefUtil.LAST_PUBLISHED_TIMESTAMP_KEY, PUBLISHED);
		assertFalse(manager.isContentUpdateAvialable());
		PrefUtil.setValue(app, PrefUtil.SHOULD_UPDATE_IF_DB_KEY_ERROR, true);
		assertTrue(manager.isContentUpdateAvialable());
		PrefUtil.setValue(app, PrefUtil.SHOULD_UPDATE_IF_DB_KEY_ERROR, false);
		AppHost.service.publish(PUBLISHED + 1000);
		assertTrue(manager.isContentUpdateAvialable());
		assertEquals("bundle3", manager.getContentInfo().getBundleId());
	}

	@Test
	public void errorAnswerBecomesIOExceptionWithItsText() {
		// Overriding the version and content set id sends a request for set 999, which the service
		// rejects. The IOException carries the service's own text.
		ContentUpdateManager unknownSet = new ContentUpdateManager(app) {
			@Override
			public String getMetadataVersion() {
				return "1";
			}

			@Override
			public String getMetadataContentSetId() {
				return "999";
			}
		};
		try {
			unknownSet.fetchContentUpdateMetadata();
			fail();
		} catch (IOException e) {
			assertEquals("Unknown content set: 999", e.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void corruptDownloadKeepsTheContentAndAsksAgain() throws Exception {
		// A first good download stores PUBLISHED as the last stamp, leaving working content in
		// place before the newer bundle is tried.
		assertTrue(manager.isContentUpdateAvialable());
		assertTrue(manager.isContentDownload());
		AppHost.service.publish(PUBLISHED + 1000);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("bundle3.sqlite"));
			out.write("not a database".getBytes(StandardCharsets.UTF_8));
		}
		// The service keeps archives in a private map keyed by bundle id. Reflection swaps
		// bundle3's archive for a zip whose only entry is not a database.
		Field bundles = ContentService.class.getDeclaredField("bundles");
		bundles.setAccessible(true);
		((Map<String, byte[]>) bundles.get(AppHost.service)).put("bundle3", zip.toByteArray());

		assertTrue(manager.isContentUpdateAvialable());
		try {
			manager.isContentDownload();
			fail();
		} catch (IOException expected) {
		}
		// After the failed download the stored stamp stays at PUBLISHED and the old database still
		// opens with the device key, so the update is offered again on the next check.
		assertEquals(PUBLISHED, PrefUtil.getLongValue(app, PrefUtil.LAST_PUBLISHED_TIMESTAMP_KEY));
		assertTrue(new ContentMetadataUtil().isDbWorkingWithNewKey(app));
		assertTrue(manager.isContentUpdateAvialable());
	}

	@Test
	public void fetchContentOfKnownAndUnknownBundle() throws Exception {
		List<Message> progress = new ArrayList<>();
		manager.setProgressHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain copies the message because the looper recycles the original after
				// handleMessage returns.
				progress.add(Message.obtain(msg));
			}
		});
		manager.fetchContentUpdateMetadata();
		File zip = new File(app.getCacheDir(), "content.zip");
		// fetchContent writes bundle1's archive to the given file and returns true, and the
		// archive's first entry is bundle1.sqlite.
		assertTrue(manager.fetchContent("bundle1", zip));
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			assertEquals("bundle1.sqlite", in.getNextEntry().getName());
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The last progress message is MSG_DONE, with arg1 equal to the written file's length.
		Message done = progress.get(progress.size() - 1);
		assertEquals(StreamToFileWriter.MSG_DONE, done.what);
		assertEquals(zip.length(), done.arg1);

		File missing = new File(app.getCacheDir(), "missing.zip");
		// An unknown bundle returns false, leaves no file behind and keeps the service's text in
		// errorMessage.
		assertFalse(manager.fetchContent("no-such-bundle", missing));
		assertFalse(missing.exists());
		assertEquals("Unknown bundle: no-such-bundle", manager.errorMessage);
	}
}
