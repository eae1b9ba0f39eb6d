/*
 * Wraps one InteractionsDao and forwards every call to it, keeping a single drug-summary list that
 * all instances share. setSourceDao must run first, because it sets the source and casts it to the
 * metadata, application-state and customer-type interfaces. An interface stays null when the
 * source does not implement it, and calls that use a null interface fail. persistLastUpdate drops
 * the cached summary so the next fetchDrugSummary reads fresh data.
 */
package com.torleno.druginteractionsnative.db;

import android.content.Context;

import com.torleno.commonandroid.db.ApplicationStateDao;
import com.torleno.commonandroid.db.ContentMetadataDao;
import com.torleno.commonandroid.db.CustomerTypeDao;

import java.util.List;

public class CachedInteractionsDaoImpl implements InteractionsDao, ContentMetadataDao, ApplicationStateDao, CustomerTypeDao
{
	InteractionsDao sourceDao;
	ContentMetadataDao sourceMetaDao;
	ApplicationStateDao appStateDao;
	CustomerTypeDao customerTypeDao;

	/**
	 * Static, so one list is shared across all instances. Reads and writes happen only while
	 * holding the class lock.
	 */
	static List<DrugSummaryInfo> cachedSummary;

	@Override
	public void setContext(Context drugsContext)
	{
		// Only the metadata DAO receives the context. When the source does not implement
		// ContentMetadataDao, this field is null.
		sourceMetaDao.setContext(drugsContext);
	}
	
	public void setSourceDao(InteractionsDao daoImpl)
	{
		sourceDao = daoImpl;

		// Each cast is attempted on its own, so one source object can fill all three interface
		// fields.
		if (sourceDao instanceof ContentMetadataDao)
			sourceMetaDao = (ContentMetadataDao)sourceDao;
		if (sourceDao instanceof ApplicationStateDao)
			appStateDao = (ApplicationStateDao)sourceDao;
		if (sourceDao instanceof CustomerTypeDao)
			customerTypeDao = (CustomerTypeDao)sourceDao;
	}
	
	public String getDbPathname()
	{
		return sourceDao.getDbPathname();
	}

	public List<DrugSummaryInfo> fetchDrugSummary(String summaryQuery)
	{
		synchronized (CachedInteractionsDaoImpl.class)
		{
			// The first load wins. Later calls return the cached list even when they pass a
			// different summaryQuery.
			if (cachedSummary == null)
			{
				cachedSummary = sourceDao.fetchDrugSummary(summaryQuery);
			}
			// Read under the lock that clearCachedData takes too, so a clear cannot turn it null in between.
			return cachedSummary;
		}
	}

	public List<InteractionResultInfo> fetchInteractionResults(List<Long> drugIds)
	{
		return sourceDao.fetchInteractionResults(drugIds);
	}
	
	/**
	 * Static synchronized locks CachedInteractionsDaoImpl.class, the same monitor that
	 * fetchDrugSummary takes.
	 */
	public static synchronized void clearCachedData()
	{
		cachedSummary = null;
	}
	
	// Application wrapper
	
	public String fetchLastUpdate()
	{
		return sourceMetaDao.fetchLastUpdate();
	}

	public void persistLastUpdate(String lastUpdate)
	{
		sourceMetaDao.persistLastUpdate(lastUpdate);
		// A new last-update value means the content has changed, so the cached summary is dropped
		// and reloaded on the next fetchDrugSummary.
		clearCachedData();
	}

	public String fetchVersion()
	{
		return sourceMetaDao.fetchVersion();
	}

	public String fetchExpiration()
	{
		return sourceMetaDao.fetchExpiration();
	}
	
	public void persistExpiration(String value)
	{
		sourceMetaDao.persistExpiration(value);
	}

	public List<String> fetchWhatsNewAdded()
	{
		return sourceMetaDao.fetchWhatsNewAdded();
	}

	public List<String> fetchWhatsNewDeleted()
	{
		return sourceMetaDao.fetchWhatsNewDeleted();
	}

	public boolean fetchAskedAboutEula()
	{
		return appStateDao.fetchAskedAboutEula();
	}
	
	public void persistAskedAboutEula(boolean bAsked)
	{
		appStateDao.persistAskedAboutEula(bAsked);
	}
	
	public String fetchCustomerType()
	{
		return customerTypeDao.fetchCustomerType();
	}

	public void persistCustomerType(String type)
	{
		customerTypeDao.persistCustomerType(type);
	}

	@Override
	public List<DrugSummaryInfo> fetchDrugDetails(long drugId) {
		return sourceDao.fetchDrugDetails(drugId);
	}
}
