/*
 * Checks the interaction results screen: picking drugs on search, opening the results, reading the
 * severity groups, opening a monograph and the severity help page, and the dialog shown when the
 * selected drugs have no interactions. Drugs are selected through SearchActivityTest's helpers,
 * and the host is stepped until each screen is on top. groups reduces the expandable list to one
 * line per severity, so a whole result reads as a short list.
 */
package com.torleno.druginteractionsnative.activity;

import static com.torleno.druginteractionsnative.activity.SearchActivityTest.message;
import static com.torleno.druginteractionsnative.activity.SearchActivityTest.ok;
import static com.torleno.druginteractionsnative.activity.SearchActivityTest.search;
import static com.torleno.druginteractionsnative.activity.SearchActivityTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.thomson.druginteractions.R;
import com.torleno.commonandroid.activity.NavContentListActivity;
import com.torleno.druginteractionsnative.db.InteractionResultInfo;

import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InteractionsActivityTest {
	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
	}

	@After
	public void tearDown() {
		AppHost.tearDown();
	}

	/**
	 * Replaces any earlier selection with the given names, then opens the results and waits until
	 * they are on top.
	 */
	static InteractionsActivity view(SearchActivity s, String... names) {
		select(s, names);
		s.viewInteractionsButton.performClick();
		return AppHost.runUntil(InteractionsActivity.class);
	}

	/** The groups as shown: each severity with its interaction titles. */
	static List<String> groups(InteractionsActivity a) {
		List<String> groups = new ArrayList<>();
		// Each group must already be expanded; a collapsed group fails the test here.
		InteractionResultInfoListAdapter adapter = a.interactionResultInfoAdapter;
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			assertTrue(a.interactionResultInfoView.isGroupExpanded(g));
			List<String> titles = new ArrayList<>();
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				titles.add(((InteractionResultInfo) adapter.getChild(g, c)).getTitle());
			}
			// The group label comes from its first child's severity, so a group is expected to
			// hold at least one row, e.g. "Major [Aspirin : Warfarin]".
			groups.add(((InteractionResultInfo) adapter.getChild(g, 0)).getSeverityDescription() + " " + titles);
		}
		return groups;
	}

	static void back(InteractionsActivity a) {
		a.onBackPressed();
		AppHost.runUntil(SearchActivity.class);
	}

	@Test
	public void singleDrugResultsMonographAndSeverityHelp() {
		SearchActivity s = search();
		InteractionsActivity a = view(s, "Amiodarone");
		// One selected drug lists all its interactions with drugs in the content, grouped by
		// severity.
		assertEquals(List.of("Major [Digoxin : Amiodarone, Simvastatin : Amiodarone, Warfarin : Amiodarone]"), groups(a));
		back(a);

		// A brand name is looked up through its generic drug, so the titles name Warfarin.
		a = view(s, "Coumadin");
		assertEquals(List.of("Major [Amiodarone : Warfarin, Aspirin : Warfarin, Fluconazole : Warfarin, Ibuprofen : Warfarin]",
				"Minor [Simvastatin : Warfarin]"), groups(a));
		// Group 1, child 0 is the first Minor row, so its icon must be the minor-severity
		// drawable.
		InteractionResultInfoInteractionView row = (InteractionResultInfoInteractionView)
				a.interactionResultInfoAdapter.getChildView(1, 0, true, null, a.interactionResultInfoView);
		assertEquals(R.drawable.severity_minor, SearchActivityTest.icon(row.severityIconView));

		// In the flat list, position 0 is the Major header and position 1 its first child,
		// Amiodarone : Warfarin, whose monograph then opens.
		a.interactionResultInfoView.performItemClick(null, 1, 0);
		MonographActivity m = AppHost.runUntil(MonographActivity.class);
		String page = shadowOf(m.monographView).getLastLoadDataWithBaseURL().data;
		// Each fragment must appear in the monograph markup: title, severity, onset, documentation
		// and text.
		for (String shown : new String[] {"Amiodarone : Warfarin", "<strong>Severity:</strong> Major", "<strong>Onset:</strong> Delayed",
				"<strong>Documentation:</strong> Excellent", "increased risk of bleeding", "Amiodarone inhibits CYP2C9"}) {
			assertTrue(shown, page.contains(shown));
		}
		m.onBackPressed();
		a = AppHost.runUntil(InteractionsActivity.class);

		// Menu item 0 opens the severity help as an asset page titled Severity Levels.
		shadowOf(a).clickMenuItem(0);
		NavContentListActivity.HtmlActivity help = AppHost.runUntil(NavContentListActivity.HtmlActivity.class);
		assertEquals("Severity Levels", help.getTitle().toString());
		WebView web = (WebView) InfoActivityTest.find(help.getWindow().getDecorView(), WebView.class);
		assertEquals("file:///android_asset/SeverityInfo.htm", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void multiDrugResultsAndNoInteractionsDialog() {
		SearchActivity s = search();
		InteractionsActivity a = view(s, "Warfarin", "Aspirin");
		assertEquals(List.of("Major [Aspirin : Warfarin]"), groups(a));
		back(a);

		// Three drugs give every interacting pair among them, the Contraindicated group first.
		a = view(s, "Simvastatin", "Clarithromycin", "Amiodarone");
		assertEquals(List.of("Contraindicated [Clarithromycin : Simvastatin]", "Major [Amiodarone : Simvastatin]"), groups(a));
		back(a);

		a = view(s, "Warfarin", "Acetaminophen");
		// No interacting pair shows a dialog; OK finishes the results screen and search comes back
		// on top.
		assertEquals(InteractionsActivity.MESSAGE_NO_INTERACTIONS, message());
		ok();
		assertTrue(a.isFinishing());
		AppHost.runUntil(SearchActivity.class);
	}
}
