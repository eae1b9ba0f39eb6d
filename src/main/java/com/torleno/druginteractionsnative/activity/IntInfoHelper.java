/*
 * Marks which selected drugs the Drug Info customer content provider knows about. The drug ids are
 * joined into one comma string and passed as the selection of a single query. Each id returned in
 * column 0 sets setDrugToBeGrayOut(true) on the matching input summary. An empty result or a
 * failed query yields an empty list, and a query that returns a cursor also sets the shared static
 * whichAppToStart.
 */
package com.torleno.druginteractionsnative.activity;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.torleno.druginteractionsnative.db.DrugSummaryInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class that checks the selected drugs against the Drug Info content provider
 */
public class IntInfoHelper {

	/**
	 * Static and package-visible, so it keeps its last value across calls; it is written only when
	 * the provider query returns a cursor.
	 */
	static String whichAppToStart = "";
	
	private IntInfoHelper() {

	}

	public static List<DrugSummaryInfo> checkSelectedDrugWithCP(Context context,
			List<DrugSummaryInfo> drugSummaries) {

		// Mode 1 turns each summary into its id, e.g. ids 12 and 40 become "12,40".
		String drugIds = TextUtils.join(",", selectedDrugToDrugSummaryList(
				drugSummaries, 1));

		return cursorResultsFromCP(context, drugIds, drugSummaries);

	}	
	
	private static List<DrugSummaryInfo> cursorResultsFromCP(Context context,
			String drugIds, List<DrugSummaryInfo> drugSummaries) {
		Cursor cursor = null;
		ArrayList<Long> drugIdcustCP = new ArrayList<Long>();

		try {
			
			Uri uri = Uri.parse("content://com.torleno.druginfonative.customer.DrugInfoCustProvider");
			cursor = context.getContentResolver().query(uri, null, drugIds,
					null, null);
		} catch (SecurityException se) {
			// A denied query leaves cursor null, which leads to the empty-list result below.
			Log.i("drugint-contentprovider", "cursorResultsFromCP: " + se);
		}

		if (cursor != null) {
			while (cursor.moveToNext()) {
				drugIdcustCP.add(cursor.getLong(0));
			}
			cursor.close();
			whichAppToStart = "com.torleno.druginfonative.customer";
		}
		return finalDrugSummaryList(drugIdcustCP, drugSummaries);
	}

	/**
	 * Modifies and return DrugSummaryInfo list
	 * 
	 * 
	 * @param drugIdcustCP
	 * @param drugSummaries
	 * @return {@link List<DrugSummaryInfo>}
	 */
	private static List<DrugSummaryInfo> finalDrugSummaryList(
			ArrayList<Long> drugIdcustCP,
			List<DrugSummaryInfo> drugSummaries) {

		// No returned id, whether from an empty cursor or a failed query, discards every input
		// drug.
		if (drugIdcustCP.isEmpty()) {
			return new ArrayList<DrugSummaryInfo>();
		} else {
			for (DrugSummaryInfo summary : drugSummaries) {

				for (Long custID : drugIdcustCP) {
					if (custID == summary.getId()) {
						// The input objects are changed in place and the same list is returned;
						// unmatched entries keep whatever flag they had before.
						summary.setDrugToBeGrayOut(true);
					}
				}
			}
		}
		return drugSummaries;
	}

	/**
	 * converts a DrugSummaryInfo list to an ArrayList<String> object
	 * 
	 * @param summaries
	 * @param id
	 * @return the new {@link ArrayList<String>} object
	 */
	public static ArrayList<String> selectedDrugToDrugSummaryList(
			List<DrugSummaryInfo> summaries, int id) {
		ArrayList<String> drugIdsRet = new ArrayList<String>();

		for (DrugSummaryInfo ds : summaries) {
			// Mode 1 collects ids and mode 2 collects names; any other value gives an empty list.
			if (id == 1)
				drugIdsRet.add(String.valueOf(ds.getId()));
			else if (id == 2)
				drugIdsRet.add(ds.getName());
		}

		return drugIdsRet;
	}
}
