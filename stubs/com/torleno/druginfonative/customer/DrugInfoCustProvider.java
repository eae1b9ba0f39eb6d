// Stands in for the Drug Info app (package com.torleno.druginfonative.customer): its content provider,
// which tells the Drug Interactions app which of the selected drugs it has a document for.
package com.torleno.druginfonative.customer;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

import siblingapps.SiblingAppProvider;

public class DrugInfoCustProvider extends SiblingAppProvider {

	/**
	 * Ids of the drugs this app has a document for, read from druginfo.csv beside this class.
	 */
	private final Set<Long> drugIds = new HashSet<Long>();

	@Override
	public boolean onCreate() {
		for (String[] row : readRows("druginfo.csv")) {
			drugIds.add(Long.valueOf(row[0]));
		}
		return true;
	}

	/**
	 * The selection holds comma-joined drug ids; one row per id this app knows, column 0 the id.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] {"drug_id"});
		for (String id : (selection == null ? "" : selection).split(",")) {
			if (!id.trim().isEmpty() && drugIds.contains(Long.valueOf(id.trim()))) {
				cursor.addRow(new Object[] {Long.valueOf(id.trim())});
			}
		}
		return cursor;
	}
}
