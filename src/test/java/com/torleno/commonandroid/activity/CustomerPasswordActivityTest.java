/*
 * Drives the customer password screen end to end under Robolectric through the AppHost harness.
 * open() walks a fresh install through content download and the licence screen to the password
 * screen. enter() types a password and reads back the status line, and needed() asks a new
 * activity instance whether the screen would be shown again. The tests cover rejected and expired
 * passwords, the support and store links, how the accepted password is stored in the
 * "CustomerDrugsDaoImpl" preferences, and the once-a-day expiry notice. AppHost.setUp and tearDown
 * bracket every test.
 */
package com.torleno.commonandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import com.torleno.commonandroid.R;
import com.torleno.druginteractionsnative.customer.MainActivityCustomer.CustomerSearchActivity;
import com.torleno.druginteractionsnative.customer.MainActivityCustomer.DrugInteractionsCustomerPasswordActivity;

import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomerPasswordActivityTest {
	Context app;
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
		app = RuntimeEnvironment.getApplication();
		// These are the preferences the password DAO keeps its keys in, so tests can read or
		// delete a key directly and see how the screen reacts.
		prefs = app.getSharedPreferences("CustomerDrugsDaoImpl", Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		AppHost.tearDown();
	}

	/** First launch: content download, licence agreed, then the password screen (none saved yet). */
	CustomerPasswordActivity open() {
		AppHost.open(null);
		// Steps at most 300 times and clicks the licence Agree button whenever it is visible. The
		// loop ends once the password screen is on top or the step budget runs out, and runUntil
		// then returns that screen.
		for (int i = 0; i < 300 && !(AppHost.top().activity() instanceof DrugInteractionsCustomerPasswordActivity); i++) {
			AppHost.step();
			View agree = AppHost.top().activity().findViewById(R.id.btn_agree);
			if (agree != null && agree.isShown()) {
				agree.performClick();
			}
		}
		return AppHost.runUntil(DrugInteractionsCustomerPasswordActivity.class);
	}

	/**
	 * Returns the status text after one Continue tap, so an empty string means that entry showed
	 * no message.
	 */
	String enter(CustomerPasswordActivity screen, String password) {
		screen.passwordEntry.setText(password);
		screen.continueButton.performClick();
		return screen.statusMessage.getText().toString();
	}

	/**
	 * A bare instance is enough because activityNeeded only takes the context; its answer follows
	 * the saved preferences, as the tests show by editing them.
	 */
	boolean needed() {
		return new DrugInteractionsCustomerPasswordActivity().activityNeeded(app);
	}

	@Test
	public void rejectedEntriesKeepTheScreen() {
		CustomerPasswordActivity screen = open();
		// An empty entry leaves the status blank, and an unknown password gets PASSWORD_INCORRECT.
		assertEquals("", enter(screen, ""));
		assertEquals(CustomerPasswordActivity.PASSWORD_INCORRECT, enter(screen, "no-such-pass"));
		// The first entry of an ended password reports PASSWORD_EXPIRED and marks it expired in
		// the DAO. Entering it again then gets PASSWORD_INCORRECT, and the screen stays open
		// throughout.
		assertEquals(CustomerPasswordActivity.PASSWORD_EXPIRED, enter(screen, "ended-pass"));
		assertTrue(screen.dao.fetchPasswordDetail("ended-pass").isExpired());
		assertEquals(CustomerPasswordActivity.PASSWORD_INCORRECT, enter(screen, "ended-pass"));
		assertFalse(screen.isFinishing());

		screen.supportLink.performClick();
		AppHost.step();
		// The support link sends SUPPORT_URL as the first intent that leaves the app.
		assertEquals(Uri.parse(CustomerPasswordActivity.SUPPORT_URL), AppHost.external.get(0).getData());

		// The latest dialog must be the "App Discontinued" notice, and its positive button sends a
		// second outside intent with the market scheme.
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("App Discontinued", shadowOf(alert).getTitle().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.runUntil(null);
		assertEquals("market", AppHost.external.get(1).getData().getScheme());
	}

	@Test
	public void activePasswordIsKeptEncryptedAndSearchOpens() {
		CustomerPasswordActivity screen = open();
		assertEquals("", enter(screen, "active-pass"));
		// An accepted password finishes with RESULT_OK, after which the user reaches the customer
		// search screen.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		AppHost.actAsUser(true, "", CustomerSearchActivity.class);
		// The stored value differs from the typed text, yet the DAO reads back "active-pass", so
		// the password is kept in encoded form.
		assertNotEquals("active-pass", prefs.getString("last_used_password", null));
		assertEquals("active-pass", screen.dao.fetchCurrentPassword());
		assertFalse(needed());

		// The screen is needed again in each of these cases: an unknown password, a flagged one,
		// or no saved password at all.
		screen.dao.persistCurrentPassword("no-such-pass");
		assertTrue(needed());
		screen.dao.persistCurrentPassword("flagged-pass");
		assertTrue(needed());
		prefs.edit().remove("last_used_password").commit();
		assertTrue(needed());
	}

	@Test
	public void expiringPasswordIsNoticedOnceADay() {
		CustomerPasswordActivity screen = open();
		// The notice is EXPIRING_SOON filled with 2, yet the entry still succeeds with RESULT_OK.
		assertEquals(String.format(CustomerPasswordActivity.EXPIRING_SOON, 2), enter(screen, "expiring-pass"));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		AppHost.actAsUser(true, "", CustomerSearchActivity.class);
		assertFalse(needed());

		// Removing this flag makes the screen needed again, even though the same expiring password
		// is still saved.
		prefs.edit().remove("isDayCompletedForWarning").commit();
		assertTrue(needed());
	}
}
