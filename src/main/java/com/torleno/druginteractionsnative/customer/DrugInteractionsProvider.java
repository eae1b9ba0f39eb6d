/*
 * A read-only ContentProvider over an encrypted SQLCipher database that answers one of two
 * lookups, chosen by the sortOrder argument. One lookup returns which of the given drug ids exist
 * in drug_idx; the other tells whether the given drugs have any interactions. Drug ids arrive as a
 * comma-separated string in selection, while the URI and projection are ignored and insert, update
 * and delete do nothing. The database is opened on the first query and kept in a static field
 * shared by every instance. For interactions, the drug ids are first mapped to screening items,
 * then the pairwise query runs for several drugs, or the one-drug query with GMAF and route
 * filtering runs for one. A cursor comes back only if some row passes the filters; otherwise the
 * result is null.
 */
package com.torleno.druginteractionsnative.customer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.torleno.commonandroid.db.BaseDaoImpl;
import com.torleno.commonandroid.db.DaoException;
import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.druginteractionsnative.db.InteractionResultInfo;
import com.torleno.druginteractionsnative.db.InteractionsDaoException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class DrugInteractionsProvider extends ContentProvider {

  private static SQLiteDatabase sqlDb;
  /**
   * Each query text below contains this marker, which is replaced by the " IN (...)" list that
   * makeInClause builds.
   */
  private final static String IN_CLAUSE_TOKEN = "in-clause";
  private static final String DRUG_INFO_TO_DRUG_INT_IN_CLAUSE_QUERY = "select distinct drug_id from drug_idx where drug_id IN ";
  private static final String IV_COMPAT_MULTIPLE_INTERACTIONS = "IV_COMPAT_INTERACTION_RESULTS";
  private final static String SQL_GET_SCREEN_ITEMS = "SELECT DISTINCT screening_item_id " //
      + "FROM int_drug_ingredients " //
      + "WHERE drug_id" + IN_CLAUSE_TOKEN;

  /**
   * Both sides of each cross-reference must be among the given screening items, so this query
   * returns only interactions between the selected drugs. Each title reads "second ingredient :
   * first ingredient".
   */
  private final static String SQL_MULTIPLE_INTERACTION = "SELECT DISTINCT " //
      + "x.screening_item_id_1, " //
      + "x.screening_item_id_2, " //
      + "(s2.ingredient_name || ' : ' || s1.ingredient_name) AS title, " //
      + "x.doc_id, " //
      + "m.severity, " //
      + "m.evidence, " //
      + "m.onset, " //
      + "m.monograph, " //
      + "d.monograph " //
      + "FROM int_xref x, int_screen_items s1, int_screen_items s2, int_warn_mono m, int_mono d " //
      + "WHERE x.screening_item_id_1" + IN_CLAUSE_TOKEN + " " //
      + "AND x.screening_item_id_2" + IN_CLAUSE_TOKEN + " " //
      + "AND s1.screening_item_id = x.screening_item_id_1 " //
      + "AND s2.screening_item_id = x.screening_item_id_2 " //
      + "AND m.doc_id = x.doc_id " //
      + "AND d.doc_id = x.doc_id " //
      + "ORDER BY m.severity ASC, title ASC";

  /**
   * The UNION matches a given screening item on either side of a cross-reference and swaps the
   * columns, so s1 is always the given item. Ordering by title and then doc_id keeps the rows of
   * one document next to each other, which the grouping loop in fetchSingleInteractionResults
   * relies on.
   */
  private final static String SQL_SINGLE_INTERACTION = "SELECT DISTINCT " //
      + "s1.screening_item_id AS screening_item_id_1, " //
      + "s1.gm_id AS gm_id_1, " //
      + "s1.gm_af_code AS gm_af_code_1, " //
      + "s1.route as route_1, " //
      + "s2.screening_item_id AS screening_item_id_2, " //
      + "s2.gm_id AS gm_id_2, " //
      + "s2.gm_af_code AS gm_af_code_2, " //
      + "s2.route AS route_2, " //
      + "x.doc_id, " //
      + "(s2.ingredient_name || ' : ' || s1.ingredient_name) AS title, " //
      + "m.severity, " //
      + "m.evidence, " //
      + "m.onset, " //
      + "m.monograph, " //
      + "d.monograph " //
      + "FROM int_xref x, int_screen_items s1, int_screen_items s2, int_warn_mono m, int_mono d " //
      + "WHERE x.screening_item_id_1" + IN_CLAUSE_TOKEN + " " //
      + "AND s1.screening_item_id = x.screening_item_id_1 " //
      + "AND s2.screening_item_id = x.screening_item_id_2 " //
      + "AND m.doc_id = x.doc_id " //
      + "AND d.doc_id = x.doc_id "
      + "UNION "
      + "SELECT DISTINCT " //
      + "s1.screening_item_id AS screening_item_id_1, " //
      + "s1.gm_id AS gm_id_1, " //
      + "s1.gm_af_code AS gm_af_code_1, " //
      + "s1.route as route_1, " //
      + "s2.screening_item_id AS screening_item_id_2, " //
      + "s2.gm_id AS gm_id_2, " //
      + "s2.gm_af_code AS gm_af_code_2, " //
      + "s2.route AS route_2, " //
      + "x.doc_id, " //
      + "(s2.ingredient_name || ' : ' || s1.ingredient_name) AS title, " //
      + "m.severity, " //
      + "m.evidence, " //
      + "m.onset, " //
      + "m.monograph, " //
      + "d.monograph " //
      + "FROM int_xref x, int_screen_items s1, int_screen_items s2, int_warn_mono m, int_mono d " //
      + "WHERE x.screening_item_id_2" + IN_CLAUSE_TOKEN + " " //
      + "AND s1.screening_item_id = x.screening_item_id_2 " //
      + "AND s2.screening_item_id = x.screening_item_id_1 " //
      + "AND m.doc_id = x.doc_id " //
      + "AND d.doc_id = x.doc_id " //
      + "ORDER BY title ASC, x.doc_id ASC, gm_id_1 ASC, gm_af_code_1 ASC, route_1 ASC, gm_id_2 ASC, gm_af_code_2 ASC, route_2 ASC";

  private final static String DB_FILE_NAME = "iMDX.sqlite";

  @Override
  public boolean onCreate() {
    // The database is opened lazily on the first query.
    return (true);
  }

  /**
   * Decides from the sort order which lookup the caller wants and returns its cursor.
   */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // URI is not used.
    // Callers pass parameters in selection or sort fields.

    // selection values should be in the form.
    // selection = "100,200,300"
    open();

    Cursor c = null;

    // A null sortOrder, or any value other than the IV-compat marker (compared ignoring case),
    // selects the availability check.
    if ((null == sortOrder) || !sortOrder.equalsIgnoreCase(IV_COMPAT_MULTIPLE_INTERACTIONS)) {
      c = checkSelectedDrugAvailability(selection);
    } else {
      // Callers pass in array of Longs in one String parameter - "100,200,300" -> [100,200,300]
      List<Long> ids = Lists.transform(Arrays.asList(selection.split(",")), new Function<String, Long>() {
        @Override
        public Long apply(String s) {
          // Empty pieces become 0, so "100,,200" gives [100,0,200]. Trailing empty pieces are
          // dropped by split, and text that is not a number, even with a space around it, throws
          // NumberFormatException. Lists.transform returns a lazy view, so this conversion runs
          // again each time an element is read.
          return !s.isEmpty() ? Long.valueOf(s) : 0l;
        }
      });
      c = fetchInteractionResults(ids);
    }

    return (c);
  }

  private Cursor checkSelectedDrugAvailability(String selection) {
    try {
      // Bind each id as a parameter instead of pasting the caller's text into the query
      String[] ids = (selection == null) ? new String[0] : selection.split(",");
      StringBuilder placeholders = new StringBuilder("(");
      for (int i = 0; i < ids.length; i++) {
        ids[i] = ids[i].trim();
        placeholders.append(i == 0 ? "?" : ",?");
      }
      String query = DRUG_INFO_TO_DRUG_INT_IN_CLAUSE_QUERY + placeholders + ");";
      return sqlDb.rawQuery(query, ids);
    } catch (SQLiteException e) {
      throw new InteractionsDaoException("fetch drug detail", e);
    }

  }

  /**
   * Opens the encrypted database once and keeps it for later calls.
   */
  private void open() {
    // Locking on BaseDaoImpl.class lets only one caller open the shared static handle, and it also
    // serializes with any other code that locks the same class.
    synchronized (BaseDaoImpl.class) {
      if (sqlDb == null) {
        try {
          SQLiteDatabase.loadLibs(this.getContext());
          String packName = getContext().getPackageName();
          // The database key is the device id followed by the package name.
          sqlDb = SQLiteDatabase.openOrCreateDatabase(getDbPathname(), //
              DeviceUtil.getDeviceId(this.getContext()) + packName, null);
        } catch (SQLiteException e) {
          throw newDaoException("open database failed: " + getDbPathname(), e);
        }
      }
    }
  }

  private String getDbPathname() {
    return (getContext().getDatabasePath(DB_FILE_NAME).toString());
  }

  private DaoException newDaoException(String message, Throwable cause) {

    return new InteractionsDaoException(message, cause);
  }

  private Cursor fetchInteractionResults(List<Long> drugIds) {

    Log.i(this.getClass().getSimpleName(), "fetchInteractionResults()");

    open();

    List<Long> screeningItemIds = new ArrayList<Long>();
    Cursor c = null;
    try {
      Log.i(this.getClass().getSimpleName(), "beginTransaction()");
      // Both queries run inside one transaction, which the finally block ends even on failure. The
      // cursor is returned after the transaction has ended.
      sqlDb.beginTransaction();

      String query = SQL_GET_SCREEN_ITEMS;
      String replacementIds = makeInClause(drugIds);
      // The ids come from a List<Long>, so only number text is pasted into the query.
      query = query.replace(IN_CLAUSE_TOKEN, replacementIds);

      Cursor itemCursor = sqlDb.rawQuery(query, null);

      Log.i(this.getClass().getSimpleName(), "cursor count" + itemCursor.getCount());

      while (itemCursor.moveToNext()) {
        Long sid = itemCursor.getLong(0);
        screeningItemIds.add(sid);
      }
      itemCursor.close();

      // Several drugs use the multiple interaction query, a single drug the single interaction query.
      Log.i(this.getClass().getSimpleName(), "screening item list size= " + screeningItemIds.size());
      // When the drugs have no screening items, c stays null and null is returned.
      if (screeningItemIds.size() > 0) {
        // The choice counts the ids that were passed in, including any 0 made from empty pieces,
        // not the screening items found.
        if (drugIds.size() > 1) {
          c = fetchMultipleInteractionResults(screeningItemIds);
        } else {
          c = fetchSingleInteractionResults(screeningItemIds);
        }
      }
      sqlDb.setTransactionSuccessful();

    } catch (SQLiteException e) {
      Log.i(this.getClass().getSimpleName(), "SQLiteException");
      throw new InteractionsDaoException("fetch results", e);
    } finally {
      Log.i(this.getClass().getSimpleName(), "Finally");
      sqlDb.endTransaction();
    }

    return c;
  }

  private String makeInClause(List<Long> ids) {

    // For example, [5,9] gives " IN (5,9)", and an empty list gives " IN ()".
    StringBuilder b = new StringBuilder(" IN (");

    int i = 0;
    for (Long id : ids) {
      b.append(String.valueOf(id));
      if (i < ids.size() - 1) {
        b.append(",");
      }
      i += 1;
    }
    b.append(")");

    return b.toString();
  }

  private Cursor fetchMultipleInteractionResults(List<Long> screeningItemIds) throws SQLiteException {

    List<InteractionResultInfo> temp = new ArrayList<InteractionResultInfo>();

    Log.i(this.getClass().getSimpleName(), "fetchMultipleInteractionResults()");
    String query = SQL_MULTIPLE_INTERACTION;
    String replacementIds = makeInClause(screeningItemIds);
    query = query.replace(IN_CLAUSE_TOKEN, replacementIds);

    Cursor c = sqlDb.rawQuery(query, null);

    while (c.moveToNext()) {
      InteractionResultInfo info = new InteractionResultInfo();
      info.setScreeningItem1Id(c.getLong(0));
      info.setScreeningItem2Id(c.getLong(1));

      // Rows that pair a screening item with itself are not counted. The cursor is read to its end
      // here, so callers must move it back before reading it.
      if (info.getScreeningItem1Id() != info.getScreeningItem2Id()) {
        temp.add(info);
      }
    }
    if (temp.isEmpty()) {
      c.close();
    }
    // temp is used only to count rows. The returned cursor still holds every row from the query,
    // including the self-pairs.
    c = (temp.size() > 0) ? c : null;

    return c;
  }

  private Cursor fetchSingleInteractionResults(List<Long> screeningItemIds) throws SQLiteException {

    Log.i(this.getClass().getSimpleName(), "fetchSingleInteractionResults()");

    String query = SQL_SINGLE_INTERACTION;
    String replacementIds = makeInClause(screeningItemIds);

    // Duplicate the in clause for both uses
    query = query.replace(IN_CLAUSE_TOKEN, replacementIds);

    Cursor c = sqlDb.rawQuery(query, null);

    // gmaf holds the second-side GMAFs seen so far in the current document, and prev holds the
    // first-side GMAF and route to compare against.
    List<GMAF> gmaf = new ArrayList<GMAF>();
    GMAFRoute prev = null;
    int count = 0;
    long docId = 0;
    while (c.moveToNext()) {
      boolean include = true;
      long screenItemId1 = c.getLong(0);
      int gmId1 = c.getInt(1);
      int gmAf1 = c.getInt(2);
      int route1 = c.getInt(3);
      long screenItemId2 = c.getLong(4);
      int gmId2 = c.getInt(5);
      int gmAf2 = c.getInt(6);
      long newDocId = c.getLong(8);

      GMAFRoute current = new GMAFRoute(new GMAF(gmId1, gmAf1), route1);

      // A new document starts a new group: forget the GMAFs and route of the previous one.
      if (docId != newDocId) {
        // A new doc_id starts a new group, so the earlier document's GMAFs cannot exclude rows of
        // this one.
        gmaf.clear();
        prev = null;
      }

      // Don't include equivalent GMAF matches with a different route - not complete duplicates.
      // Complete duplicates are handled by the query
      if (prev != null) {
        // Same GMAF and same route as prev keeps the row. Same GMAF with a different route drops
        // it. A different GMAF becomes the new prev. For example, after (gm 7, af 2, route 1), the
        // row (7, 2, route 3) is dropped.
        if (current.equals(prev)) {
          include = true;
        } else if (current._gmAf.equals(prev._gmAf)) {
          include = false;
        } else {
          prev = current;
        }
      } else {
        prev = current;
      }

      // Don't add GMAFs that already have the general GMAF in the collection.
      GMAF second = new GMAF(gmId2, gmAf2);
      // A second side with af code 0 is always recorded. A later (12, 4) in the same document is
      // then dropped once (12, 0) has been seen, but if (12, 4) came first it would be kept.
      if (gmAf2 == 0) {
        gmaf.add(second);
      } else if (gmaf.contains(new GMAF(gmId2, 0))) {
        include = false;
      } else {
        gmaf.add(second);
      }

      // Skip same drug interactions.
      // Check for and omit the duplicate screen item pairs (we check for 1 > 2 because we include the case 1 < 2 by
      // dupe entries in the results data set)
      if (screeningItemIds.contains(screenItemId1) && screeningItemIds.contains(screenItemId2)
          && screenItemId1 > screenItemId2) {
        include = false;
      }
      if (screenItemId1 == screenItemId2) {
        include = false;
      }

      // Don't combine the general GM with another entry of the SAME GM
      if ((gmId2 == gmId1) && (gmAf1 == 0)) {
        include = false;
      }

      if (include) {
        count += 1;
      }
      docId = newDocId;
    }

    // count only decides whether a cursor is returned; the cursor itself still holds all rows, and
    // it has already been read to its end.
    if (count == 0) {
      c.close();
    }
    c = (count > 0) ? c : null;

    return c;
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
  public int delete(Uri uri, String where, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
    return 0;
  }

  /**
   * Two GMAFRoutes are equal when their GMAF and route both match; the hash adds the route to the
   * GMAF hash so that equal objects hash alike.
   */
  private class GMAFRoute {

    GMAF _gmAf;
    int _route;

    public GMAFRoute(GMAF gmAf, int route) {
      this._gmAf = gmAf;
      this._route = route;
    }

    @Override
    public boolean equals(Object obj) {
      boolean isEqual = false;
      if (obj instanceof GMAFRoute) {
        GMAFRoute other = (GMAFRoute) obj;
        isEqual = (_gmAf.equals(other._gmAf) && (_route == other._route));
      }
      return isEqual;
    }

    @Override
    public int hashCode() {
      return (_gmAf.hashCode() + _route);
    }

  }

  private class GMAF {

    int _gmId;

    int _gmAfCode;

    public GMAF(int gmId, int gmAf) {

      this._gmId = gmId;
      this._gmAfCode = gmAf;
    }

    @Override
    public boolean equals(Object obj) {
      boolean isEqual = false;
      if (obj instanceof GMAF) {
        GMAF other = (GMAF) obj;
        isEqual = ((this._gmId == other._gmId) && (this._gmAfCode == other._gmAfCode));
      }
      return isEqual;
    }

    @Override
    public int hashCode() {
      // For example, gmId 3 with code 5 gives 3*256+5 = 773. Equal GMAFs always get the same hash.
      return (_gmId << 8) + _gmAfCode;
    }
  }
}
