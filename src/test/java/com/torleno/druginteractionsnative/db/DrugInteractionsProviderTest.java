package com.torleno.druginteractionsnative.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.torleno.druginteractionsnative.activity.SearchActivity;

import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's two providers, as the sibling apps query them (job 15). */
@RunWith(RobolectricTestRunner.class)
public class DrugInteractionsProviderTest {
	static final String RESULTS = "IV_COMPAT_INTERACTION_RESULTS";
	ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	@After
	public void tearDown() {
		AppHost.tearDown();
	}

	/** Column {@code column} of every row, comma-joined; "null" for no cursor. */
	static String column(Cursor cursor, int column) {
		if (cursor == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
			sb.append(sb.length() == 0 ? "" : ",").append(cursor.getString(column));
		}
		cursor.close();
		return sb.toString();
	}

	String query(String provider, String selection, String sortOrder, int column) {
		Uri uri = Uri.parse("content://com.torleno.druginteractionsnative." + provider + ".DrugInteractionsProvider");
		return column(resolver.query(uri, null, selection, null, sortOrder), column);
	}

	@Test
	public void availabilityAndResultsFromTheContentDatabase() {
		AppHost.open(null);
		AppHost.actAsUser(true, "active-pass", SearchActivity.class);

		// Availability: the ids the content holds (101 once, under either name).
		assertEquals("101,107", query("customer", "101, 107,999", null, 0));
		assertEquals("101,107", query("db", "101,107,999", null, 0));

		// Several ids: the pairs among their screening items, both stored directions.
		assertEquals("ASPIRIN : WARFARIN,WARFARIN : ASPIRIN", query("customer", "101,102", RESULTS, 2));
		assertEquals("ASPIRIN : WARFARIN,WARFARIN : ASPIRIN", query("db", "101,102", RESULTS, 2));
		assertEquals("null", query("customer", "101,107", RESULTS, 2));

		// One id: all its pairs (rows the rules drop stay in the cursor); the db provider also without the command.
		String warfarin = "AMIODARONE : WARFARIN,ASPIRIN : WARFARIN,ASPIRIN : WARFARIN,FLUCONAZOLE : WARFARIN,IBUPROFEN : WARFARIN,SIMVASTATIN : WARFARIN";
		assertEquals(warfarin, query("customer", "101", RESULTS, 9));
		assertEquals(warfarin, query("db", "101", null, 9));
		assertEquals("null", query("customer", "107", RESULTS, 9)); // a screening item, but no pairs

		// No screening items: no cursor.
		assertEquals("null", query("customer", "999", RESULTS, 9));
		assertEquals("null", query("db", "999", null, 9));
	}
}
