package com.torleno.druginteractionsnative.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.torleno.druginteractionsnative.db.DrugSummaryInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Adds IV Compatibility details of the selected drugs to intents.
 */

public class IntCompatibilityHelper {

	/**
	 * Placeholder IV drug name is a single space, not an empty string.
	 */
	private static final String SPACE = " ";
	
	private static final String ZERO = "0";
	
	private IntCompatibilityHelper() {

	}

	/**
	 * Static method to modify the list with IVCompatibility id, name and
	 * genericname
	 * 
	 * @param context
	 * @return the confirmed list, empty when no drug was found
	 */
	
	public static List<DrugSummaryInfo> getConfirmedDrugSummaryInfoList(Context context,
			List<DrugSummaryInfo> drugSummaryList) {
		// Each input drug adds exactly one entry, either a provider row or a placeholder; counter
		// counts the placeholders.
		List<DrugSummaryInfo> confirmedList = new ArrayList<DrugSummaryInfo>();
		DrugSummaryInfo summaryInfo;
		int counter = 0;
		for (int i = 0; i < drugSummaryList.size(); i++) {
			List<DrugSummaryInfo> multiInfoList = new ArrayList<DrugSummaryInfo>();
			String drugId = String.valueOf(drugSummaryList.get(i).getId());
			String drugName = String.valueOf(drugSummaryList.get(i).getName());
			Cursor cursor = null;
			try {

				// Drug id goes in as the selection and drug name as the sort-order argument. A
				// SecurityException is only logged, leaving cursor null so the drug gets a
				// placeholder.
				Uri uri = Uri.parse("content://com.torleno.ivcompatibilitynative.db.IVCompatibilityProvider");
				cursor = context.getContentResolver()
						.query(uri, null, drugId, null, drugName);
			} catch (SecurityException se) {
				Log.i("Drug-intraapp", "getConfirmedDrugSummaryInfoList: " + se);
			}

			if (cursor != null && cursor.getCount() > 0) 
			{
				// Columns are read by position: 0 IV drug name, 1 agent id, 2 value id, 3 IV id.
				// The selected drug's own id, name and generic name are copied onto every row.
				while (cursor.moveToNext()) {
					summaryInfo = new DrugSummaryInfo();
					summaryInfo.setIvDrugName(cursor.getString(0));
					summaryInfo.setAgentId(cursor.getInt(1));
					summaryInfo.setValueId(cursor.getString(2));
					summaryInfo.setIvId(cursor.getInt(3));
					summaryInfo.setId(drugSummaryList.get(i).getId());
					summaryInfo.setName(drugSummaryList.get(i).getName());
					summaryInfo.setGenericName(drugSummaryList.get(i)
							.getGenericName());
					multiInfoList.add(summaryInfo);
				}
				
			if (multiInfoList.size() > 0) 
			{
				// checking drug names are same or not
					// Among several rows, the first whose IV drug name equals the selected name
					// ignoring case is kept, otherwise the first row. Clearing multiInfoList inside
					// this loop is only valid because the loop breaks right after.
					for (DrugSummaryInfo summaryMember : multiInfoList) 
					{
						if (drugName.equalsIgnoreCase(summaryMember.getIvDrugName())) {
							multiInfoList.clear();
							multiInfoList.add(summaryMember);
							break;
						}
					}

					if (!multiInfoList.isEmpty())
						confirmedList.add(multiInfoList.get(0));
				} 
				// this else is for when drug is not present in database.
				else 
				{
						confirmedList.add(IntCompatibilityHelper.getConfirmedListWithBasicDetails(drugSummaryList.get(i)));
						counter++;
					}
			}
				// this else is for when drug is not present in compatibility
				// cursor
			else {
				confirmedList.add(IntCompatibilityHelper.getConfirmedListWithBasicDetails(drugSummaryList.get(i)));
				counter++;

				}
				if (cursor != null) cursor.close();
				
			}
				
			// If no drug matched, an empty list is returned instead of placeholders. Example: 3
			// drugs, 3 placeholders, counter 3, list cleared.
			if (drugSummaryList.size() == counter) {
				confirmedList.clear();
				}
		return confirmedList;
		}
	

	/**
	 * static DrugSummaryInfo from DrugSummaryInfo list with Basic details of
	 * DrugSummaryInfo.
	 * 
	 * @param drugSummaryInfo
	 * @return {@link DrugSummaryInfo}
	 */
	private static DrugSummaryInfo getConfirmedListWithBasicDetails(
			DrugSummaryInfo drugSummaryInfo) {
		// Agent id 0 and IV id 0 mark a drug without compatibility data; callers test agent id 0
		// and the single path tests IV id 0.
		DrugSummaryInfo info = new DrugSummaryInfo();
		info.setIvDrugName(SPACE);
		info.setAgentId(0);
		info.setValueId(ZERO);
		info.setIvId(Integer.parseInt(ZERO));
		info.setId(drugSummaryInfo.getId());
		info.setName(drugSummaryInfo.getName());
		info.setGenericName(drugSummaryInfo.getGenericName());
		return info;
	}

	/**
	 * @param context
	 * @param isconfirmDrug
	 * @param intent
	 * @param drugSummaryList
	 * @return The modified intent
	 */
	public static Intent getModifiedIntentForCompatibility(Context context,
			boolean isconfirmDrug, Intent intent, List<DrugSummaryInfo> drugSummaryList) {
		int counter = 0;
		// When confirming, the provider lookup replaces the list. Otherwise the list is used as
		// given, but emptied when every entry has agent id 0 (an empty input also ends up empty).
		// An empty list leaves the intent unchanged.
		if(isconfirmDrug) {
			drugSummaryList = IntCompatibilityHelper.getConfirmedDrugSummaryInfoList(context, drugSummaryList);
		}
		else {
			
			for (int i = 0; i < drugSummaryList.size(); i++) {
				
				if(drugSummaryList.get(i).getAgentId() == 0) {
					counter ++;
					
				}
				
			}
		
			if (counter == drugSummaryList.size()) {
				drugSummaryList = new ArrayList<DrugSummaryInfo>();
		}
		
		}
		return IntCompatibilityHelper.getCompatibilityIntent(context, intent, drugSummaryList, "isIVCompatibilitySingleAvailable");
		
	}
	
	/**
	 * @param context
	 * @param isconfirmDrug
	 * @param intent
	 * @param drugSummaryList
	 * @return The modified intent
	 */
	public static Intent getModifiedIntentForCompatibilityForMultiple(Context context,
			boolean isconfirmDrug, Intent intent, List<DrugSummaryInfo> drugSummaryList) {
		
		int counter = 0;
		
		// Same rules as the single variant; only the check key differs.
		if(isconfirmDrug) {
			drugSummaryList = IntCompatibilityHelper.getConfirmedDrugSummaryInfoList(context, drugSummaryList);
		}
		else 
		{
			for (int i = 0; i < drugSummaryList.size(); i++) {
				if(drugSummaryList.get(i).getAgentId() == 0) {
					counter ++;
				}
			}
	
			if (counter == drugSummaryList.size()) {
				drugSummaryList = new ArrayList<DrugSummaryInfo>();
			}
		}
		return IntCompatibilityHelper.getCompatibilityIntent(context, intent, drugSummaryList, "isIVCompatibilityMultipleAvailable");
		
	}
	
	/**
	 * Static method to start an activity with modified intent
	 * 
	 * @param context
	 * @param previousIntent
	 * @param drugSummaryInfo
	 */

	public static void startActivityAfterModifyingIntentForCompatibility(
			Context context, Intent previousIntent,
			List<DrugSummaryInfo> drugSummaryInfo) {
		// An instance is needed only because the task is an inner, non-static class.
		IntCompatibilityHelper helper = new IntCompatibilityHelper();
		MultipleCompatibilityIntentAsyncTask task = helper.new MultipleCompatibilityIntentAsyncTask(
				context, previousIntent, drugSummaryInfo);
		task.execute();

	}
	
	/**
	 * Returns the Intent best suited for the selected drug(s)
	 * 
	 * @param context
	 * @param intent
	 * @param drugSummaryList
	 * @return
	 */
	private static Intent getCompatibilityIntent(Context context,
			Intent intent, List<DrugSummaryInfo> drugSummaryList,
			String intent_check) {
		// Each field is joined with commas in list order, so position n of every string belongs to
		// the same drug. Example: ids 12 and 34 give "12,34".
		List<String> drugId = new ArrayList<String>();
		List<String> ivId = new ArrayList<String>();
		List<String> agentId = new ArrayList<String>();
		List<String> valueId = new ArrayList<String>();
		List<String> ivDrugName = new ArrayList<String>();
		List<String> drugName = new ArrayList<String>();
		List<String> genericName = new ArrayList<String>();
		if (drugSummaryList.size() > 0) 
		{
			for (DrugSummaryInfo summaryInfo : drugSummaryList) {
				drugId.add(String.valueOf(summaryInfo.getId()));
				ivId.add(String.valueOf(summaryInfo.getIvId()));
				agentId.add(String.valueOf(summaryInfo.getAgentId()));
				valueId.add(summaryInfo.getValueId());
				ivDrugName.add(summaryInfo.getIvDrugName());
				drugName.add(summaryInfo.getName());
				genericName.add(summaryInfo.getGenericName());
			}

			String drugIdString = TextUtils.join(",", drugId);
			String ivIdString = TextUtils.join(",", ivId);
			String agentIdString = TextUtils.join(",", agentId);
			String valueIdString = TextUtils.join(",", valueId);
			String ivDrugNameString = TextUtils.join(",", ivDrugName);
			String drugNameString = TextUtils.join(",", drugName);
			String genericNameString = TextUtils.join(",", genericName);
			
			// The four joined strings go to the provider as selection arguments. Any row sets
			// "isIVCompatibilityMultipleAvailable", none sets "ivCompatibilityMultipleSingleList";
			// both add the same drug extras.
			if(intent_check.equalsIgnoreCase("isIVCompatibilityMultipleAvailable")) {
				Cursor cursor = null;
				try {
	
				Uri uri = Uri.parse("content://com.torleno.ivcompatibilitynative.db.IVCompatibilityProvider");
				
				cursor = context.getContentResolver().query(uri, null, null, 
						new String[]{ivIdString, agentIdString, valueIdString, ivDrugNameString}, null);
				}
				catch (SecurityException se) {
	
					Log.i("drug-intra", "getCompatibilityIntent: " + se);
				}
				
				if (cursor != null && cursor.getCount() > 0) 
				{
					cursor.close();
					intent.putExtra("isIVCompatibilityMultipleAvailable", true);
					return getModifiedIntent(intent, drugIdString, drugNameString, genericNameString, ivIdString, agentIdString, valueIdString, ivDrugNameString);
				}
				else
				{
					if (cursor != null) cursor.close();
					intent.putExtra("ivCompatibilityMultipleSingleList", true);
					return getModifiedIntent(intent, drugIdString, drugNameString, genericNameString, ivIdString, agentIdString, valueIdString, ivDrugNameString);
				}
			}
			else if(intent_check.equalsIgnoreCase("isIVCompatibilitySingleAvailable")) {
				// for single
				if (Integer.parseInt(ivIdString) != 0) {
					
				// Reached only when the IV id string parses to a nonzero integer. Integer.parseInt
				// needs exactly one id, so this path expects a one-drug list.
				intent.putExtra("isIVCompatibilitySingleAvailable", true);
				return getModifiedIntent(intent, drugIdString, drugNameString, genericNameString, ivIdString, agentIdString, valueIdString, ivDrugNameString);
						
				}
			}
		}
		// Unchanged when the list is empty, the key matches neither branch, or the single IV id is
		// 0.
		return intent;

	}
	
	/**
	 * 
	 * @param intent
	 * @param drugIdString
	 * @param drugNameString
	 * @param genericNameString
	 * @param ivIdString
	 * @param agentIdString
	 * @param valueIdString
	 * @param ivDrugNameString
	 * @return
	 */
	private static Intent getModifiedIntent(Intent intent,
		String drugIdString, String drugNameString, String genericNameString,
		String ivIdString, String agentIdString, String valueIdString,
		String ivDrugNameString) {
		// All seven values are comma-joined strings in the same drug order.
		intent.putExtra("ivCompatibilityIvDrugId", drugIdString);
		intent.putExtra("ivCompatibilityIvDrugName", drugNameString);
		intent.putExtra("ivCompatibilityIvDrugGenericName", genericNameString);
		intent.putExtra("ivCompatibilityIvId", ivIdString);
		intent.putExtra("ivCompatibilityAgentId", agentIdString);
		intent.putExtra("ivCompatibilityValueId", valueIdString);
		intent.putExtra("ivCompatibilityName", ivDrugNameString);
		return intent;
	}
	
	/**
	 * An asynchronous {@link AsyncTask} class to perform the modification of
	 * the {@link Intent} for the selected list of drugs and then start the
	 * activity. The {@link AsyncTask} keeps the content provider queries off
	 * the UI thread.
	 */
	private class MultipleCompatibilityIntentAsyncTask extends
			AsyncTask<Void, Void, Intent> {
		/**
		 * Holds the Context until onPostExecute. The dialog is shown and dismissed on the UI
		 * thread.
		 */
		private ProgressDialog progressDialog;
		private Context context;
		private Intent intent;
		private List<DrugSummaryInfo> selectedDrugs;

		public MultipleCompatibilityIntentAsyncTask(Context context,
				Intent intent, List<DrugSummaryInfo> selectedDrugs) {
			this.context = context;
			this.intent = intent;
			this.selectedDrugs = selectedDrugs;

		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(context, "", "Please wait...");
		}

		@Override
		protected Intent doInBackground(Void... params) {
			// Both steps query content providers, so both stay on the background thread.
			List<DrugSummaryInfo> confirmedDrugs = IntCompatibilityHelper
					.getConfirmedDrugSummaryInfoList(context, selectedDrugs);
			return IntCompatibilityHelper.getCompatibilityIntent(
					context, this.intent, confirmedDrugs, "isIVCompatibilityMultipleAvailable");
		}

		@Override
		protected void onPostExecute(Intent intent) {
			// The dialog is dismissed before the next activity starts.
			progressDialog.dismiss();
			this.intent = intent;
			context.startActivity(this.intent);
		}

	}
}
