// Stands in for the Drug Info app (package com.torleno.druginfonative.customer): its content provider,
// which tells the Drug Interactions app which of the selected drugs it has a document for.
package com.torleno.druginfonative.customer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class DrugInfoCustProvider extends ContentProvider {

	/**
	 * Ids of the drugs this app has a document for, read from druginfo.csv beside this class.
	 */
	private final Set<Long> drugIds = new HashSet<Long>();

	@Override
	public boolean onCreate() {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				getClass().getResourceAsStream("druginfo.csv"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.trim().isEmpty() && !line.startsWith("#")) {
					drugIds.add(Long.valueOf(line.trim()));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("druginfo.csv", e);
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

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
