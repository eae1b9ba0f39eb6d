/*
 * Robolectric end-to-end tests of launching the app, downloading content, the agreement and the
 * update checks. Each test starts from AppHost.setUp, drives screens through AppHost (open, step,
 * runUntil, actAsUser) and controls the content service through AppHost.service. A lifecycle
 * callback records the simple name of every activity created, so the tests can assert which
 * screens a launch passed through and in what order. The assertions also read preferences and the
 * stored content file.
 */
package com.torleno.commonandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torleno.commonandroid.R;
import com.torleno.commonandroid.util.DateUtil;
import com.torleno.commonandroid.util.PrefUtil;
import com.torleno.druginteractionsnative.activity.InfoActivity;
import com.torleno.druginteractionsnative.customer.MainActivityCustomer.CustomerSearchActivity;
import com.torleno.druginteractionsnative.db.DrugSummaryInfo;

import host.AppHost;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentDownloadActivityTest {
	/**
	 * The downloaded content database; tests check its size, its header and that it is alone in
	 * its folder.
	 */
	static final File CONTENT = new File(AppHost.DATA_DIR, "databases/iMDX.sqlite");
	Application app;
	/** Simple names of the activities created, in order. */
	final List<String> created = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
		app = RuntimeEnvironment.getApplication();
		// A dynamic proxy stands in for the whole callbacks interface, so only onActivityCreated
		// needs code; returning null is right for every other callback because they are all void.
		app.registerActivityLifecycleCallbacks((ActivityLifecycleCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
					if (method.getName().equals("onActivityCreated")) {
						created.add(args[0].getClass().getSimpleName());
					}
					return null;
				}));
	}

	@After
	public void tearDown() {
		AppHost.tearDown();
	}

	/** First launch on a clean state: download, agreement, password, search. */
	CustomerSearchActivity firstLaunch() {
		AppHost.open(null);
		// As the disagree test shows, the first argument is whether the user agrees and the second
		// is the password entered.
		return AppHost.actAsUser(true, "active-pass", CustomerSearchActivity.class);
	}

	/** Closes the app, starts a new process and taps the icon again. */
	void launchAgain() {
		// Each activity is finished and stepped until none remains, so the new process starts with
		// an empty back stack.
		while (AppHost.top() != null) {
			AppHost.top().activity().finish();
			AppHost.step();
		}
		AppHost.newProcess();
		// The list is cleared so the next assertions see only the relaunch.
		created.clear();
		AppHost.open(null);
	}

	NavContentListActivity openInfo() {
		shadowOf(AppHost.top().activity()).clickMenuItem(1001); // search's "Info" item
		return AppHost.runUntil(InfoActivity.class);
	}

	String userMessage(Activity download) {
		return ((TextView) download.findViewById(R.id.txt_user_message)).getText().toString();
	}

	@Test
	public void firstLaunchDownloadsEncryptedContentAndLaterLaunchesGoStraightToSearch() throws Exception {
		AppHost.open(null);
		Activity download = AppHost.runUntil(ContentDownloadActivity.class);
		assertEquals(app.getString(com.thomson.druginteractions.R.string.content_download_message), userMessage(download));
		CustomerSearchActivity search = AppHost.actAsUser(true, "active-pass", CustomerSearchActivity.class);
		// MyMarketingActivity is created after search, and ContentDownloadActivity appears only
		// because this is the first launch.
		assertEquals(Arrays.asList("MainActivityCustomer", "SplashActivity", "ContentDownloadActivity",
				"DrugInteractionsCustomerPasswordActivity", "CustomerSearchActivity", "MyMarketingActivity"), created);

		// The file must be larger than 1048576 bytes (1024 × 1024).
		assertTrue(CONTENT.length() > 1048576L);
		byte[] head = Arrays.copyOf(Files.readAllBytes(CONTENT.toPath()), 16);
		// The first 16 bytes differ from the plain SQLite header, which shows that the file is
		// stored encrypted.
		assertNotEquals("SQLite format 3\0", new String(head, StandardCharsets.ISO_8859_1));
		// No archive or temporary file is left beside the database.
		assertEquals(Arrays.asList("iMDX.sqlite"), Arrays.asList(CONTENT.getParentFile().list()));
		assertTrue(PrefUtil.getBooleanValue(app, PrefUtil.EULA_SHOW_NO_NEEDED_KEY));
		assertFalse(PrefUtil.getBooleanValue(app, PrefUtil.CONTENT_SHOULD_DOWNLOAD_KEY));

		ListAdapter drugs = ((ListView) search.findViewById(104)).getAdapter(); // search's drug list
		List<String> names = new ArrayList<>();
		for (int i = 0; i < drugs.getCount(); i++) {
			names.add(((DrugSummaryInfo) drugs.getItem(i)).getName());
		}
		assertEquals(Arrays.asList("Acetaminophen", "Amiodarone", "Aspirin", "Clarithromycin", "Coumadin", "Digoxin",
				"Fluconazole", "Heparin Sodium", "Ibuprofen", "Simvastatin", "Warfarin"), names);

		// The modification time is kept to prove that the second launch neither downloads nor
		// rewrites the content.
		long stored = CONTENT.lastModified();
		launchAgain();
		AppHost.runUntil(CustomerSearchActivity.class);
		assertEquals(Arrays.asList("MainActivityCustomer", "SplashActivity", "CustomerSearchActivity"), created);
		assertEquals(stored, CONTENT.lastModified());
	}

	@Test
	public void disagreeingEndsTheApp() {
		AppHost.open(null);
		// This returns null because the flow ends before search opens.
		assertNull(AppHost.actAsUser(false, null, CustomerSearchActivity.class));
		assertTrue(PrefUtil.getBooleanValue(app, PrefUtil.EULA_DECLINE_KEY));
		assertFalse(PrefUtil.getBooleanValue(app, PrefUtil.EULA_SHOW_NO_NEEDED_KEY));
	}

	@Test
	public void unreachableServiceOnFirstLaunchShowsTheErrorAndContinueEndsTheApp() {
		// With the service stopped, both the metadata fetch and the download fail on the first
		// launch.
		AppHost.service.stop();
		AppHost.open(null);
		Activity download = AppHost.runUntil(ContentDownloadActivity.class);
		View error = download.findViewById(R.id.error_text);
		// The loop steps up to 100 times to let the background thread post showError to the main
		// thread.
		for (int i = 0; i < 100 && !error.isShown(); i++) {
			AppHost.step();
		}
		assertTrue(error.isShown());
		assertEquals(app.getString(com.thomson.druginteractions.R.string.content_error), ((TextView) error).getText().toString());
		download.findViewById(R.id.btn_continue).performClick();
		// No screen remains, and no content file was written.
		assertNull(AppHost.runUntil(null));
		assertFalse(CONTENT.exists());
	}

	@Test
	public void expiredContentIsDownloadedAgainWithTheExpiryMessage() {
		AppHost.service.publish(System.currentTimeMillis() + 1000, -3);
		firstLaunch();
		// search's preload stores the expiration date of the new content
		for (int i = 0; i < 100 && PrefUtil.getLongValue(app, PrefUtil.CONTENT_EXPIRATION_DATE_KEY) == Long.MIN_VALUE; i++) {
			AppHost.step();
		}
		// This timestamp is later than the first publication, so the relaunch finds newer content.
		long fresh = System.currentTimeMillis() + 2000;
		AppHost.service.publish(fresh);

		launchAgain();
		Activity download = AppHost.runUntil(ContentDownloadActivity.class);
		// The download screen shows the expiry message instead of the first-launch message.
		assertEquals(app.getString(com.thomson.druginteractions.R.string.update_after_content_has_expared_message), userMessage(download));
		AppHost.actAsUser(true, "active-pass", CustomerSearchActivity.class);
		assertEquals(fresh, PrefUtil.getLongValue(app, PrefUtil.LAST_PUBLISHED_TIMESTAMP_KEY));
	}

	@Test
	public void updateOfferedOnInfoIsDownloadedWhenTapped() {
		firstLaunch();
		assertEquals("Content is up to date", lastRow(openInfo()));
		long later = System.currentTimeMillis() + 1000;
		AppHost.service.publish(later);

		launchAgain(); // the launch check finds the update but only records it
		AppHost.runUntil(CustomerSearchActivity.class);
		// This matches activityNeeded: availability is stored, but without SHOULD_UPDATE_CONTENT
		// nothing is downloaded, so the stored timestamp stays old.
		assertTrue(PrefUtil.getBooleanValue(app, PrefUtil.IS_NEW_CONTENT_UPDATE_AVAILABLE_KEY));
		assertNotEquals(later, PrefUtil.getLongValue(app, PrefUtil.LAST_PUBLISHED_TIMESTAMP_KEY));
		NavContentListActivity info = openInfo();
		assertEquals("New content update is available", lastRow(info));

		created.clear();
		// Clicking the last row, the update row, starts a relaunch that passes through
		// ContentDownloadActivity.
		info.itemListView.performItemClick(null, info.contentItems.size() - 1, 0);
		AppHost.runUntil(CustomerSearchActivity.class);
		assertEquals(Arrays.asList("InfoUpdateContentActivity", "MainActivityCustomer", "SplashActivity",
				"ContentDownloadActivity", "CustomerSearchActivity"), created);
		// The timestamp now equals the new publication, and downloadCompleted has cleared both
		// flags.
		assertEquals(later, PrefUtil.getLongValue(app, PrefUtil.LAST_PUBLISHED_TIMESTAMP_KEY));
		assertFalse(PrefUtil.getBooleanValue(app, PrefUtil.IS_NEW_CONTENT_UPDATE_AVAILABLE_KEY));
		assertFalse(PrefUtil.getBooleanValue(app, PrefUtil.SHOULD_UPDATE_CONTENT));
	}

	static String lastRow(NavContentListActivity info) {
		// getLeft gives the row's display text.
		return info.contentItems.get(info.contentItems.size() - 1).getLeft();
	}

	@Test
	public void dailyCheckRelaunchesForAnUpdateAtMostOnceADay() throws Exception {
		firstLaunch();
		int today = DateUtil.getDayOfYear();
		// Setting the stamp to yesterday makes the daily check run when the next base screen
		// opens.
		PrefUtil.setValue(app, PrefUtil.LAST_SERVER_CONNECTION_DATESTAMP_KEY, today - 1);
		openInfo();
		// Joining the check thread makes its write of today's stamp visible before the assertion.
		Thread check = BaseActivity.contentCheckThread;
		if (check != null) {
			check.join();
		}
		assertEquals(today, PrefUtil.getIntValue(app, PrefUtil.LAST_SERVER_CONNECTION_DATESTAMP_KEY));

		AppHost.service.publish(System.currentTimeMillis() + 1000);
		created.clear();
		backToSearch();
		openInfo();
		// With today's stamp already stored, no check thread starts, so only InfoActivity is
		// created.
		assertNull(BaseActivity.contentCheckThread);
		for (int i = 0; i < 10; i++) {
			AppHost.step();
		}
		assertEquals(Arrays.asList("InfoActivity"), created);

		// The stamp is moved back again, so the check runs, finds the published update and
		// relaunches through Splash to search. ContentDownloadActivity is not created because the
		// update is only recorded.
		PrefUtil.setValue(app, PrefUtil.LAST_SERVER_CONNECTION_DATESTAMP_KEY, today - 1); // a day later
		created.clear();
		shadowOf(backToSearch()).clickMenuItem(1001);
		AppHost.runUntil(SplashActivity.class);
		AppHost.runUntil(CustomerSearchActivity.class);
		assertEquals(Arrays.asList("InfoActivity", "MainActivityCustomer", "SplashActivity", "CustomerSearchActivity"), created);
		assertTrue(PrefUtil.getBooleanValue(app, PrefUtil.IS_NEW_CONTENT_UPDATE_AVAILABLE_KEY));
	}

	static Activity backToSearch() {
		// Finishing the top screen returns to the search screen below it.
		AppHost.top().activity().finish();
		return AppHost.runUntil(CustomerSearchActivity.class);
	}
}
