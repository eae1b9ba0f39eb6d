/*
 * Read-only content provider that answers drug-interaction queries from an SQLCipher database.
 * query parses the selection as comma-separated drug ids and uses sortOrder as a mode flag. It
 * then either lists which of those ids exist in drug_idx, or maps the drugs to screening items and
 * runs the single-drug or multi-drug interaction query. The database handle is static, opened
 * lazily once and shared by every instance. The returned cursor is the raw query result, and
 * Java-side filtering only decides whether it is returned or closed. The insert, update, delete
 * and getType overrides do nothing.
 */
package com.torleno.druginteractionsnative.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.torleno.commonandroid.db.BaseDaoImpl;
import com.torleno.commonandroid.db.DaoException;
import com.torleno.commonandroid.util.DeviceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class DrugInteractionsProvider extends ContentProvider  {

    /**
     * Placeholder text in the SQL strings. It is swapped by String.replace for an " IN (...)" list
     * built by makeInClause.
     */
    private static final String IN_CLAUSE_TOKEN = "in-clause";

	private static final String SQL_GET_SCREEN_ITEMS = "SELECT DISTINCT screening_item_id FROM int_drug_ingredients WHERE drug_id" + IN_CLAUSE_TOKEN;
	private static final String SQL_SINGLE_INTERACTION = "SELECT DISTINCT s1.screening_item_id AS screening_item_id_1, s1.gm_id AS gm_id_1, s1.gm_af_code AS gm_af_code_1, s1.route as route_1, s2.screening_item_id AS screening_item_id_2, s2.gm_id AS gm_id_2, s2.gm_af_code AS gm_af_code_2, s2.route AS route_2, x.doc_id, (s2.ingredient_name || ' : ' || s1.ingredient_name) AS title, m.severity, m.evidence, m.onset, m.monograph, d.monograph FROM int_xref x, int_screen_items s1, int_screen_items s2, int_warn_mono m, int_mono d WHERE x.screening_item_id_1" + IN_CLAUSE_TOKEN + " AND s1.screening_item_id = x.screening_item_id_1 AND s2.screening_item_id = x.screening_item_id_2 AND m.doc_id = x.doc_id AND d.doc_id = x.doc_id UNION SELECT DISTINCT s1.screening_item_id AS screening_item_id_1, s1.gm_id AS gm_id_1, s1.gm_af_code AS gm_af_code_1, s1.route as route_1, s2.screening_item_id AS screening_item_id_2, s2.gm_id AS gm_id_2, s2.gm_af_code AS gm_af_code_2, s2.route AS route_2, x.doc_id, (s2.ingredient_name || ' : ' || s1.ingredient_name) AS title, m.severity, m.evidence, m.onset, m.monograph, d.monograph FROM int_xref x, int_screen_items s1, int_screen_items s2, int_warn_mono m, int_mono d WHERE x.screening_item_id_2" + IN_CLAUSE_TOKEN + " AND s1.screening_item_id = x.screening_item_id_2 AND s2.screening_item_id = x.screening_item_id_1 AND m.doc_id = x.doc_id AND d.doc_id = x.doc_id ORDER BY title ASC, x.doc_id ASC, gm_id_1 ASC, gm_af_code_1 ASC, route_1 ASC, gm_id_2 ASC, gm_af_code_2 ASC, route_2 ASC";

	/**
	 * Both IN placeholders receive the same id list, so only pairs whose two screening items both
	 * belong to the given drugs are returned.
	 */
	private static final String SQL_MULTIPLE_INTERACTION =
	"SELECT DISTINCT x.screening_item_id_1, x.screening_item_id_2, (s2.ingredient_name || ' : ' || s1.ingredient_name) AS title, x.doc_id, m.severity, m.evidence, m.onset, m.monograph, d.monograph FROM int_xref x, int_screen_items s1, int_screen_items s2, int_warn_mono m, int_mono d WHERE x.screening_item_id_1" + IN_CLAUSE_TOKEN + " AND x.screening_item_id_2" + IN_CLAUSE_TOKEN + " AND s1.screening_item_id = x.screening_item_id_1 AND s2.screening_item_id = x.screening_item_id_2 AND m.doc_id = x.doc_id AND d.doc_id = x.doc_id ORDER BY m.severity ASC, title ASC";

	private static final String IV_COMPAT_MULTIPLE_INTERACTIONS = "IV_COMPAT_INTERACTION_RESULTS";
	
	private static final String DB_FILE_NAME = "iMDX.sqlite";
	
	private static final String DRUG_INFO_TO_DRUG_INT_IN_CLAUSE_QUERY = "select distinct drug_id from drug_idx where drug_id IN ";
	
	/**
	 * Static, so all provider instances share one connection. It is opened inside open, under a
	 * lock.
	 */
	private static SQLiteDatabase sqlDb;
	
	@Override
	public int delete(Uri arg0, String arg1, String[] arg2) {
		return 0;
	}

	@Override
	public String getType(Uri arg0) {
		return null;
	}

	@Override
	public Uri insert(Uri arg0, ContentValues arg1) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		this.open();
		
		// Here sortOrder is compared as a mode flag instead of being applied as an SQL ORDER BY.
		// Matching is case-insensitive.
		if(sortOrder != null && sortOrder.equalsIgnoreCase(IV_COMPAT_MULTIPLE_INTERACTIONS))		
		{
			// selection must be non-null. String.split drops trailing empty pieces, so "4,9,"
			// gives two ids. ",9" gives an empty first piece that maps to 0, and a non-numeric
			// piece makes Long.valueOf throw NumberFormatException.
			List<String> sItems = Arrays.asList(selection.split(","));
			
			// Lists.transform returns a lazy view, so each element is parsed again every time it
			// is read.
			List<Long> drugIds = Lists.transform(sItems, new Function<String, Long>(){
				public Long apply(String id)
				{
					if(!id.isEmpty())
						return Long.valueOf(id);
					return 0L;
				}
			});
			
			return fetchInteractionResults(drugIds);
			
		}
		else
		{
			List<String> sItems = Arrays.asList(selection.split(","));
			
			List<Long> drugIds = Lists.transform(sItems, new Function<String, Long>(){
				public Long apply(String id)
				{
					if(!id.isEmpty())
						return Long.valueOf(id);
					return 0L;
				}
			});	
			
			// only parsed numeric ids reach the SQL text
			if(sItems.size() > 1)
				return this.checkSelectedDrugAvailability(TextUtils.join(",", drugIds));
			else
				return fetchInteractionResults(drugIds);
		}
	}

	private Cursor checkSelectedDrugAvailability(String selectedDrugFieldsList)
	{
		Cursor cursor = null;

		try 
		{
			// The ids are joined into the SQL text. With "4,9" the statement becomes "... drug_id
			// IN (4,9);", and the cursor lists those ids that exist in drug_idx.
			cursor = sqlDb.rawQuery(DRUG_INFO_TO_DRUG_INT_IN_CLAUSE_QUERY + "(" + selectedDrugFieldsList + ");" , null);
		} 
		catch (SQLiteException e) 
		{
			throw new InteractionsDaoException("fetch drug detail", e);
		}
		
		return cursor;
	}
	
	private void open()
	{
		// The lock is the BaseDaoImpl class object, so opening serialises with any other code that
		// locks that class. The null check inside the lock makes one thread open the database and
		// the rest reuse it.
		synchronized (BaseDaoImpl.class)
		{
			if (sqlDb == null)
			{
				String pathname = getDbPathname();
				try
				{
					// SQLCipher's native libraries are loaded before the first open.
					SQLiteDatabase.loadLibs(getContext());
					
					sqlDb = SQLiteDatabase.openOrCreateDatabase(pathname, DeviceUtil.getDeviceId(getContext()) + getContext().getPackageName(), null);
				}
				catch (SQLiteException e)
				{
					// sqlDb stays null after a failure, so the next query tries to open again.
					throw newDaoException("open database failed: " + pathname, e);
				}
			}       
		}
	}
	
	private String getDbPathname()
	{
		return getContext().getDatabasePath(DB_FILE_NAME).toString();
	}
	
	private DaoException newDaoException(String dbOperation, Throwable exception)
	{
		return new InteractionsDaoException(dbOperation, exception);
	}
	
	private Cursor fetchInteractionResults(List<Long> drugIds)
	{
		Log.i(getClass().getSimpleName(), "fetchInteractionResults()");

		open();
		
		Cursor cursor = null;
		
		List<Long> screeningItemIds = new ArrayList<Long>();
		try
		{
			Log.i(getClass().getSimpleName(), "beginTransaction()");
			// Both lookups run inside one transaction. endTransaction in finally runs on success
			// and on exception alike.
			sqlDb.beginTransaction();
			
			Cursor resultCursor = sqlDb.rawQuery(SQL_GET_SCREEN_ITEMS.replace(IN_CLAUSE_TOKEN, makeInClause(drugIds)), null);
			
			Log.i(getClass().getSimpleName(), "cursor count" + resultCursor.getCount());
			// get the screening item ids of the given drugs
			while (resultCursor.moveToNext())
				screeningItemIds.add(resultCursor.getLong(0));
			resultCursor.close();
			
			Log.i(getClass().getSimpleName(), "screening item list size= " + screeningItemIds.size());
				
			// When the drugs map to no screening items, null is returned.
			if (screeningItemIds.size() > 0) 
			{
				// The branch follows how many drug ids were requested, not how many screening
				// items were found.
				if (drugIds.size() > 1)
					cursor = fetchMultipleInteractionResults(screeningItemIds);
				else
					cursor = fetchSingleInteractionResults(screeningItemIds);
			}

			sqlDb.setTransactionSuccessful();
		}
		catch (SQLiteException e)
		{
			Log.i(getClass().getSimpleName(), "SQLiteException");
			throw new InteractionsDaoException("fetch results", e);
		}
		finally
		{
			Log.i(getClass().getSimpleName(), "Finally");
			sqlDb.endTransaction();
		}

		// The returned cursor was opened inside the transaction but is handed back after
		// endTransaction.
		return cursor;
	}
	
	/**
	 * Builds " IN (a,b,c)" with no trailing comma. For example, [3, 7] gives " IN (3,7)" and an
	 * empty list gives " IN ()".
	 */
	private String makeInClause(List<Long> ids)
	{
		StringBuilder b = new StringBuilder();
		
		b.append(" IN (");
		
		int i = 0;
		for (Long id : ids)
		{
			b.append(String.valueOf(id));
			if (i < ids.size() - 1)
				b.append(",");
			++i;
		}
		
		b.append(")");
		
		return b.toString();
	}

	private Cursor fetchMultipleInteractionResults(List<Long> screeningItemIds) throws SQLiteException
	{
		List<InteractionResultInfo> results = new ArrayList<InteractionResultInfo>();
		
		Log.i(getClass().getSimpleName(),"fetchMultipleInteractionResults()");

		Cursor resultCursor = sqlDb.rawQuery(SQL_MULTIPLE_INTERACTION.replace(IN_CLAUSE_TOKEN, makeInClause(screeningItemIds)), null);
		
		while (resultCursor.moveToNext())
		{
			InteractionResultInfo interaction = new InteractionResultInfo();
			
			interaction.setScreeningItem1Id(resultCursor.getLong(0));
			interaction.setScreeningItem2Id(resultCursor.getLong(1));
			
			// Rows pairing an item with itself are not counted. The list only decides whether any
			// usable row exists.
			if(interaction.getScreeningItem1Id() != interaction.getScreeningItem2Id())
				results.add(interaction);
		}
		
		Cursor cursor = null;
		// The whole cursor is returned, including self-pairs, with its position past the last row.
		// When no row had two different items, it is closed and null is returned.
		if (results.size() > 0)
			cursor = resultCursor;
		else
			resultCursor.close();
		
		return cursor;
	}

	private Cursor fetchSingleInteractionResults(List<Long> screeningItemIds) throws SQLiteException
	{
		Cursor cursor = null;
		int resultCount = 0;
		
		Log.i(getClass().getSimpleName(), "fetchSingleInteractionResults()");

		// The query's ORDER BY groups rows by title and doc_id, then first-side GM id, code and
		// route. The loop below depends on that order.
		Cursor queryResult = sqlDb.rawQuery(SQL_SINGLE_INTERACTION.replace(IN_CLAUSE_TOKEN, makeInClause(screeningItemIds)), null);
		
		List<GMAF> seen = new ArrayList<GMAF>();

		long lastDocId = 0;
		
		GMAFRoute last_gmafr = null;
		
		while (queryResult.moveToNext())
		{
			long screeningIds_1 = queryResult.getLong(0);
			
			int gmId_1 = queryResult.getInt(1);
			
			int gmafCode_1 = queryResult.getInt(2);
			
			int route_1 = queryResult.getInt(3);
			
			long screeningIds_2 = queryResult.getLong(4);
			
			int gmId_2 = queryResult.getInt(5);
			
			int gmafCode_2 = queryResult.getInt(6);
						
			// Column 7 (route_2) is not read. doc_id is column 8.
			long docId = queryResult.getLong(8);
							
			boolean rowfound = true;
			
			GMAFRoute gmafr = new GMAFRoute(new GMAF(gmId_1, gmafCode_1), route_1);
			
			// check for combination of docId, GMAF1 and route1
			if (lastDocId != docId)
			{
				seen.clear();
				
				last_gmafr = null;
			}
			
			// Within one doc, a row with the same GM id and code as the previous key but a
			// different route is not counted. When the GM id or code changes, that row becomes the
			// new key.
			if (last_gmafr != null)
			{
				if (!gmafr.equals(last_gmafr))
				{
					if (!gmafr._gmAf.equals(last_gmafr._gmAf))
						last_gmafr = gmafr;
					else
						rowfound = false;
				}
			}
			else
			{
				last_gmafr = gmafr;
			}
			
			GMAF gmaf = new GMAF(gmId_2, gmafCode_2);
			
			// A second-side pair with code 0 is recorded. Any later row in the same doc with that
			// GM id and a non-zero code is not counted. For example, (12,0) followed by (12,3)
			// counts only the first.
			if (gmafCode_2 == 0)
			{
				seen.add(gmaf);
			}
			else if (seen.contains(new GMAF(gmId_2, 0)))
			{
				rowfound = false;
			}
			else
			{
				seen.add(gmaf);
			}
					
			// count a pair of given ids only once
			if (screeningItemIds.contains(screeningIds_1) && screeningItemIds.contains(screeningIds_2) &&
				screeningIds_1 > screeningIds_2)
				rowfound = false;
			
			// A screening item paired with itself is not counted.
			if (screeningIds_1 == screeningIds_2) 
				rowfound =  false;
			
			// A row whose two sides share a GM id is not counted when the first side's code is 0.
			if (gmId_2 == gmId_1 && gmafCode_1 == 0) 
				rowfound = false;
			
			if (rowfound)
				++resultCount;
			
			lastDocId = docId;
		}
		
		// Counting only decides whether the cursor is returned. The caller gets every row,
		// positioned past the end, or null when none passed.
		if (resultCount > 0)
			cursor = queryResult;
		else
			queryResult.close();
		
		return cursor;
	}

	@Override
	public int update(Uri arg0, ContentValues arg1, String arg2,
			String[] arg3) {
		return 0;
	}

	/**
	 * Value key for a GM id and code pair. equals and hashCode let ArrayList.contains match pairs
	 * by value.
	 */
	private class GMAF
	{
		int _gmId;
		int _gmAfCode;
		
		public GMAF(int gmId, int gmafCode)
		{
			_gmId = gmId;
			_gmAfCode = gmafCode;
		}
		
		public boolean equals(Object object)
		{
			boolean retValue = false;
			
			if (object instanceof GMAF)
			{
				GMAF other = (GMAF) object;
				
				retValue = (_gmId == other._gmId) && (_gmAfCode == other._gmAfCode);
			}
			
			return retValue;
		}
		
		public int hashCode()
		{
			// The shift mixes both fields. For example, id 2 with code 5 hashes to 517, and equal
			// pairs always get equal hashes.
			return (_gmId << 8) + _gmAfCode;
		}
	};
	
	/**
	 * Adds a route to a GMAF. fetchSingleInteractionResults uses it to tell a change of route from
	 * a change of GMAF.
	 */
	private class GMAFRoute
	{
		GMAFRoute(GMAF gmaf, int route)
		{
			_gmAf = gmaf;
			
			_route = route;
		}
		
		public boolean equals(Object object)
		{
			boolean retValue = false;
			
			if (object instanceof GMAFRoute)
			{
				GMAFRoute other = (GMAFRoute) object;
				
				retValue = _gmAf.equals(other._gmAf) &&
						   (_route == other._route);
			}
			
			return retValue;
		}
		
		public int hashCode()
		{
			return _gmAf.hashCode() + _route;
		}
		
		GMAF _gmAf;
		
		int _route;
	};
	
}
