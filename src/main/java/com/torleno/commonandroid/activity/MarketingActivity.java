/*
 * Shows a full-screen marketing page when activityNeeded reports it hasn't been shown today: a
 * splash image above two buttons, one opening a URL the subclass supplies and one closing the
 * page. The date it was last shown and a splash rotation index are kept in a SharedPreferences
 * file the subclass names. onCreate records today's date right away, so any later activityNeeded
 * call that day returns false, even if the user leaves without tapping a button.
 */
package com.torleno.commonandroid.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.StateSet;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.commonandroid.widget.TorlenoBlueButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 
 *         Shows an interstitial marketing page. 
 */
public abstract class MarketingActivity extends Activity  {

	static final String LOGTAG = "MarketingActivity";

	/**
	 * Dates are stored and compared as text in this pattern, formatted with Locale.US so the
	 * result doesn't depend on the device locale.
	 */
	static final String DATE_FORMAT = "MM/dd/yyyy";

	Button takeMeThereButton;

	Button enterAppButton;

	static final String KEY_LAST_SHOWN = "marketing_last_shown";

	static final String KEY_ROTATION_INDEX = "marketing_rotation_index";

	/**
	 * Fixed view ids used by the RelativeLayout rules below; the Take Me There and Enter
	 * Application ids work out to 102 and 103.
	 */
	static final int VIEW_ID_CENTER = 100;

	static final int VIEW_ID_SPLASH = 101;

	static final int VIEW_ID_TAKE_ME_THERE = VIEW_ID_SPLASH + 1;

	static final int VIEW_ID_ENTER_APP = VIEW_ID_SPLASH + 2;

	static boolean shown = false;

	// the page is shown at most once a day
	public boolean activityNeeded(Context context) {
		return ! wasShownToday(context);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(LOGTAG, "onCreate");
		super.onCreate(savedInstanceState);

		// The date is recorded at creation rather than on a button press, so leaving with Back
		// still counts as today's showing.
		markShownToday();
		final RelativeLayout layout = new RelativeLayout(this);

		// splash image
		final RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		ImageView logo = new ImageView(this);
		logo.setImageResource(getSplashResourceId());
		logo.setScaleType(ImageView.ScaleType.FIT_CENTER);

		logo.setId(VIEW_ID_SPLASH);
		logoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		logoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		logoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// The splash spans the full width and runs from the top down to the Take Me There button
		// added later; RelativeLayout resolves these rules by id, so adding the button afterwards
		// still works.
		logoParams.addRule(RelativeLayout.ABOVE, VIEW_ID_TAKE_ME_THERE);
		layout.addView(logo, logoParams);

		layout.setBackgroundColor(Color.rgb(16, 85, 140));

		// invisible anchor in the horizontal center; the buttons sit on either side of it
		final AppCompatTextView centerAnchor = new AppCompatTextView(this);
		centerAnchor.setVisibility(View.INVISIBLE);
		centerAnchor.setId(VIEW_ID_CENTER);
		RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		centerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.addView(centerAnchor, centerParams);

		// button height in pixels
		final float buttonHeightDip = 33;
		// 33 dp converted to pixels for this display; both buttons use this height.
		final int buttonHeightPixels = (int) new DeviceUtil().convertDeviceIndependentToPhysical(this, buttonHeightDip);

		takeMeThereButton = new TorlenoBlueButton(this); 
		takeMeThereButton.setText("Take Me There");
		final StateListDrawable stateListDrawable = new StateListDrawable();

		final Drawable pressedBGDrawable = new ColorDrawable(Color.argb(255, 0, 83, 176));
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedBGDrawable);
		final Drawable defaultBGDrawable = new ColorDrawable(Color.argb(255, 2, 113, 206));
		stateListDrawable.addState(StateSet.WILD_CARD, defaultBGDrawable);

		takeMeThereButton.setBackgroundColor(Color.WHITE);
		takeMeThereButton.setTextColor(Color.argb(255, 0, 113, 206));
		takeMeThereButton.setPadding(5, 0, 5, 0);
		takeMeThereButton.setId(VIEW_ID_TAKE_ME_THERE);
		takeMeThereButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMarketingPage();

			}
		});
		RelativeLayout.LayoutParams takeMeThereParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, buttonHeightPixels);
		takeMeThereParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		takeMeThereParams.addRule(RelativeLayout.LEFT_OF, VIEW_ID_CENTER);
		// The bottom margin is 15% of the display height, e.g. 300 pixels on a display 2000 pixels
		// tall. Enter Application copies this position through ALIGN_BOTTOM.
		final int marginBottom = (int) (0.15* new DeviceUtil().getDisplayHeight(this));
		takeMeThereParams.setMargins(0, 0, 0, marginBottom);

		layout.addView(takeMeThereButton, takeMeThereParams);

		// a button called "enter application", to click thru to the app.

		enterAppButton = new TorlenoBlueButton(this);
		enterAppButton.setText("Enter Application");
	
		enterAppButton.setBackgroundColor(Color.WHITE);
		enterAppButton.setTextColor(Color.argb(255, 0, 113, 206));
		enterAppButton.setPadding(5, 0, 5, 0);
		enterAppButton.setId(VIEW_ID_ENTER_APP);
		enterAppButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		RelativeLayout.LayoutParams enterAppParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, buttonHeightPixels);
		enterAppParams.addRule(RelativeLayout.ALIGN_BOTTOM, VIEW_ID_TAKE_ME_THERE);
		// Sits to the right of the invisible centre anchor, mirroring Take Me There on the left,
		// with a 25-pixel gap.
		enterAppParams.addRule(RelativeLayout.RIGHT_OF, VIEW_ID_CENTER);
		enterAppParams.setMargins(25, 0, 0, 0); // l t r b

		layout.addView(enterAppButton, enterAppParams);

		this.setContentView(layout);
	}



	@Override
	protected void onStart() {
		Log.i(LOGTAG, "onStart");
		super.onStart();
	}



	@Override
	protected void onStop() {
		Log.i(LOGTAG, "onStop");
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Calendar.getInstance uses the device's default time zone, so "today" changes at local
	 * midnight.
	 */
	public static String getTodaysDate() {

		final Calendar c = Calendar.getInstance();
		final Date d = c.getTime();
		return (new SimpleDateFormat(DATE_FORMAT, Locale.US)).format(d);
	}

	/**
	 * A missing key falls back to a default that isn't a date in this format, so a first run
	 * reports not shown.
	 */
	boolean wasShownToday(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(), MODE_PRIVATE);
		final String lastshown = prefs.getString(KEY_LAST_SHOWN, "");
		Log.i(LOGTAG, "last shown= " + lastshown);
		return getTodaysDate().equals(lastshown);
	}

	int fetchRotationIndex() {
		final SharedPreferences prefs = getSharedPreferences(getPreferencesName(), MODE_PRIVATE);
		return prefs.getInt(KEY_ROTATION_INDEX, 0);
	}

	void persistRotationIndex(int val) {
		final SharedPreferences prefs = getSharedPreferences(getPreferencesName(), MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(KEY_ROTATION_INDEX, val);
		// commit writes synchronously and returns whether it succeeded; that result is ignored
		// here.
		editor.commit();

	}



	void markShownToday() {
		final SharedPreferences prefs = getSharedPreferences(getPreferencesName(), MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KEY_LAST_SHOWN, getTodaysDate());
		editor.commit();
		Log.i(LOGTAG, "done markShownToday");
	}



	void showMarketingPage() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getMarketingUrl())));
	}



	protected abstract int getSplashResourceId();

	protected abstract String getPreferencesName();

	protected abstract String getMarketingUrl();



	/**
	 * The default null turns splash rotation off; a subclass returns a drawable name prefix to
	 * turn it on.
	 */
	protected String getSplashRotationPrefix() {
		return null;
	}



	/**
	 * Returns the drawable named by the prefix plus the stored index, then stores the index plus
	 * one. With prefix p and drawables p0 to p2, a stored 3 finds no p3, wraps to p0 and stores 1.
	 * Returns 0 when there is no prefix, and also when p0 itself is missing.
	 */
	protected int getNextSplashRotationResourceId() {
		final String splashRotationPrefix = getSplashRotationPrefix();
		if (splashRotationPrefix == null)
			return 0;
		int rotationIndex = fetchRotationIndex();
		String resourceName = getSplashRotationPrefix() + rotationIndex;
		int id = getResources().getIdentifier(resourceName, "drawable", getPackageName());
		// wrap around to the first image when the index runs past the last one
		if (id <= 0) {
			rotationIndex = 0;
			resourceName = getSplashRotationPrefix() + rotationIndex;
			id = getResources().getIdentifier(resourceName, "drawable", getPackageName());
		}
		Log.i(LOGTAG, "resource name= " + resourceName + ", id= " + id);
		++rotationIndex;
		persistRotationIndex(rotationIndex);
		return id;
	}



}
