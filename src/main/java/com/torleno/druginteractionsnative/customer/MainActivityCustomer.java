/*
 * Customer build of the main screen: it reuses MainActivity and swaps in customer-specific search,
 * data-access and password classes through the superclass's overridable hooks. It also adds a
 * password step. When another activity finishes, handleActivityCompletion may return
 * PASSWORD_REQUEST, and startNextActivity routes that code to the password screen. A failed or
 * cancelled password result closes the activity.
 */
package com.torleno.druginteractionsnative.customer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.torleno.commonandroid.activity.CustomerPasswordActivity;
import com.torleno.druginteractionsnative.activity.InfoActivity;
import com.torleno.druginteractionsnative.activity.MainActivity;
import com.torleno.druginteractionsnative.activity.SearchActivity;
import com.torleno.druginteractionsnative.db.InteractionsDaoImpl;

public class MainActivityCustomer extends MainActivity
{
	/**
	 * Request code shared by startPasswordActivity, the completion switch and startNextActivity,
	 * so the password result is recognised when it comes back.
	 */
	final static int PASSWORD_REQUEST = 10;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.i(getClass().getSimpleName(), "customer app running");
	}

	@Override
	protected int handleActivityCompletion(int requestCode, int resultCode, Intent intent)
	{
		Log.i(getClass().getSimpleName(), String.format("customer app requestId %d completed", requestCode));
		// Kept as 2 when the password activity returns RESULT_OK, so a successful password yields
		// the same value the default branch checks for below.
		int requestCode_continue = 2;
		
		switch (requestCode)
		{
		case PASSWORD_REQUEST:
		{
			if (resultCode != RESULT_OK)
			{
				finish();
				// The password was not accepted, so the activity is finished and -1 is returned;
				// -1 matches no case here.
				requestCode_continue = -1;
			}
			break;
		}
		default:
		{
			requestCode_continue = super.handleActivityCompletion(requestCode, resultCode, intent);
			// The password step is only inserted when the superclass returned 2 and the password
			// activity reports it is needed for this context. For example, a superclass result of
			// 2 becomes 10.
			if ((requestCode_continue == 2) && (new DrugInteractionsCustomerPasswordActivity().activityNeeded(this)))
			{
				requestCode_continue = PASSWORD_REQUEST;
			}
			break;
		}
		}

		return requestCode_continue;
	}

	@Override
	protected void startNextActivity(int requestCode)
	{
		switch (requestCode)
		{
		case PASSWORD_REQUEST:
			startPasswordActivity();
			break;
		default:
			super.startNextActivity(requestCode);
			break;
		}
	}

	protected Class getSearchActivityClass()
	{
		return CustomerSearchActivity.class;
	}

	protected Class getDrugsDaoClass()
	{
		return CustomerDrugsDaoImpl.class;
	}

	void startPasswordActivity()
	{
		Log.i(getClass().getSimpleName(), "startPasswordActivity");
		
		Intent intent = new Intent(this, DrugInteractionsCustomerPasswordActivity.class);
		startActivityForResult(intent, PASSWORD_REQUEST);
	}

	protected boolean logAppActivity()
	{
		return false;
	}

	public static class DrugInteractionsCustomerPasswordActivity extends CustomerPasswordActivity
	{
		/**
		 * The password screen reads through the same customer DAO class that the main activity
		 * uses in getDrugsDaoClass.
		 */
		protected Class getDaoClass()
		{
			return CustomerDrugsDaoImpl.class;
		}
		
		protected String getAppNameForPassword()
		{
			return null;
		}
	}

	public static class CustomerSearchActivity extends SearchActivity
	{
		protected Class getInfoActivityClass()
		{
			return InfoActivity.class;
		}
	}

	public static class CustomerDrugsDaoImpl extends InteractionsDaoImpl
	{
		@Override
		public String getCryptorPackage()
		{
			return "com.torleno.druginteractionsnative.customer";
		}
	}
}
