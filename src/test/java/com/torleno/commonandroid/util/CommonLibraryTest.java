/*
 * Checks the shared library helpers one at a time: device id, stream writer, MD5 encoder, refresh
 * manager, view animations and options-menu navigation. Handler messages and animation frames go
 * through the main looper, which Robolectric only runs when a test idles it. For that reason every
 * check on delivered messages or end states comes after such an idle. select() drives an
 * activity's options menu the way a tap would, and idle() advances the looper far enough for the
 * animations to end.
 */
package com.torleno.commonandroid.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.torleno.commonandroid.widget.ShowHideViewAnimationHelper;
import com.torleno.druginteractionsnative.activity.InfoActivity;
import com.torleno.druginteractionsnative.activity.SearchActivity;

import host.AppHost;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class CommonLibraryTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		AppHost.tearDown();
	}

	@Test
	public void deviceIdStaysTheSameAcrossCallsAndLaunches() {
		String id = DeviceUtil.getDeviceId(app);
		assertNotNull(id);
		assertEquals(id, DeviceUtil.getDeviceId(app));
		// The id must also survive AppHost.newProcess, a new launch.
		AppHost.newProcess();
		assertEquals(id, DeviceUtil.getDeviceId(app));
	}

	@Test
	public void progressMessagesReachTheHandler() {
		// Each message is kept as its what and arg1 pair, because the Message object itself is
		// recycled by the looper after handling.
		final List<int[]> messages = new ArrayList<>();
		StreamToFileWriter writer = new StreamToFileWriter();
		writer.setProgressHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(new int[] {msg.what, msg.arg1});
			}
		});
		// Writing 200000 zero bytes gives three code-502 messages with cumulative counts rising by
		// 65536 (65536, 131072, 196608), then one code-503 message with the total 200000. The last
		// 3392 bytes get no progress message of their own.
		assertTrue(writer.writeWithIndicator(new ByteArrayInputStream(new byte[200000]), new File(app.getCacheDir(), "w")));
		// The messages sit on the main looper until this idle delivers them.
		shadowOf(Looper.getMainLooper()).idle();
		int[][] expected = {{502, 65536}, {502, 131072}, {502, 196608}, {503, 200000}};
		assertArrayEquals(expected, messages.toArray(new int[0][]));

		// A stream cut off part way is not written whole.
		InputStream cut = new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("cut");
			}
		};
		// A read that throws makes writeWithIndicator return false instead of passing the
		// IOException on.
		assertFalse(writer.writeWithIndicator(cut, new File(app.getCacheDir(), "cut")));
	}

	@Test
	public void md5HashesEveryByteOfTheMessage() throws Exception {
		String message = "Kühlschrank ü";
		// The expected value comes from the JDK's MD5 over the default-charset bytes. %032x keeps
		// the leading zeros that BigInteger's hex form would drop, so the encoder must return all
		// 32 hex digits. The umlauts make the byte count larger than the char count.
		byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(message.getBytes());
		assertEquals(String.format("%032x", new java.math.BigInteger(1, digest)), MD5Encoder.getMD5(message));
	}

	@Test
	public void refreshThatThrowsIsReportedAsFailed() throws Exception {
		final List<ContentRefreshManager.RefreshStatus> reported = new ArrayList<>();
		// getContent always throws, so the refresh can only end through the manager's failure
		// path.
		ContentRefreshManager<ContentRefreshManager.RefreshStatus> manager = new ContentRefreshManager<ContentRefreshManager.RefreshStatus>() {
			@Override
			protected void getContent(ContentRefreshManager.RefreshStatus info, android.content.Context context) {
				throw new IllegalStateException("broken content");
			}
		};
		manager.addCompletionHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				reported.add((ContentRefreshManager.RefreshStatus) msg.obj);
			}
		});
		ContentRefreshManager.RefreshStatus meta = new ContentRefreshManager.RefreshStatus();
		meta.setContentId("c1");
		manager.startRefresh(meta, app);
		// Shutting the executor down and waiting up to 5 seconds lets the background refresh
		// finish before the main looper delivers its completion message.
		manager.executor.shutdown();
		assertTrue(manager.executor.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one status is reported and it is unsuccessful. The refreshing count is back to 0
		// and the error flag is set.
		assertEquals(1, reported.size());
		assertFalse(reported.get(0).isSuccessful());
		assertEquals(0, manager.getRefreshingCount());
		assertTrue(manager.getAnyError());
	}

	@Test
	public void animationsRunTheirRunnableAndEndVisibleOrGone() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		FrameLayout root = new FrameLayout(activity);
		View a = new View(activity);
		View b = new View(activity);
		View c = new View(activity);
		root.addView(a, 100, 100);
		root.addView(b, 100, 100);
		root.addView(c, 100, 100);
		activity.setContentView(root);
		ShowHideViewAnimationHelper helper = new ShowHideViewAnimationHelper();
		final int[] runs = {0};

		// None of the three animations ends synchronously: the runnable count stays 0 until the
		// looper is advanced.
		helper.startHideToCenter(a);
		helper.startHideSlideRight(b);
		helper.startFadeOutThenInAnimation(c, () -> runs[0]++);
		assertEquals(0, runs[0]);
		// After one second of looper time both hidden views are GONE, the fade has run its
		// runnable once and c is fully opaque again.
		idle();
		assertEquals(View.GONE, a.getVisibility());
		assertEquals(View.GONE, b.getVisibility());
		assertEquals(1, runs[0]);
		assertEquals(1f, c.getAlpha(), 0f);

		// Showing restores visibility, full scale and zero translation.
		helper.startShowFromCenter(a);
		helper.startShowSlideLeft(b);
		idle();
		assertEquals(View.VISIBLE, a.getVisibility());
		assertEquals(1f, a.getScaleX(), 0f);
		assertEquals(View.VISIBLE, b.getVisibility());
		assertEquals(0f, b.getTranslationX(), 0f);

		// A show right after a hide (a list row bound twice in one pass) ends visible.
		helper.startHideSlideRight(b);
		helper.startShowSlideLeft(b);
		helper.startHideToCenter(a);
		helper.startShowFromCenter(a);
		idle();
		assertEquals(View.VISIBLE, b.getVisibility());
		assertEquals(View.VISIBLE, a.getVisibility());
	}

	@Test
	public void backItemReturnsFromInfoToSearch() {
		AppHost.open(null);
		// Logging in with "active-pass" puts the search screen on top.
		SearchActivity search = AppHost.actAsUser(true, "active-pass", SearchActivity.class);
		select(search, "Info");
		InfoActivity info = AppHost.runUntil(InfoActivity.class);

		// Back to the search screen still below: Android closes Info and keeps that search as it was.
		select(info, "Interactions");
		assertSame(search, AppHost.runUntil(SearchActivity.class));
		assertTrue(info.isDestroyed());
	}

	/**
	 * Builds the activity's options menu into a RoboMenu and selects the first item whose title
	 * matches. contentEquals compares the CharSequence title without converting it. If no item
	 * matches, the test fails.
	 */
	private static void select(Activity activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.contentEquals(item.getTitle())) {
				activity.onOptionsItemSelected(item);
				return;
			}
		}
		fail("no menu item " + title);
	}

	/**
	 * One second of main-looper time is enough for every animation these tests start to reach its
	 * end state.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
