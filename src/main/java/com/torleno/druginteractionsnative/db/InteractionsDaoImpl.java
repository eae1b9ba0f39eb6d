/*
 * Gives the drug-interaction app its database access on top of BaseDaoImpl: drug lookups,
 * interaction screening and key-value application state. Password, subscription and customer-type
 * calls are forwarded to three delegate DAOs. Screening goes from selected drug ids to screening
 * item ids, then to one of two interaction queries chosen by how many drugs were picked, then
 * through filters in Java. Severity, onset and evidence labels come from three static dictionaries
 * that are loaded once per process. SQL is built by replacing the "in-clause" token with text from
 * makeInClause. Each database method brackets its work with open() and close() and wraps
 * SQLiteException in InteractionsDaoException.
 */
package com.torleno.druginteractionsnative.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.torleno.commonandroid.db.ApplicationStateDao;
import com.torleno.commonandroid.db.BaseDaoImpl;
import com.torleno.commonandroid.db.ContentMetadataDao;
import com.torleno.commonandroid.db.CustomerAccessDao;
import com.torleno.commonandroid.db.CustomerAccessDaoImpl;
import com.torleno.commonandroid.db.CustomerPassword;
import com.torleno.commonandroid.db.CustomerTypeDao;
import com.torleno.commonandroid.db.CustomerTypeDaoImpl;
import com.torleno.commonandroid.db.DaoException;
import com.torleno.commonandroid.db.SubscriptionDao;
import com.torleno.commonandroid.db.SubscriptionDaoImpl;
import com.torleno.commonandroid.db.SubscriptionDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InteractionsDaoImpl extends BaseDaoImpl implements InteractionsDao, ContentMetadataDao, CustomerAccessDao, SubscriptionDao, ApplicationStateDao, CustomerTypeDao{
	
	static final String SQL_INSERT_SELECTED = "INSERT INTO selected_drugs(drug_id) VALUES(?)";
	static final String SQL_DELETE_SELECTED = "DELETE FROM selected_drugs";
	/**
	 * Each dictionary query returns the numeric id in column 0 and the text in column 1, the
	 * layout fetchDict reads.
	 */
	static final String SQL_ONSET_DESCRIPTIONS = "select id, descrip from dict_onset";
	static final String SQL_SEVERITY_DESCRIPTIONS = "select id, descrip from dict_severity";
	static final String SQL_EVIDENCE_DESCRIPTIONS = "select id, descrip from dict_evidence";
	
	static final String DB_ASSET_NAME = "iMDX.zip";
    static final String DB_FILE_PATH = "/data/data/%s/databases/";
    static final String DB_FILE_NAME = "iMDX.sqlite";
       
    /**
     * The token sits alone on its own line, so fetchDrugSummary can replace it with an empty
     * string; the join on drug_id is then the only filter, and names sort case-insensitively.
     */
    public final static String SQL_DRUG_SUMMARY = "select d.drug_id, d.title name, g.title generic_name\n" +
	    										  "  from drug_idx d, drug_generic_name g\n" +
	    										  " where d.drug_id = g.drug_id\n" +
	    										  "   in-clause\n" +
	    										  " order by lower(d.title)";
   
    /**
     * The token is already inside parentheses, so fetchDrugDetails substitutes one bare id: 42
     * gives "d.drug_id in ( 42 )".
     */
    private final static String SQL_DRUG_DETAIL = "select d.drug_id, d.title name, g.title generic_name\n" +
    		  										  "  from drug_idx d, drug_generic_name g\n" +
    		  										  " where d.drug_id = g.drug_id\n" +
    		  										  " and d.drug_id in ( in-clause )\n" +
    		  										  " order by lower(d.title)";
    
	/**
	 * The token is glued to the column name because makeInClause output starts with a space: ids 5
	 * and 9 give "WHERE drug_id IN (5,9)". DISTINCT makes drugs that share a screening item yield
	 * that id once.
	 */
	static final String SQL_GET_SCREEN_ITEMS = "SELECT DISTINCT screening_item_id" +
	   " FROM int_drug_ingredients WHERE drug_idin-clause";
	
	/**
	 * String.replace substitutes every occurrence, so both sides of each xref pair are limited to
	 * the same id list. The CASE puts the two ingredient names in alphabetical order, so a pair
	 * gets the same title whichever side each item is on. The ORDER BY then keeps equal titles
	 * adjacent within a severity, which fetchMultipleInteractionResults depends on.
	 */
	static final String SQL_MULTIPLE_INTERACTION = 
	"SELECT DISTINCT x.screening_item_id_1, x.screening_item_id_2, "
	+ "CASE WHEN s2.ingredient_name > s1.ingredient_name "
		+ "THEN (s1.ingredient_name || ' : ' || s2.ingredient_name)"
		+ "ELSE (s2.ingredient_name || ' : ' || s1.ingredient_name) "
	+ "END  AS title, "
	+ "x.doc_id, m.severity, m.evidence, m.onset, m.monograph, d.monograph "
	+ "FROM int_xref x, int_screen_items s1, int_screen_items s2, int_warn_mono m, int_mono d "
	+ "WHERE x.screening_item_id_1in-clause "
	+ "AND x.screening_item_id_2in-clause "
	+ "AND s1.screening_item_id = x.screening_item_id_1 "
	+ "AND s2.screening_item_id = x.screening_item_id_2 "
	+ "AND m.doc_id = x.doc_id AND d.doc_id = x.doc_id "
	+ "ORDER BY m.severity ASC, title ASC";
	
	/**
	 * Here only one side of a pair must be in the list. The second branch matches the list on side
	 * 2 and swaps s1 and s2, so a listed item always comes back as side 1. UNION drops rows that
	 * are identical across the branches. The ORDER BY keeps each title's rows together and orders
	 * them by doc and then gm, af and route, which the filters in fetchSingleInteractionResults
	 * read row by row.
	 */
	static final String SQL_SINGLE_INTERACTION = 
			"SELECT DISTINCT s1.screening_item_id AS screening_item_id_1, s1.gm_id AS gm_id_1, s1.gm_af_code AS gm_af_code_1, s1.route as route_1, s2.screening_item_id AS screening_item_id_2, s2.gm_id AS gm_id_2, s2.gm_af_code AS gm_af_code_2, s2.route AS route_2,"
			+ " x.doc_id, (s2.ingredient_name || ' : ' || s1.ingredient_name) AS title, m.severity, m.evidence, m.onset, m.monograph, d.monograph"
			+ " FROM int_xref x, int_screen_items s1, int_screen_items s2, int_warn_mono m, int_mono d"
			+ " WHERE x.screening_item_id_1in-clause"
			+ " AND s1.screening_item_id = x.screening_item_id_1"
			+ " AND s2.screening_item_id = x.screening_item_id_2"
			+ " AND m.doc_id = x.doc_id AND d.doc_id = x.doc_id"
			+ " UNION"
			+ " SELECT DISTINCT s1.screening_item_id AS screening_item_id_1, s1.gm_id AS gm_id_1, s1.gm_af_code AS gm_af_code_1, s1.route as route_1, s2.screening_item_id AS screening_item_id_2, s2.gm_id AS gm_id_2, s2.gm_af_code AS gm_af_code_2, s2.route AS route_2,"
			+ " x.doc_id, (s2.ingredient_name || ' : ' || s1.ingredient_name) AS title, m.severity, m.evidence, m.onset, m.monograph, d.monograph"
			+ " FROM int_xref x, int_screen_items s1, int_screen_items s2, int_warn_mono m, int_mono d"
			+ " WHERE x.screening_item_id_2in-clause"
			+ " AND s1.screening_item_id = x.screening_item_id_2"
			+ " AND s2.screening_item_id = x.screening_item_id_1"
			+ " AND m.doc_id = x.doc_id AND d.doc_id = x.doc_id"
			+ " ORDER BY title ASC, x.doc_id ASC, gm_id_1 ASC, gm_af_code_1 ASC, route_1 ASC, gm_id_2 ASC, gm_af_code_2 ASC, route_2 ASC";
	
	static final  String OP_TOKEN = "operator";
	static final String IN_CLAUSE_TOKEN = "in-clause";

	static final String KEY_LAST_UPDATE = "last_update";
	static final String KEY_EULA = "asked_eula";
	
	/**
	 * These maps are shared by every instance and stay null until an interaction fetch loads them
	 * under the class lock.
	 */
	static Map<Integer,String> mapSeverityDescriptions;
    static Map<Integer,String> mapOnsetDescriptions;
    static Map<Integer,String> mapEvidenceDescriptions;
    
    static final String KEY_LAST_LOG_ACTIVITY = "last_log_activity";
	    
    //CustomerAccessDao
    CustomerAccessDaoImpl customerAccessDao;

    //SubscriptionDao
    SubscriptionDaoImpl subscriptionDao;
    
    //customer-type dao
    CustomerTypeDaoImpl customerTypeDao; 
    
    /**
     * Each delegate receives the base class's context as it stands during construction, plus the
     * same preferences name, this class's simple name, so all three share one preferences name.
     */
    public InteractionsDaoImpl()
    {
    	//customer access
    	customerAccessDao = new CustomerAccessDaoImpl();
    	customerAccessDao.setContext(context);
    	customerAccessDao.setPreferencesName(this.getClass().getSimpleName());
    	
    	//subscription
    	subscriptionDao = new SubscriptionDaoImpl();
    	subscriptionDao.setContext(context);
    	subscriptionDao.setPreferencesName(this.getClass().getSimpleName());
    	
    	//customer type
    	customerTypeDao = new CustomerTypeDaoImpl();
    	customerTypeDao.setContext(context);
    	customerTypeDao.setPreferencesName(this.getClass().getSimpleName());
    }
    
    @Override
    public String getCryptorPackage()
    {
    	return "com.torleno.druginteractionsnative";
    }

	@Override
	protected String getDbAssetName() 
	{
		return DB_ASSET_NAME;
	}

	@Override
	protected String getDbFilePath() 
	{
		return DB_FILE_PATH;
	}

	@Override
	protected String getDbFileName() 
	{
		return DB_FILE_NAME;
	}
	
	@Override
	protected String getAboutTablename()
	{
		return "app_about";
	}

    @Override
	protected DaoException newDaoException(String message, Throwable e) 
	{
		return new InteractionsDaoException(message, e);
	}
	
	@Override
	public void setContext(Context context)
	{
		// The base class stores the context first, and the delegates then get the stored
		// this.context, so they follow every later context change.
		super.setContext(context);
		customerAccessDao.setContext(this.context);
		subscriptionDao.setContext(this.context);
		customerTypeDao.setContext(this.context);
	}
	
	@Override
	protected void initCryptor() {
		// Only the customer-access and subscription delegates receive the cryptor; the methods
		// that forward to them call initCryptor first for this reason.
		super.initCryptor();
		customerAccessDao.setCryptor(cryptor);
		subscriptionDao.setCryptor(cryptor);
		}

	/**
	 * The null check makes the load happen once per process; fetchInteractionResults calls the
	 * three init methods under the class lock, so two threads cannot both load.
	 */
	void initOnsetDescriptions()  throws SQLiteException
	{
		if (mapOnsetDescriptions == null)
		{
			mapOnsetDescriptions = fetchDict(SQL_ONSET_DESCRIPTIONS);
		}
	}

	void initSeverityDescriptions() throws SQLiteException
	{
		if (mapSeverityDescriptions == null)
		{
			mapSeverityDescriptions = fetchDict(SQL_SEVERITY_DESCRIPTIONS);
		}
	}

	void initEvidenceDescriptions() throws SQLiteException
	{
		if (mapEvidenceDescriptions == null)
		{
			mapEvidenceDescriptions = fetchDict(SQL_EVIDENCE_DESCRIPTIONS);
		}
	}

	/**
	 * Reads every row into a new map. A repeated id keeps the last description read, and an empty
	 * table gives an empty map. It uses sqlDb as the caller opened it.
	 */
	Map<Integer,String> fetchDict(final String sql) throws SQLiteException
	{
		Map<Integer,String> map = new HashMap<Integer, String>();

		Cursor c = sqlDb.rawQuery(sql, null);
		while (c.moveToNext()) 
		{
			int code = c.getInt(0);
			String desc = c.getString(1);
			map.put(code, desc);
		}
		c.close();
		return map;
	}

	/**
	 * Reads the static map directly, so it only has entries after an interaction fetch has loaded
	 * the dictionaries.
	 */
	public static String getSeverityDescription(int severityCode) 
	{
		return mapSeverityDescriptions.get(severityCode);
	}


	@Override
	public List<DrugSummaryInfo> fetchDrugSummary(final String summaryQuery) {
				
		String sql = SQL_DRUG_SUMMARY.replace(IN_CLAUSE_TOKEN, "");
		
		return fetchDrugSummaryQuery(sql);
	}


	/**
	 * Writes a comma after each value except the last: [5, 9, 12] gives " IN (5,9,12)". The
	 * leading space lets the result sit right after a column name.
	 */
	String makeInClause(List<Long> values)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(" IN (");
		
		//append the ids + commas are necessary.
		int cnt = 0;
		for(Long i:values)
		{
			sb.append(String.valueOf(i));
			
			if(cnt < (values.size()-1))
			{
				sb.append(",");
			}
			cnt++;
		}
		
		//close
		sb.append(")");
		
		return sb.toString();
	}


	/**
	 * Opens the database and maps columns 0, 1 and 2 to id, name and generic name. The finally
	 * block closes the database whether the query succeeds or a SQLiteException is wrapped and
	 * rethrown.
	 */
	List<DrugSummaryInfo> fetchDrugSummaryQuery(final String sql) {

		Log.i(this.getClass().getSimpleName(), "summary query= "+ sql);

        //return value
        List<DrugSummaryInfo> list = new ArrayList<DrugSummaryInfo>();

        //open database
        open();

        try
        {
	        //query
	        Cursor c = sqlDb.rawQuery(sql, null);
	
	        //iterate cursor
	        while (c.moveToNext())
	        {
	        	DrugSummaryInfo item = new DrugSummaryInfo();
	
	            //id
	            item.setId(c.getLong(0));
	
	            //name
	            item.setName(c.getString(1));
	            
	            //generic
	            item.setGenericName(c.getString(2));
	            
	            //push onto list
	            list.add(item);
	        }
	        
	        //close cursor
	        c.close();
        }
        catch(SQLiteException e)
        {
        	throw new InteractionsDaoException("fetch drug summary", e);
        }
        finally
        {
        	//close database
        	close();
        }
        
        Log.i(this.getClass().getSimpleName(), "drug list size= "+ list.size());

        return list;
	}

	@Override
	public List<InteractionResultInfo> fetchInteractionResults(final List<Long> selectedIds) {

		Log.i(this.getClass().getSimpleName(), "fetchInteractionResults()");
        //return value
        List<InteractionResultInfo> list = new ArrayList<InteractionResultInfo>();
		
		List<Long> screeningIdList = new ArrayList<Long>();

        //open database
        open();

        try
        {
        	//start a transaction
        	Log.i(this.getClass().getSimpleName(), "beginTransaction()");
			// The transaction covers the dictionary loads and both queries. It is marked
			// successful only on the normal path, and endTransaction runs in finally before
			// close() so it ends while the database is still open.
			sqlDb.beginTransaction();

            // The lock is on the class object, not the instance, because the dictionary maps are
            // static and shared.
            synchronized(InteractionsDaoImpl.class)
            {
                //initialize dictionaries
                initOnsetDescriptions();
                initSeverityDescriptions();
                initEvidenceDescriptions();
            }

            //get associated screening items
        	String sql = SQL_GET_SCREEN_ITEMS.replace(IN_CLAUSE_TOKEN, makeInClause(selectedIds));        
            Cursor c = sqlDb.rawQuery(sql, null);
            Log.i(this.getClass().getSimpleName(), "cursor count"+c.getCount());
            while (c.moveToNext()) {
                Long screeningItemId = c.getLong(0);
                screeningIdList.add(screeningItemId);
            }
            c.close();
            Log.i(this.getClass().getSimpleName(), "screening item list size= "+ screeningIdList.size());

            // With no screening items, no interaction query runs and the empty list is returned.
            // The branch counts selected drugs, not screening items, so one drug with three
            // screening items still takes the single path.
            if(screeningIdList.size() > 0)
            {
            	if(selectedIds.size() == 1)
            	{
            		list = fetchSingleInteractionResults(screeningIdList);
            	}
            	else
            	{
                	list = fetchMultipleInteractionResults(screeningIdList);
            	}
            }
            
            sqlDb.setTransactionSuccessful();
        }
        catch(SQLiteException e)
        {
        	Log.i(this.getClass().getSimpleName(), "SQLiteException");
        	throw new InteractionsDaoException("fetch results", e);
        }
        finally
        {
        	Log.i(this.getClass().getSimpleName(), "Finally");
			sqlDb.endTransaction();
        	close();
        }
        
        //summarize
        if(list != null) Log.i(this.getClass().getSimpleName(), "interaction results size= "+ list.size());
		
		return list;
	}

	/**
	 * Turns each row into a result with labels looked up in the dictionaries. A row is dropped if
	 * both sides are the same screening item or if its camel-cased title equals the previous row's
	 * title, so only the first row of each run of equal titles can be kept.
	 */
	List<InteractionResultInfo> fetchMultipleInteractionResults(final List<Long> screeningIdList) throws SQLiteException 
	{
		Log.i(this.getClass().getSimpleName(), "fetchMultipleInteractionResults()");

        //return value
        List<InteractionResultInfo> list = new ArrayList<InteractionResultInfo>();

        //get interaction rset
    	String sql = SQL_MULTIPLE_INTERACTION.replace(IN_CLAUSE_TOKEN, makeInClause(screeningIdList));        
        Cursor c = sqlDb.rawQuery(sql, null);
        String priorTitle = null;
        while (c.moveToNext())
        {
        	InteractionResultInfo item = new InteractionResultInfo();
        	item.setScreeningItem1Id(c.getLong(0));			//screening item1
        	item.setScreeningItem2Id(c.getLong(1));			//screening item2
        	item.setTitle(toCamelCase(c.getString(2))); 	//title
        	item.setId(c.getLong(3));                       //doc-id
        	item.setSeverity(c.getInt(4));					//severity id
        	item.setSeverityDescription(mapSeverityDescriptions.get(item.getSeverity()));			//severity desc
        	item.setDocQualityDescription(mapEvidenceDescriptions.get(c.getInt(5)));				//evidence desc
        	item.setOnsetDescription(mapOnsetDescriptions.get(c.getInt(6)));  						//onset desc
        	item.setEffect(c.getString(7));				//effect
        	item.setDetails(c.getString(8));			//details
        	
        	//screening item 1 should NEVER equal screening item #2
        	if(item.getScreeningItem1Id() != item.getScreeningItem2Id())
        	{
            	if(priorTitle == null || !priorTitle.equals(item.getTitle()))
            	{
            		list.add(item);
            	}
            }
        	
        	// priorTitle is updated for dropped rows too, so a run of equal titles is collapsed
        	// even when its first row was rejected for having equal sides.
        	priorTitle = item.getTitle();
        }
        c.close();
		
		return list;
	}
	
	/**
	 * Pairs a GMAF with a route and is equal only when both match. The hash is the GMAF hash plus
	 * the route, which keeps it consistent with equals.
	 */
	class GMAFRoute {
		
		public GMAFRoute(GMAF gmAf, int route) {
			this._gmAf = gmAf;
			this._route = route;
		}
		
		GMAF _gmAf;
		int _route;
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof GMAFRoute) {
				GMAFRoute other = (GMAFRoute) o;
				return this._gmAf.equals(other._gmAf)
					&& this._route == other._route;
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			return this._gmAf.hashCode() + _route;
		}

	}
	
	/**
	 * Equality uses both the gm id and the af code. The hash is (gmId << 8) + afCode, so gm 3 with
	 * af 2 gives 770. ArrayList.contains finds entries through equals.
	 */
	class GMAF {
		
		public GMAF(int gmId, int gmAfCode) {
			this._gmId = gmId;
			this._gmAfCode = gmAfCode;
		}
		
		int _gmId;
		int _gmAfCode;
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof GMAF) {
				GMAF other = (GMAF) o;
				return this._gmId == other._gmId
					&&this._gmAfCode == other._gmAfCode;
			}
			return false;
		}
		
		@Override 
		public int hashCode() {
			return (this._gmId << 8) + this._gmAfCode; 
		}

	}
	
	/**
	 * Decodes each row of the union query, applies the route, gm/af, direction and same-item
	 * checks in turn, and keeps a row only if no check clears its add flag; the kept results are
	 * then sorted.
	 */
	List<InteractionResultInfo> fetchSingleInteractionResults(
			final List<Long> screeningIdList) throws SQLiteException 
	{
		Log.i(this.getClass().getSimpleName(), "fetchSingleInteractionResults()");

        //return value
        List<InteractionResultInfo> list = new ArrayList<InteractionResultInfo>();
        
        /* SQL_SINGLE_INTERACTION unions two nearly identical selects; the second one matches
        on x.screening_item_id_2 instead of x.screening_item_id_1 and swaps the sides, so rows
        can appear in both directions. The loop below skips the duplicates. */
          
        //get interaction rset
    	String sql = SQL_SINGLE_INTERACTION
    		.replace(IN_CLAUSE_TOKEN, makeInClause(screeningIdList));
    		
    	Cursor c = sqlDb.rawQuery(sql, null);
        
    	// Both addedGmafs and prevGmafRoute describe only the current document and are reset
    	// whenever the doc id changes.
    	List<GMAF> addedGmafs = new ArrayList<GMAF>();
    	long docId = 0;
        GMAFRoute prevGmafRoute = null;
        
        while (c.moveToNext())
        {
        	long screeningItem1Id = c.getLong(0);
        	int gmId1 = c.getInt(1);
        	int gmAfCode1 = c.getInt(2);
        	int route1 = c.getInt(3);
        	long screeningItem2Id = c.getLong(4);
        	int gmId2 = c.getInt(5);
        	int gmAfCode2 = c.getInt(6);
        	int route2 = c.getInt(7);
        	long docId2 = c.getLong(8);
        	String title = toCamelCase(c.getString(9));
        	int severity = c.getInt(10);
        	int evidence = c.getInt(11);
        	int onset = c.getInt(12);
        	String effect = c.getString(13);
        	String details = c.getString(14);
        	boolean add = true;
        	
        	// For side 1, the first gm/af seen in a document sets the route. Given rows (gm 10, af
        	// 1, route 2), (10,1,2), (10,1,3), (11,0,2), the first sets prev, the second matches
        	// and is kept, the third has the same gm/af on another route and is dropped without
        	// moving prev, and the fourth has a new gm/af and becomes prev.
        	GMAFRoute gmafRoute = new GMAFRoute(new GMAF(gmId1, gmAfCode1), route1);
        	// docId starts at 0, so the first row resets state that is already empty. The reset
        	// assumes a document's rows are contiguous, and the ORDER BY only makes that hold
        	// within one title.
        	if (docId != docId2) {
        		addedGmafs.clear();
        		prevGmafRoute = null;
        	}
        	docId = docId2;
        	
        	//first gmaf
        	if (prevGmafRoute != null) {
        		/*
        		within one document, a gm/af is only shown for the
        		route it first appeared with
         		*/
	        	if (gmafRoute.equals(prevGmafRoute)) {
	        		//gm and route can match. display
	        		add = true;
	        	} else if (gmafRoute._gmAf.equals(prevGmafRoute._gmAf)) {
	        		//if gm/af matches, but routes don't match: DO NOT display
	        		add =  false;
	        	} else {
	        		//otherwise display
	        		prevGmafRoute = gmafRoute;
	        	}
        	} else {
        		// The first row of a document always sets prev and passes the route check.
        		prevGmafRoute = gmafRoute;
        	}
        	
        	//second gmaf
        	GMAF gmaf2 = new GMAF(gmId2, gmAfCode2);
        	
        	// For side 2, rows with af code 0 are recorded, and a later row with the same gm id
        	// and a nonzero af is dropped once (gm, 0) is recorded. (20,0) then (20,3) drops the
        	// second, while (20,3) then (20,0) keeps both. Routes play no part here.
        	if (gmAfCode2 == 0) {
        		//can display all routes for initial gm
        		addedGmafs.add(gmaf2);
        	} else if (addedGmafs.contains(new GMAF(gmId2, 0))) {
        		//an existing gm entry exists. skip the result for a single drug
        		add = false;
        	} else {
        		//otherwise display
        		addedGmafs.add(gmaf2);
        	}
        	
        	//both items selected: keep only one direction
        	if(screeningIdList.contains(screeningItem1Id) && screeningIdList.contains(screeningItem2Id))
        	{
	        	// When both items are in the selected list, a pair can come back from both union
	        	// branches; only the direction with the smaller id first is kept, so for items 7
	        	// and 4, (4,7) stays and (7,4) goes.
	        	if(screeningItem1Id > screeningItem2Id) 
	        	{
	        		//skip
	        		add = false;
	        	}
        	}
        	//screening item 1 should NEVER equal screening item #2
        	if(screeningItem1Id == screeningItem2Id)
        	{
        		//skip
        		add = false;
        	}
        	
        	//skip if gms are equal and af1 is zero
        	if (gmId2 == gmId1 && gmAfCode1 == 0) {
        		// Each check can only clear add, so a row that fails any one of them is dropped.
        		add = false;
        	}
        	
        	if (add) {
        		
            	//create object and add to array
            	InteractionResultInfo item = new InteractionResultInfo();
            	
            	//1st screening item
            	item.setScreeningItem1Id(screeningItem1Id);
            	item.setGmId1(gmId1);
            	item.setGmAfCode1(gmAfCode1);
            	item.setRoute1(route1);

            	//2nd screening item
            	item.setScreeningItem2Id(screeningItem2Id);
            	item.setGmId2(gmId2);
            	item.setGmAfCode2(gmAfCode2);
            	item.setRoute2(route2);
            	
            	//summary
            	item.setTitle(title); 	   									//title
            	item.setId(docId);                     						//doc-id
            	item.setSeverity(severity);									//severity id
            	// A code missing from a dictionary leaves a null description.
            	item.setSeverityDescription(mapSeverityDescriptions.get(severity));	//severity desc
            	item.setDocQualityDescription(mapEvidenceDescriptions.get(evidence));		//evidence desc
            	item.setOnsetDescription(mapOnsetDescriptions.get(onset));  					//onset desc
            	item.setEffect(effect);										//effect
            	item.setDetails(details);									//details
            	
            	list.add(item);
        	}
        }
        c.close();
        
        if(list.size() > 0) 
        {
        	// The returned order comes from InteractionResultInfo's natural ordering; the SQL
        	// order matters only for the filtering above.
        	Collections.sort(list);
        }
        
        return list;
	}

	@Override
	public String fetchLastUpdate() {
		
		return fetchKeyValue(KEY_LAST_UPDATE);
	}

	@Override
	public void persistLastUpdate(final String lastUpdate) {
		
		// Reads the stored value first and passes it to persistKeyValue with the new one; the EULA
		// and log-activity setters follow the same pattern.
		String priorValue = fetchLastUpdate();
		persistKeyValue(KEY_LAST_UPDATE, lastUpdate, priorValue);
	}


    @Override
    public String fetchCurrentPassword()
    {
    	initCryptor();
    	return customerAccessDao.fetchCurrentPassword();
    }

    @Override
    public void persistCurrentPassword(String password)
    {
    	initCryptor();
    	customerAccessDao.persistCurrentPassword(password);
    }

    @Override
    public CustomerPassword fetchPasswordDetail(final String customerId) 
    {
    	// A null id returns null without opening the database.
    	if(customerId == null) return null;
    	
    	//open database
    	this.open();

    	//get password-detail
    	try
		{
    		// The delegate works on the already opened sqlDb, and finally closes it after the
    		// return value is computed.
    		return customerAccessDao.fetchPasswordDetail(sqlDb, customerId);
		}
		catch(SQLiteException e)
		{
			throw new InteractionsDaoException("fetch password detail", e);
		}
		finally
		{
			this.close();
		}
    }    

    @Override
	public void persistPasswordExpiration(final String customerId) 
    {
    	// A null id does nothing and opens nothing.
    	if(customerId == null) return;
    	
    	//open database
    	this.open();

    	//persist password expiration
    	try
		{
    		 customerAccessDao.persistPasswordExpiration(sqlDb, customerId);
		}
		catch(SQLiteException e)
		{
			throw new InteractionsDaoException("persist password expiration for "+customerId, e);
		}
		finally
		{
			this.close();
		}
	}


	@Override
	public SubscriptionDetails fetchSubscription() 
	{
    	// initCryptor runs first so the subscription delegate has a cryptor before it reads.
    	initCryptor();
		return subscriptionDao.fetchSubscription();
	}

	@Override
	public void persistSubscription(SubscriptionDetails subscription) 
	{
		initCryptor();
		subscriptionDao.persistSubscription(subscription);
	}
	
	
	//ApplicationStateDao
	
	@Override
	public boolean fetchAskedAboutEula() {
		// The flag is stored as the text "true" or "false". A missing value, or any text other
		// than "true", reads as false.
		boolean eulaAsked = false;
		final String value = fetchKeyValue(KEY_EULA);
		if(value != null)
		{
			eulaAsked = value.equals(String.valueOf(true));
		}
		return eulaAsked;
	}

	@Override
	public void persistAskedAboutEula(boolean eulaAsked) {
        final String value = fetchKeyValue(KEY_EULA);
        // String.valueOf writes "true" or "false", which is the form fetchAskedAboutEula compares
        // against.
        persistKeyValue(KEY_EULA, String.valueOf(eulaAsked), value);		
	}

	public String fetchLastLogActivity() 
	{
		return fetchKeyValue(KEY_LAST_LOG_ACTIVITY); 
	}

	public void persistLastLogActivity(String logTime) 
	{
		final String value = fetchKeyValue(KEY_LAST_LOG_ACTIVITY);
		persistKeyValue(KEY_LAST_LOG_ACTIVITY, logTime, value);
	}

	@Override
	public List<String> fetchWhatsNewAdded() {
		// Returns a new empty mutable list on each call.
		return new ArrayList<String>(); //empty
	}

	@Override
	public List<String> fetchWhatsNewDeleted() {
		return new ArrayList<String>(); //empty
	}

	//customertype dao
	@Override
	public String fetchCustomerType()
	{
		// Forwards without initCryptor, since the customer-type delegate is never given a cryptor.
		return customerTypeDao.fetchCustomerType();
	}
	
	@Override
	public void persistCustomerType(final String customerType)
	{
		customerTypeDao.persistCustomerType(customerType);
	}
	
	@Override
	public boolean wasExpirationTextShownToday(final Context context) {
		initCryptor();
		// Passes the caller's context through, not this.context.
		return customerAccessDao.wasExpirationTextShownToday(context);
	}
	
	@Override
	public void markExpirationTextShownToday(final Context context) {
		initCryptor();
		customerAccessDao.markExpirationTextShownToday(context);
	}
	
	/**
	 * Capitalises each space-separated token and lowercases the rest of it: "ASPIRIN : WARFARIN"
	 * becomes "Aspirin : Warfarin".
	 */
	private static String toCamelCase(String string) {
		if (string == null) return null;
        StringBuilder sb = new StringBuilder(string.length());
        for (String token : string.split(" "))
        {
            if (!token.isEmpty())
            {
                sb.append(token.substring(0, 1).toUpperCase());
                sb.append(token.substring(1).toLowerCase());
            }
            // A space is added while the builder is shorter than the input. In the example the
            // lengths go 7, 8, 9, 10 and reach 18 after the last token, so no trailing space is
            // written.
            if (sb.length() != string.length()) 
            {
                sb.append(" ");
            }
        }
        return sb.toString();
    }

	@Override
	public List<DrugSummaryInfo> fetchDrugDetails(long id) {
		
		//open database
        open();

		// The id is written as its decimal text inside the parentheses that SQL_DRUG_DETAIL
		// already has.
		String sql = SQL_DRUG_DETAIL.replace(IN_CLAUSE_TOKEN, String.valueOf(id));
		List<DrugSummaryInfo> list = new ArrayList<DrugSummaryInfo>();
		
        try
        {
	        Cursor c = sqlDb.rawQuery(sql, null);
	        while (c.moveToNext())
	        {
	        	DrugSummaryInfo item = new DrugSummaryInfo();
	
	            item.setId(c.getLong(0));
	            item.setName(c.getString(1));
	            item.setGenericName(c.getString(2));
	
	            //push onto list
	            list.add(item);
	        }
	        
	        //close cursor
	        c.close();
        }
        catch(SQLiteException e)
        {
        	throw new InteractionsDaoException("fetch drug result", e);
        }
        finally
        {
        	//close database
        	close();
        }
        
        Log.i(this.getClass().getSimpleName(), "drug list size= "+ list.size());
        
        return list;
	}


}
