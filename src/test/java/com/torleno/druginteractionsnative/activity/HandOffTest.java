/*
 * Tests hand-offs from the interactions screen to the Drug Info and IV Compatibility apps, whose
 * launches land on SiblingAppActivity. The helpers follow the user's path. toSearch logs in to the
 * search screen, and interactions() returns to it and builds a selection. press and tap push a
 * hand-off button, with tap also returning the intent sent. continueAfter answers a confirmation
 * dialog, and rowsTapSecond reads and taps a chooser list. extras() flattens an intent into its
 * target package plus chosen extras, so each expectation is one string. The last test goes the
 * other way and starts the app with drug extras in its intent.
 */
package com.torleno.druginteractionsnative.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torleno.druginteractionsnative.db.DrugSummaryInfo;

import host.AppHost;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowAlertDialog;

import siblingapps.SiblingAppActivity;

/** Hand-offs to the Drug Info and IV Compatibility apps, and starts by them (jobs 7, 8, 9). */
@RunWith(RobolectricTestRunner.class)
public class HandOffTest {
	/**
	 * View ids of the Drug Info and IV Compatibility buttons, as looked up on
	 * InteractionsActivity.
	 */
	static final int DRUG_INFO = 1000, IV = 1001;
	/**
	 * Set by toSearch and used by interactions() as the screen to return to, so toSearch must run
	 * first.
	 */
	SearchActivity search;

	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
	}

	@After
	public void tearDown() {
		AppHost.tearDown();
	}

	void toSearch() {
		AppHost.open(null);
		search = AppHost.actAsUser(true, "active-pass", SearchActivity.class);
	}

	/** Clear All, tap the drugs on the drug list, Selected Drugs, View Interactions. */
	InteractionsActivity interactions(String... names) {
		// Finishes whatever sits above the search screen one step at a time, so each call starts
		// from the same search instance.
		while (AppHost.top().activity() != search) {
			AppHost.top().activity().finish();
			AppHost.step();
		}
		// The selection starts empty. Each row whose name matches is clicked with a freshly built
		// row view, in the order the names are given.
		search.clearSelectionsButton.performClick();
		for (String name : names) {
			for (int i = 0; i < search.drugSummaryAdapter.getCount(); i++) {
				if (search.drugSummaryAdapter.getItem(i).getName().equals(name)) {
					search.listView.performItemClick(search.drugSummaryAdapter.getView(i, null, search.listView), i, i);
				}
			}
		}
		// Opens the Selected Drugs tab before pressing View Interactions, as a user would.
		search.tabSelectedDrugs.performClick();
		search.viewInteractionsButton.performClick();
		return AppHost.runUntil(InteractionsActivity.class);
	}

	/** Taps an enabled button. */
	static void press(Activity screen, int button) {
		// Asserting the button is enabled first keeps a test from pressing a button the user could
		// not tap.
		assertTrue(screen.findViewById(button).isEnabled());
		screen.findViewById(button).performClick();
	}

	static Intent tap(Activity screen, int button) {
		press(screen, button);
		// Waits until the sibling app's activity is on top and returns the intent that started it.
		return AppHost.runUntil(SiblingAppActivity.class).getIntent();
	}

	static void continueAfter(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** A chooser's rows (its list sits beside the title, id 1000): names, gray ones marked; then taps the second. */
	static String rowsTapSecond(Activity chooser) {
		ListView list = (ListView) ((ViewGroup) chooser.findViewById(1000).getParent()).getChildAt(1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			sb.append(((DrugSummaryInfo) list.getItemAtPosition(i)).getName()).append(list.getAdapter().isEnabled(i) ? ", " : " (gray), ");
		}
		// Clicks position 1 with no row view, which is the second row whether or not it is gray.
		list.performItemClick(null, 1, 1);
		return sb.toString();
	}

	static String extras(Intent sent, String... keys) {
		StringBuilder sb = new StringBuilder(sent.getComponent().getPackageName());
		for (String key : keys) {
			// Each key appends key=value from the raw extra, so numbers and lists show in their
			// string form.
			sb.append(" ").append(key).append("=").append(sent.getExtras().get(key));
		}
		return sb.toString();
	}

	@Test
	public void drugInfoStartsWithTheChosenDrug() {
		toSearch();
		InteractionsActivity shown = interactions("Warfarin");
		// With only Warfarin chosen, IV stays disabled and Drug Info sends the drug's id, names
		// and availability flag.
		assertFalse(shown.findViewById(IV).isEnabled());
		assertEquals(DrugIntConstants.DRUG_INFO_FREE_PACKAGE_NAME + " DrugId=101 DrugName=Warfarin DrugGenericName=Warfarin Sodium isDrugInfoAvailable=true",
				extras(tap(shown, DRUG_INFO), "DrugId", "DrugName", "DrugGenericName", "isDrugInfoAvailable"));

		// With three drugs, Drug Info opens a chooser listing Aspirin, Warfarin and then a gray
		// Amiodarone, which is not the selection order. Its second row, Warfarin, is the drug that
		// gets sent.
		press(interactions("Warfarin", "Amiodarone", "Aspirin"), DRUG_INFO);
		assertEquals("Aspirin, Warfarin, Amiodarone (gray), ", rowsTapSecond(AppHost.runUntil(DrugInfoDocListActivity.class)));
		assertEquals(DrugIntConstants.DRUG_INFO_FREE_PACKAGE_NAME + " DrugId=101 DrugName=Warfarin",
				extras(AppHost.runUntil(SiblingAppActivity.class).getIntent(), "DrugId", "DrugName"));
	}

	@Test
	public void ivCompatibilityStartsWithTheAgents() {
		toSearch();
		InteractionsActivity shown = interactions("Amiodarone");
		// With only Amiodarone, Drug Info is disabled and IV sends single-agent extras without
		// MultipleAgentId.
		assertFalse(shown.findViewById(DRUG_INFO).isEnabled());
		Intent sent = tap(shown, IV);
		assertEquals(DrugIntConstants.IV_COMPATIBILITY_PACKAGE_NAME + " AgentId=205 IvId=3051 ValueId=1 IVDrugName=Amiodarone Hydrochloride DrugId=105",
				extras(sent, "AgentId", "IvId", "ValueId", "IVDrugName", "DrugId"));
		assertFalse(sent.hasExtra("MultipleAgentId"));

		// Results among all the agents: straight to the app; Heparin's own IV name wins over its other form.
		assertEquals(DrugIntConstants.IV_COMPATIBILITY_PACKAGE_NAME + " MultipleAgentId=205,206,209 IvId=3051,3061,3091",
				extras(tap(interactions("Amiodarone", "Heparin Sodium", "Digoxin"), IV), "MultipleAgentId", "IvId"));

		// Warfarin has no IV agent, so a dialog names it along with the drugs that are kept.
		// Continuing sends it as agent 0 in its selected place, so the list reads 0,205,206.
		press(interactions("Warfarin", "Amiodarone", "Heparin Sodium"), IV);
		continueAfter("The following drug is not available in IV Compatibility application:\nWarfarin (Warfarin Sodium)\n\n"
				+ "Would you like to continue to the IV Compatibility application using:\nAmiodarone (Amiodarone Hydrochloride)\nHeparin Sodium (Heparin)");
		assertEquals(DrugIntConstants.IV_COMPATIBILITY_PACKAGE_NAME + " MultipleAgentId=0,205,206",
				extras(AppHost.runUntil(SiblingAppActivity.class).getIntent(), "MultipleAgentId"));

		// No results among them: the list of drugs, each with an IV id tappable on its own.
		press(interactions("Warfarin", "Amiodarone", "Digoxin"), IV);
		continueAfter("No compatibility results have been identified for this selected drug list.");
		// In the IV chooser Warfarin is gray and last. Tapping the second row sends Digoxin alone:
		// agent 209, IV id 3091.
		assertEquals("Amiodarone, Digoxin, Warfarin (gray), ", rowsTapSecond(AppHost.runUntil(IntCompatibilityListActivity.class)));
		assertEquals(DrugIntConstants.IV_COMPATIBILITY_PACKAGE_NAME + " AgentId=209 IvId=3091 DrugId=109",
				extras(AppHost.runUntil(SiblingAppActivity.class).getIntent(), "AgentId", "IvId", "DrugId"));
	}

	@Test
	public void tapsAreIgnoredWhenTheSiblingAppsAreGone() {
		toSearch();
		// With both sibling activities removed from the package manager, nothing can receive the
		// hand-off intents.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.removeActivity(new ComponentName(DrugIntConstants.DRUG_INFO_FREE_PACKAGE_NAME, SiblingAppActivity.class.getName()));
		pm.removeActivity(new ComponentName(DrugIntConstants.IV_COMPATIBILITY_PACKAGE_NAME, SiblingAppActivity.class.getName()));

		// Every press must still go through without failing, and the no-results dialog and the IV
		// list still appear.
		press(interactions("Warfarin"), DRUG_INFO);
		press(interactions("Amiodarone"), IV);
		press(interactions("Warfarin", "Amiodarone", "Digoxin"), IV);
		continueAfter("No compatibility results have been identified for this selected drug list.");
		Activity list = AppHost.runUntil(IntCompatibilityListActivity.class);
		rowsTapSecond(list);
		// After a step the list is still on top, so tapping a row with the app gone starts
		// nothing.
		AppHost.step();
		assertSame(list, AppHost.top().activity());
	}

	static ArrayList<String> strings(String... values) {
		// putStringArrayList needs an ArrayList, so the fixed-size Arrays.asList view is copied
		// into one.
		return new ArrayList<>(Arrays.asList(values));
	}

	@Test
	public void siblingAppStartOpensResults() {
		// A start with a single DrugId and a DrugName that includes a strength opens the results
		// directly, as the only screen on the stack.
		AppHost.open(new Intent().putExtra("DrugId", 101L).putExtra("DrugName", "Coumadin 5 mg"));
		InteractionsActivity shown = AppHost.actAsUser(true, "active-pass", InteractionsActivity.class);
		assertEquals(1, AppHost.screens.size());
		// The shown name is "Coumadin (Warfarin Sodium)", not the "Coumadin 5 mg" that was passed
		// in.
		assertEquals("Coumadin (Warfarin Sodium)", shown.selectedDrugsList.get(0).getDisplayName());
		// Five interaction results are listed, and only Drug Info is offered.
		assertEquals(5, shown.interactionResultInfoList.size());
		assertTrue(shown.findViewById(DRUG_INFO).isEnabled());
		assertFalse(shown.findViewById(IV).isEnabled());
		// The results screen is closed before the second launch.
		shown.finish();
		AppHost.runUntil(null);

		// A list start passes parallel lists in one Bundle under "SelectedDrugList", with one
		// index per drug.
		Bundle list = new Bundle();
		list.putStringArrayList("DrugId", strings("105", "106", "109"));
		list.putStringArrayList("DrugName", strings("Amiodarone HCl", "Heparin", "Digoxin"));
		list.putStringArrayList("DrugGenericName", strings("Amiodarone HCl", "Heparin", "Digoxin"));
		list.putStringArrayList("IVDrugName", strings("Amiodarone Hydrochloride", "Heparin Sodium (in Dextrose)", "null"));
		list.putIntegerArrayList("AgentId", new ArrayList<>(Arrays.asList(205, 206, 209)));
		list.putStringArrayList("ValueId", strings("1", "2", "1"));
		list.putIntegerArrayList("IvId", new ArrayList<>(Arrays.asList(3051, 3062, 3091)));
		shown = AppHost.launch(new Intent().putExtra("SelectedDrugList", list), InteractionsActivity.class);
		StringBuilder names = new StringBuilder();
		for (DrugSummaryInfo drug : shown.selectedDrugsList) {
			names.append(drug.getDisplayName()).append(", ");
		}
		// The display names are not the passed DrugName strings. They are the names the app shows
		// when these drugs are chosen in it, as in the IV dialog above.
		assertEquals("Amiodarone (Amiodarone Hydrochloride), Heparin Sodium (Heparin), Digoxin (Digoxin), ", names.toString());
		assertFalse(shown.findViewById(DRUG_INFO).isEnabled());
		// The passed Heparin IvId 3062 is sent back unchanged, whereas choosing Heparin in the app
		// sends 3061.
		assertEquals(DrugIntConstants.IV_COMPATIBILITY_PACKAGE_NAME + " MultipleAgentId=205,206,209 IvId=3051,3062,3091",
				extras(tap(shown, IV), "MultipleAgentId", "IvId"));
	}
}
