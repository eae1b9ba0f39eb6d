/*
 * Checks the drug search screen: the delayed name filter, selecting and deselecting drugs, the
 * duplicate-generic warning, locking and deleting selected drugs, the daily marketing page and the
 * expired-content dialog. The static helpers drive the screen as a user would, and the other
 * activity tests reuse them. Everything runs on the shared test host, so each action is followed
 * by a fixed number of host steps of 100 ms of main-looper time each.
 */
package com.torleno.druginteractionsnative.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.thomson.druginteractions.R;
import com.torleno.commonandroid.util.PrefUtil;
import com.torleno.druginteractionsnative.db.DrugSummaryInfo;

import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
	}

	@After
	public void tearDown() {
		AppHost.tearDown();
	}

	/** First launch as a user with the active password, past the marketing page, to search. */
	static SearchActivity search() {
		// Opens the app from its launcher, then answers the licence and password screens until
		// search is on top.
		AppHost.open(null);
		return AppHost.actAsUser(true, "active-pass", SearchActivity.class);
	}

	/**
	 * Each step runs 100 ms of the main looper and handles any screens started or finished.
	 */
	static void steps(int n) {
		for (int i = 0; i < n; i++) {
			AppHost.step();
		}
	}

	/** Types into the search box and waits out the filter delay. */
	static List<String> type(SearchActivity s, String text) {
		s.searchFilter.setText(text);
		// Three steps give 300 ms; the filter test shows the list still unfiltered after 200 ms
		// and filtered after 300 ms.
		steps(3);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < s.drugSummaryAdapter.getCount(); i++) {
			names.add(s.drugSummaryAdapter.getItem(i).getName());
		}
		return names;
	}

	/** Taps the row of the drug list showing {@code name} (after filtering for it). */
	static DrugSummaryInfoView tap(SearchActivity s, String name) {
		List<String> names = type(s, name);
		// Builds the list's child views so the row for a position can be read and clicked.
		shadowOf(s.listView).populateItems();
		// The position comes from the filtered names; an absent name gives -1 and no child row.
		int position = names.indexOf(name);
		DrugSummaryInfoView row = (DrugSummaryInfoView) s.listView.getChildAt(position);
		s.listView.performItemClick(row, position, position);
		steps(4);
		return row;
	}

	static void select(SearchActivity s, String... names) {
		// The selection is cleared first, so only the given names end up selected.
		s.clearSelectionsButton.performClick();
		for (String name : names) {
			tap(s, name);
		}
		// Showing the selected-drugs tab, then stepping, lets its list be built before callers
		// read it.
		s.tabSelectedDrugs.performClick();
		steps(5);
	}

	static int icon(ImageView view) {
		// Returns the resource id the image's drawable was made from, so icons compare as ids.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	static String message() {
		// Reads the message of the most recent alert dialog, even one already closed.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		steps(1);
	}

	static View withText(Activity a, String text) {
		ArrayList<View> found = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Takes the first view showing the text; none found throws IndexOutOfBoundsException.
		return found.get(0);
	}

	@Test
	public void filterMatchesPrefixFirstThenNameOrGenericNameAfterTheDelay() {
		SearchActivity s = search();
		// Unfiltered, the list holds all 11 drugs.
		assertEquals(11, s.drugSummaryAdapter.getCount());

		s.searchFilter.setText("asp");
		// After 200 ms the filter has not yet applied; one more step does it.
		steps(2);
		assertEquals(11, s.drugSummaryAdapter.getCount());
		steps(1);
		assertEquals("Aspirin", s.drugSummaryAdapter.getItem(0).getName());
		assertEquals(1, s.drugSummaryAdapter.getCount());

		// The names for "A" are listed in alphabetical order.
		assertEquals(List.of("Acetaminophen", "Amiodarone", "Aspirin", "Clarithromycin", "Coumadin", "Fluconazole",
				"Heparin Sodium", "Simvastatin", "Warfarin"), type(s, "A"));
		// Matching ignores case and also searches generic names, so brands of Warfarin Sodium
		// match "SODIUM".
		assertEquals(List.of("Coumadin", "Heparin Sodium", "Warfarin"), type(s, "SODIUM"));
		assertTrue(type(s, "xyz").isEmpty());

		// A debug command does not filter: the full list stays and the server setting switches to
		// QA.
		assertEquals(11, type(s, "$debug server qa").size());
		assertEquals(PrefUtil.QA_SERVER_KEY, PrefUtil.getIntValue(s, PrefUtil.SERVER_URL_KEY));
	}

	@Test
	public void selectDeselectDuplicateLockDeleteAndClearAll() {
		SearchActivity s = search();
		s.tabSelectedDrugs.performClick();
		// The selected tab with nothing selected shows a dialog, and OK returns to the drug list
		// tab.
		assertEquals(SearchActivity.MESSAGE_NO_SELECTED_DRUGS, message());
		ok();
		assertTrue(s.tabDrugList.isChecked());

		DrugSummaryInfoView warfarin = tap(s, "Warfarin");
		assertEquals(R.drawable.checkmark, icon(warfarin.indicatorView));
		// Coumadin has the same generic drug as Warfarin, so selecting it is refused with this
		// warning.
		tap(s, "Coumadin");
		assertEquals("The drug you have selected, Coumadin (Warfarin Sodium), has already been selected under a "
				+ "different name: Warfarin (Warfarin Sodium)", message());
		ok();
		// Tapping a selected drug again deselects it and restores the add icon.
		assertEquals(R.drawable.button_add, icon(tap(s, "Warfarin").indicatorView));
		assertTrue(s.selectedDrugsMap.isEmpty());

		select(s, "Warfarin", "Aspirin", "Digoxin");
		assertEquals(3, s.listView.getAdapter().getCount());
		shadowOf(s.listView).populateItems();
		SelectedDrugView row = (SelectedDrugView) s.listView.getChildAt(0);
		DrugSummaryInfo drug = row.getInfo();
		// A selected row starts locked, with its delete button hidden; each tap on the lock
		// toggles both.
		assertEquals(R.drawable.button_locked, icon(row.deleteLockView));
		assertEquals(View.GONE, row.deleteButton.getVisibility());
		row.deleteLockView.performClick();
		assertEquals(R.drawable.button_unlocked, icon(row.deleteLockView));
		assertEquals(View.VISIBLE, row.deleteButton.getVisibility());
		row.deleteLockView.performClick();
		steps(4);
		assertEquals(View.GONE, row.deleteButton.getVisibility());
		row.deleteLockView.performClick();
		// Unlocking and deleting removes the row; the drug is no longer selected and reads as
		// locked again.
		row.deleteButton.performClick();
		assertEquals(2, s.listView.getAdapter().getCount());
		assertFalse(drug.isSelected());
		assertTrue(drug.isDeleteLocked());

		s.tabDrugList.performClick();
		assertEquals(2, s.selectedDrugsMap.size());
		// Clearing empties the selection map and unmarks every drug in the full list.
		s.clearSelectionsButton.performClick();
		assertTrue(s.selectedDrugsMap.isEmpty());
		for (DrugSummaryInfo info : s.allDrugsList) {
			assertFalse(info.isSelected());
		}
	}

	@Test
	public void startedWithoutExtrasItEndsAtOnce() {
		// Without the extras the launcher flow passes, search finishes during create.
		assertTrue(Robolectric.buildActivity(SearchActivity.class).create().get().isFinishing());
	}

	@Test
	public void marketingPageOnceADay() {
		AppHost.open(null);
		// Stopping at the marketing page, not past it, lets the test check it.
		Activity page = AppHost.actAsUser(true, "active-pass", SearchActivity.MyMarketingActivity.class);
		ViewGroup layout = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(R.drawable.marketing_screen, icon((ImageView) layout.getChildAt(0)));
		withText(page, "Take Me There").performClick();
		steps(1);
		// Take Me There opens a browser intent, which the host records instead of running.
		assertEquals("https://support.example/request", AppHost.external.get(0).getDataString());
		withText(page, "Enter Application").performClick();
		SearchActivity s = AppHost.runUntil(SearchActivity.class);

		s.showInfo();
		AppHost.runUntil(InfoActivity.class).onBackPressed();
		steps(2);
		// On the same day the marketing page does not return after the info screen closes.
		assertTrue(AppHost.top().activity() == s);

		// A last-shown date long past makes the page due again, so it shows after the info screen.
		s.getSharedPreferences("marketingdruginteractions", Context.MODE_PRIVATE).edit()
				.putString("marketing_last_shown", "01/01/2000").commit();
		s.showInfo();
		AppHost.runUntil(InfoActivity.class).onBackPressed();
		assertNotNull(AppHost.runUntil(SearchActivity.MyMarketingActivity.class));
	}

	@Test
	public void expiredContentDialogClosesSearch() {
		// The service publishes content with these values, which search reports as expired on
		// start.
		AppHost.service.publish(System.currentTimeMillis(), -1);
		search();
		assertEquals(SearchActivity.MESSAGE_CONTENT_EXPIRED, message());
		assertTrue(AppHost.top().activity() instanceof SearchActivity);
		ok();
		// OK ends the app, so the host runs until no screen is left.
		AppHost.runUntil(null);
	}
}
