// Stands in for the IV Compatibility app's content provider: which IV agents it has for a drug, and
// whether it holds compatibility results among a set of agents.
package com.torleno.ivcompatibilitynative.db;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

import siblingapps.SiblingAppProvider;

public class IVCompatibilityProvider extends SiblingAppProvider {

	/**
	 * Rows of ivdrugs.csv: drug id, IV drug name, agent id, value id, IV id.
	 */
	private List<String[]> ivDrugs;

	/**
	 * Rows of ivresults.csv: agent id, agent id, result.
	 */
	private List<String[]> results;

	@Override
	public boolean onCreate() {
		ivDrugs = readRows("ivdrugs.csv");
		results = readRows("ivresults.csv");
		return true;
	}

	/**
	 * With selectionArgs {IV ids, agent ids, value ids, IV drug names}, each comma-joined: the
	 * compatibility results among those agents (agent id 0 stands for a drug this app lacks).
	 * Otherwise the selection is a drug id (the sort order carries its name): one row per IV agent of
	 * that drug, (IV drug name, agent id, value id, IV id).
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (selectionArgs != null) {
			List<String> agentIds = Arrays.asList(selectionArgs[1].split(","));
			MatrixCursor cursor = new MatrixCursor(new String[] {"agent_id_1", "agent_id_2", "result"});
			for (String[] row : results) {
				if (agentIds.contains(row[0]) && agentIds.contains(row[1])) {
					cursor.addRow(row);
				}
			}
			return cursor;
		}
		MatrixCursor cursor = new MatrixCursor(new String[] {"iv_drug_name", "agent_id", "value_id", "iv_id"});
		for (String[] row : ivDrugs) {
			if (row[0].equals(selection)) {
				cursor.addRow(new Object[] {row[1], Integer.valueOf(row[2]), row[3], Integer.valueOf(row[4])});
			}
		}
		return cursor;
	}
}
