/*
 * Drives a drug search screen: it builds its view tree in code, loads every drug summary once
 * through a caching DAO wrapped around a DAO class passed in the launching intent, and filters
 * that in-memory list as the user types, after a short debounce. Two toggle tabs act as a pair
 * that swaps the list between search results and the drugs marked selected. Selection lives both
 * as a flag on each DrugSummaryInfo and in a map keyed by drug id, which is rebuilt from the flags
 * whenever the drug-list tab toggles. The selected set is forwarded to an interactions screen.
 * Creation and resume also run a content-expiry check, a dated discontinuation notice and a
 * marketing splash check.
 */
package com.torleno.druginteractionsnative.activity;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.torleno.commonandroid.R;
import com.torleno.commonandroid.activity.MarketingActivity;
import com.torleno.commonandroid.db.ContentMetadataDao;
import com.torleno.commonandroid.util.ContentMetadataUtil;
import com.torleno.commonandroid.util.DebugCommandProcessor;
import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.commonandroid.util.PrefUtil;
import com.torleno.commonandroid.widget.ShowHideViewAnimationHelper;
import com.torleno.commonandroid.widget.TabToggleButton;
import com.torleno.commonandroid.widget.TorlenoBlueButton;
import com.torleno.druginteractionsnative.db.CachedInteractionsDaoImpl;
import com.torleno.druginteractionsnative.db.DrugSummaryInfo;
import com.torleno.druginteractionsnative.db.InteractionsDao;
import com.torleno.druginteractionsnative.db.InteractionsDaoImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own listener for tab toggles, list taps, search text changes and the
 * keyboard action key, so each callback must tell its source apart or act on shared fields.
 */
public class SearchActivity extends Activity
   implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, TextWatcher, TextView.OnEditorActionListener {

	static final String	LOGTAG	= SearchActivity.class.getSimpleName();

    /**
     * Supplies the splash image, preference file name, rotation prefix and URL that the
     * MarketingActivity base needs; onResume asks it whether it must be shown.
     */
    public static class MyMarketingActivity extends MarketingActivity {

      @Override
      protected int getSplashResourceId() {
        // A rotation id of zero or below means no rotation image is available, so the bundled
        // marketing drawable is used instead.
        int nextSplashRotationResourceId = getNextSplashRotationResourceId();
        if (nextSplashRotationResourceId <= 0) {
          nextSplashRotationResourceId = com.thomson.druginteractions.R.drawable.marketing_screen;
        }
        return nextSplashRotationResourceId;
      }

      @Override
      protected String getPreferencesName() {
        return "marketingdruginteractions";
      }

      @Override
      protected String getSplashRotationPrefix() {
        return "marketingrotation";
      }

      @Override
      protected String getMarketingUrl() {
        return "https://support.example/request";
      }
    }

	/**
	 * Intent extra keys; INTERACTIONS_DAO_CLASS is read on creation and forwarded unchanged to the
	 * interactions and info screens.
	 */
	public static final String	INTERACTIONS_DAO_CLASS = "extra.interactions.dao.class";
	public static final String	DRUG_CLASS             = "extra.drug.class";
	public static final String 	MAIN_ACTIVITY_CLASS    = "extra.main.activity.class";

	/**
	 * Ids are set by hand so RelativeLayout rules can name a sibling by id even before that
	 * sibling is added, as the tab group does with the search box.
	 */
	static final int	VIEW_ID_SEARCH_FILTER  = 100;
	static final int	VIEW_ID_TAB_GROUP      = 101;
	static final int	VIEW_ID_TAB_DRUG_LIST  = 102;
	static final int	VIEW_ID_TAB_SELECTED_LIST = 103;
	static final int	VIEW_ID_LIST = 104;
	static final int	VIEW_ID_CLEAR_SEARCH = 105;
	static final int	VIEW_ID_CLEAR_SELECTED = 106;
	static final int	VIEW_ID_SHOW_INTERACTIONS = 107;
    static final int    VIEW_ID_BUTTON_GROUP = 108;

	static final int	MENU_ITEM_ID_INFO       = 1001;

	Typeface typeface;

	// database field
    InteractionsDao   interactionsDao;

	/**
	 * Filled from the intent extra, instantiated reflectively in initDatabase, and passed on in
	 * every outgoing intent.
	 */
	Class<InteractionsDaoImpl>	interactionsDaoClass;

	/**
	 * Master list loaded once; filtering never queries again, and the selected flag on these
	 * objects is what rebuildSelectedDrugsMap reads back.
	 */
	List<DrugSummaryInfo> allDrugsList;

	EditText         searchFilter;
	CompoundButton   tabDrugList;
	CompoundButton   tabSelectedDrugs;
	ListView         listView;
	LinearLayout     tabGroupLayout;
	LinearLayout 	 buttonGroupLayout;
	ImageButton      clearSearchButton;
    Button           clearSelectionsButton;
    Button           viewInteractionsButton;


	/**
	 * Created during construction on the main thread, so posted filter runs execute on the UI
	 * thread where the adapter may be touched.
	 */
	Handler                   searchFilterChangedHandler = new Handler();
	/**
	 * Holds the pending filter run so the next keystroke can cancel it.
	 */
	Runnable                  updateFilteredResultsCallback;
	DrugSummaryInfoListAdapter drugSummaryAdapter;
	SelectedDrugListAdapter    selectedDrugsAdapter;

	/**
	 * At most one entry per drug id, which is how a second entry sharing an id is detected in
	 * onItemClick.
	 */
	Map<Long, DrugSummaryInfo> selectedDrugsMap = new HashMap<Long, DrugSummaryInfo>();

	/**
	 * First visible row of the drug list, saved when switching to the selected tab and restored
	 * when switching back.
	 */
	int		lastFocusedElement = 0;

	// number of ms to wait before re-running the search query after a keyboard event
	static final int	FILTER_DELAY_MS = 250;

	// height of the tab toggles and buttons, in dip
	static final float	TOGGLE_HEIGHT_DIP = 33;

	// titles

	static final String	MENU_ITEM_BACK_TO_SEARCH_LABEL = "Interactions";

	// messages
	static final String	MESSAGE_ALREADY_SELECTED = "The drug you have selected, %s (%s), has already been selected under a different name: %s (%s)";
	static final String	MESSAGE_NO_SELECTED_DRUGS = "Please select one or more drugs.";
    static final String MESSAGE_CONTENT_EXPIRED = "Content has expired. In order to continue using this application, please download the free content available on Google Play or contact support at https://support.example/request for further assistance.";
    static final String MESSAGE_EULA = "Access to and use of any information in the application is subject to the terms of the Contoso End User License Agreement.";

	/**
	 * Set when the expired-content dialog is cancelled; onRestart finishes the activity if it is
	 * set.
	 */
	boolean dismissedExpiredDialog;

	@Override
	protected void onCreate(Bundle bundle) {
		logi("onCreate");

		super.onCreate(bundle);

		// Must run first: every later step needs interactionsDaoClass.
		getIntentWithExtras(getIntent());
		// Without extras there is no DAO class: the screen has finished and builds nothing.
		if (isFinishing()) {
			return;
		}

		// Applied to the search box and to dialog message text.
		typeface = ResourcesCompat.getFont(this, R.font.app_font);

		// The DAO has to exist before the drug query below and before hasContentExpired runs in
		// onResume.
		initDatabase();

		checkAndShowAlert();

		// Data is loaded before the UI, but filling the adapter has to wait for createUi, which
		// creates drugSummaryAdapter and searchFilter.
		getAllDrugsData();
		setContentView(createUi());
		// With an empty search box every drug matches, so the adapter starts with the full list.
		addFilteredDrugs();
		rebuildSelectedDrugsMap();

		// Checking the drug tab goes through onCheckedChanged, which sets the title and calls
		// showDrugList, the place where the list view gets its adapter.
		tabDrugList.setChecked(true);

		dismissedExpiredDialog = false;
	}

	private void getAllDrugsData() {
		// The query joins each drug to its generic name and sorts case-insensitively by title; the
		// result is copied into a new ArrayList owned by this activity.
		allDrugsList = new ArrayList<>(interactionsDao.fetchDrugSummary(
						"select d.drug_id, d.title name, g.title generic_name\n" +
								"  from drug_idx d, drug_generic_name g\n" +
								" where d.drug_id = g.drug_id\n"+
								"   in-clause\n" +
								" order by lower(d.title)"));
	}

	/**
	 * On a missing intent or missing extras the activity finishes and the DAO class stays null;
	 * onCreate checks isFinishing to stop there.
	 */
	private void getIntentWithExtras(Intent intent) {
		if (intent == null || intent.getExtras() == null) {
			logi("no extras");
			finish();
			return;
		}

		//InteractionsDaoImpl type
		interactionsDaoClass = (Class<InteractionsDaoImpl>) intent.getExtras().get(INTERACTIONS_DAO_CLASS);
	}

	/** Construct the UI dynamically */
	View createUi() {
		// Layout is a search box with a square clear button on top, the tab row below, the
		// empty-result label and the list in the middle, and the action buttons at the bottom; rlp
		// is replaced with fresh params for each child because a view keeps the params object it
		// was added with.
		RelativeLayout layout;
		RelativeLayout.LayoutParams rlp;

		// create relative layout as content view
		layout = new RelativeLayout(this);
		rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// set background color
		layout.setBackgroundColor(Color.WHITE);

		// add view group of tab toggle buttons
		tabGroupLayout = new LinearLayout(this);
		tabGroupLayout.setId(VIEW_ID_TAB_GROUP);


		tabDrugList = makeTabButton("Drug List", VIEW_ID_TAB_DRUG_LIST);

		// layout params for the children of the tab group
		LinearLayout.LayoutParams childLayoutParams;

		DeviceUtil du = new DeviceUtil();
		// The dip height is converted to physical pixels and truncated to int; this one size is
		// used for tabs, action buttons and the clear button's width and height.
		int toggleHeight = (int) du.convertDeviceIndependentToPhysical(this, TOGGLE_HEIGHT_DIP);

		// create drug-list tab
		childLayoutParams = new LinearLayout.LayoutParams(
				0,
				toggleHeight);
		// Zero width with weight 1 on both tabs splits the row into two equal halves whatever the
		// labels' lengths.
		childLayoutParams.weight = 1;

		tabGroupLayout.addView(tabDrugList, childLayoutParams);

		// create selected drugs tab
		childLayoutParams = new LinearLayout.LayoutParams(
				0,
				toggleHeight);
		childLayoutParams.weight = 1;

		tabSelectedDrugs = makeTabButton("Selected Drugs", VIEW_ID_TAB_SELECTED_LIST);

		tabGroupLayout.addView(tabSelectedDrugs, childLayoutParams);

		// add tab group to main layout, below the search box
		rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// This rule names the search box id before that view exists; RelativeLayout resolves it
		// when it lays out.
		rlp.addRule(RelativeLayout.BELOW, VIEW_ID_SEARCH_FILTER);

		layout.addView(tabGroupLayout, rlp);

		// make layout params to place the search box at the top, left of the clear button
		rlp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);


		searchFilter = new EditText(this);
		searchFilter.setId(VIEW_ID_SEARCH_FILTER);

		// remove multiline flag
		searchFilter.setInputType(searchFilter.getInputType() & ~EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);

		// Editor actions only hide the keyboard; text changes schedule the debounced filter.
		searchFilter.setOnEditorActionListener(this);
		searchFilter.addTextChangedListener(this);

		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Placing the box left of the clear button stops the text from running underneath it.
		rlp.addRule(RelativeLayout.LEFT_OF, VIEW_ID_CLEAR_SEARCH);

		layout.addView(searchFilter, rlp);

		// clear search button

		clearSearchButton = new ImageButton(this);
		clearSearchButton.setId(VIEW_ID_CLEAR_SEARCH);
		clearSearchButton.setImageResource(com.thomson.druginteractions.R.drawable.clear_text);
		clearSearchButton.setBackgroundColor(Color.WHITE);
		clearSearchButton.setPadding(0, 0, 0, 0);

		clearSearchButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Only acts when there is text; clearing the text fires onTextChanged, so
						// the full list comes back after the filter delay, already scrolled to the
						// top.
						if (searchFilter.getText().length() != 0) {
							listView.setSelection(0);
							searchFilter.setText("");
						}
					}
				});

		// scale image to fit button
		clearSearchButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		clearSearchButton.setContentDescription("clearSearchButton");

		// place button on far right, level with the search box
		rlp = new RelativeLayout.LayoutParams(
						toggleHeight,
						toggleHeight);

		// A toggleHeight-sized square pinned to the right, with its top and bottom edges aligned
		// to the search box.
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlp.addRule(RelativeLayout.ALIGN_TOP, VIEW_ID_SEARCH_FILTER);
		rlp.addRule(RelativeLayout.ALIGN_BOTTOM, VIEW_ID_SEARCH_FILTER);

		layout.addView(clearSearchButton, rlp);


		// Both start empty: addFilteredDrugs fills the drug adapter and showSelectedDrugs fills
		// the selected adapter from the map.
		drugSummaryAdapter = new DrugSummaryInfoListAdapter(this, new ArrayList<DrugSummaryInfo>());
		selectedDrugsAdapter = new SelectedDrugListAdapter(this, new ArrayList<DrugSummaryInfo>());

		listView = new ListView(this);
		listView.setId(VIEW_ID_LIST);
		listView.setOnItemClickListener(this);

		listView.setOnScrollListener(
				new AbsListView.OnScrollListener() {
                    // Allows one keyboard hide per scroll gesture: the first non-idle state hides
                    // it and clears the flag, and returning to idle re-arms it.
                    boolean shouldHideKeyboard = true;
					public void onScroll(AbsListView view, int firstVisibleItem,
									int visibleItemCount, int totalItemCount) {
					}
					public void onScrollStateChanged(AbsListView view, int scrollState) {
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            shouldHideKeyboard = true;
                        } else {
                            if (shouldHideKeyboard) {
                                InputMethodManager inputManager = (InputMethodManager)
                                        getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(searchFilter.getWindowToken(), 0);
                                shouldHideKeyboard = false;
                            }
                        }

					}
				}
		);
        // Shares the area below the search box with the list and is shown or hidden only by
        // showEmtyResult.
        emptySearchResultTextView = new AppCompatTextView(this);
        emptySearchResultTextView.setText("No Data Available");
        emptySearchResultTextView.setVisibility(View.GONE);
        emptySearchResultTextView.setGravity(Gravity.CENTER);
        emptySearchResultTextView.setTextSize(25);
        emptySearchResultTextView.setTextColor(Color.GRAY);
        // Pixel padding that pushes the message down into the middle of the list area.
        emptySearchResultTextView.setPadding(0, 300, 0, 150);
        rlp = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.BELOW, VIEW_ID_SEARCH_FILTER);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.addView(emptySearchResultTextView,rlp);
		// position list view between the tabs and the button group
		rlp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Between the tab row and the button group, so the list fills whatever height those two
		// leave.
		rlp.addRule(RelativeLayout.BELOW, VIEW_ID_TAB_GROUP);
		rlp.addRule(RelativeLayout.ABOVE, VIEW_ID_BUTTON_GROUP);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		layout.addView(listView, rlp);

        // add view group of action buttons
        buttonGroupLayout = new LinearLayout(this);
        buttonGroupLayout.setId(VIEW_ID_BUTTON_GROUP);

		// add clear selections button
		clearSelectionsButton = new TorlenoBlueButton(this);
		clearSelectionsButton.setId(VIEW_ID_CLEAR_SELECTED);
        clearSelectionsButton.setText("Clear All");
        clearSelectionsButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						clearSelectedDrugs();
					}
				});

		// add show interactions button
		viewInteractionsButton = new TorlenoBlueButton(this);
		viewInteractionsButton.setId(VIEW_ID_SHOW_INTERACTIONS);
        viewInteractionsButton.setText("View Interactions");

		viewInteractionsButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						showInteractions();
					}
				});

		// place clear selections button
		childLayoutParams = new LinearLayout.LayoutParams(
				0,
				toggleHeight);
		// Each button takes half the row; with these margins there is a 10 px gap at each edge and
		// 10 px between the two buttons.
		childLayoutParams.weight = 1;

		childLayoutParams.setMargins(10, 0, 10, 0);
		buttonGroupLayout.addView(clearSelectionsButton, childLayoutParams);

		// place show interactions button
		childLayoutParams = new LinearLayout.LayoutParams(
				0,
				toggleHeight);
		childLayoutParams.weight = 1;

		childLayoutParams.setMargins(0, 0, 10, 0);
		buttonGroupLayout.addView(viewInteractionsButton, childLayoutParams);

		// place the button group
		rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		layout.addView(buttonGroupLayout, rlp);

		layout.setContentDescription("mainSearch");

        // Animates children's layout changes, such as the empty label switching between visible
        // and gone.
        layout.setLayoutTransition(new LayoutTransition());

		return layout;
	}

	/**
	 * Create a tab toggle button with the given label and view id.
	 * @param text
	 * @param viewId
	 */
	CompoundButton makeTabButton(String text, int viewId) {
		CompoundButton button;

		// Both tabs report to this activity, and onCheckedChanged tells them apart by reference.
		button = new TabToggleButton(this, text, viewId);
		button.setOnCheckedChangeListener(this);

		return button;
	}

	/**
	 * Swap in the drug list view adapter.
	 */
	void showDrugList() {
        // The empty label is refreshed before the checked test, so it matches the drug adapter
        // even on the call made when the tab is unchecked.
        showEmtyResult(drugSummaryAdapter.isEmpty());

		// Restore the drug list view if it's not already the one being displayed.
		if (!tabDrugList.isChecked()){
			// Called for both the check and the uncheck of the drug tab; only the check swaps
			// views.
			return;
		}

		// Reverses showSelectedDrugs: search controls come back and the action buttons go.
		startShowButtonAnimation(searchFilter);
		startShowButtonAnimation(clearSearchButton);
		startHideButtonAnimation(buttonGroupLayout);

		// Re-attaching the adapter resets the scroll, so the saved position is applied afterwards.
		listView.setAdapter(drugSummaryAdapter);

		// go back to prior scrolled position
		listView.setSelection(lastFocusedElement);

		// prompt for a drug name in the search box
		searchFilter.setHint("Enter Drug Name");
		searchFilter.setTypeface(typeface);
	}

	/**
	 * Pull list of drugs names based on filter text and display them.
	 */
	void addFilteredDrugs() {

		// The adapter is rebuilt from scratch on every run, from the full master list.
		drugSummaryAdapter.clear();

		String filterText = searchFilter.getText().toString().toLowerCase();

		// Matching happens after lowercasing, so any case of the prefix reaches the debug
		// processor; the filter is then emptied and every drug is listed.
		if (filterText.startsWith("$debug")) {
			new DebugCommandProcessor().process(this, filterText);
			filterText = "";
		}
		List<DrugSummaryInfo> foundStartingMatch = new ArrayList<>();
		List<DrugSummaryInfo> foundInternalMatch = new ArrayList<>();

		// Each drug lands in at most one bucket: a name prefix match wins, otherwise a
		// display-name substring match; with filter "pro", "Propranolol" goes first and a drug
		// whose display name only contains "pro", such as "Ibuprofen", follows it. An empty filter
		// puts every drug in the first bucket in query order.
		for (DrugSummaryInfo info : allDrugsList) {
			if (info.getName().toLowerCase().startsWith(filterText)) {
				foundStartingMatch.add(info);
			} else if (info.getDisplayName().toLowerCase().contains(filterText)) {
				foundInternalMatch.add(info);
			}
		}

		if (foundStartingMatch.size() > 0 || foundInternalMatch.size() > 0) {
			// words that start with search string appear first
			for (DrugSummaryInfo info : foundStartingMatch) {
				this.drugSummaryAdapter.add(info);
			}

			// and contains words appear second
			for (DrugSummaryInfo info : foundInternalMatch) {
				this.drugSummaryAdapter.add(info);
			}
		}

        if (currentScreen == CURRENT_SCREEN_DRUG || currentScreen == CURRENT_SCREEN_SELECTED_DRUGS)
            showEmtyResult(drugSummaryAdapter.isEmpty());

	}
    private TextView emptySearchResultTextView;
    /**
     * GONE, not INVISIBLE, so the hidden label takes no space in the layout.
     */
    private void showEmtyResult(boolean shouldShowEmpty)
    {
        emptySearchResultTextView.setVisibility(shouldShowEmpty ? View.VISIBLE : View.GONE);
	}

    /**
     * Starts a group show animation for a single button, and ensures the button group is visible to be animated.
     *
     * @param button Button to show
     */
    void startShowButtonAnimation(View button) {
        button.setVisibility(View.VISIBLE);

        new ShowHideViewAnimationHelper().startShowFromCenter(button);
    }

    void startHideButtonAnimation(View button) {
        new ShowHideViewAnimationHelper().startHideToCenter(button);
    }

	void startListSwapAnimation(View listView, Runnable runnableToDoAfterAnimationBeforeFadeIn){
		new ShowHideViewAnimationHelper().startFadeOutThenInAnimation(listView, runnableToDoAfterAnimationBeforeFadeIn);
	}

	void showNoSelectedDrugsDialog(){
		AlertDialog alertDialog = new AlertDialog.Builder(SearchActivity.this)
						.setMessage(MESSAGE_NO_SELECTED_DRUGS)
						.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							}
						)
						.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									// OK calls cancel, which lands here too, as does the back key;
									// checking the drug tab moves the user off an empty Selected
									// tab.
									tabDrugList.setChecked(true);
								}
							}
						)
						.create();
		alertDialog.show();
		// The message view only exists once the dialog is shown; any failure leaves the default
		// font.
		try {
			TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
			messageText.setTypeface(typeface);
		} catch (Exception e){

		}
	}

	/**
	 * Format arguments are the tapped drug's name and generic name first, then the earlier
	 * selection's.
	 */
	void showAlreadySelectedDialog(DrugSummaryInfo drugSelectedEarlier, DrugSummaryInfo duplicateDrug) {
		AlertDialog alertDialog = new AlertDialog.Builder(SearchActivity.this)
						.setMessage(String.format(
										MESSAGE_ALREADY_SELECTED,
										duplicateDrug.getName(), duplicateDrug.getGenericName(),
										drugSelectedEarlier.getName(), drugSelectedEarlier.getGenericName()))
						.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										}
						)
						.create();

		alertDialog.show();
		try {
			TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
			messageText.setTypeface(typeface);
		} catch (Exception e){

		}
	}

	/**
	 * Clears the flag on every drug in the master list, so a later rebuild from flags finds
	 * nothing selected.
	 */
	void clearSelectedDrugs() {
		for (DrugSummaryInfo info : allDrugsList) {
			info.setSelected(false);
		}

		// If this changes the tab, the listener rebuilds the map from the now-cleared flags and
		// shows the drug list.
		tabDrugList.setChecked(true);
		selectedDrugsMap.clear();
	}

	/**
	 * Swap in the selected drug adapter with an animation. if there are no selected drugs, display an alert.
	 */
	void showSelectedDrugs() {
        // The empty label belongs to the search results only, so it is hidden whichever way this
        // call goes.
        showEmtyResult(false);
		// Don't show if it's not the new view
		if (!tabSelectedDrugs.isChecked()){
			// Also called when the Selected tab is unchecked; nothing happens then.
			return;
		}

		InputMethodManager inputManager = (InputMethodManager)
						getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(searchFilter.getWindowToken(), 0);

		// Read while the list still shows the drug adapter, so showDrugList can scroll back to it.
		lastFocusedElement = listView.getFirstVisiblePosition();

		selectedDrugsAdapter.clear();
		// HashMap value order is unspecified, so selected drugs are not kept in alphabetical or
		// selection order.
		for (DrugSummaryInfo info: selectedDrugsMap.values()) {
			selectedDrugsAdapter.add(info);
		}

		// With nothing selected, the dialog's cancel handler checks the drug tab again, and the
		// list never switches.
		if (selectedDrugsAdapter.getCount() == 0) {
			showNoSelectedDrugsDialog();
			return;
		}

		// Call the animation once before doing the listview.
		startShowButtonAnimation(buttonGroupLayout);
		startHideButtonAnimation(searchFilter);
		startHideButtonAnimation(clearSearchButton);

		// The adapter swap is handed to the fade animation helper rather than done here.
		startListSwapAnimation(listView, new Runnable() {
			@Override
			public void run() {
				listView.setAdapter(selectedDrugsAdapter);
			}
		});
	}

	/**
	 * When filter text changes, update the filtered list after a delay. Only perform
	 * to most recent update.
	 */
    @Override public void afterTextChanged(Editable s) {}
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    /**
     * Debounce: each change cancels the pending run and posts a new one FILTER_DELAY_MS later, so
     * typing "asp" with 100 ms between keys filters once, 250 ms after the "p".
     */
    @Override public void onTextChanged(CharSequence seq, int start, int before, int count) {
	   Log.i(getClass().getSimpleName(), "onTextChanged, seq= " + seq);

	   if (updateFilteredResultsCallback != null) {
		   searchFilterChangedHandler.removeCallbacks(updateFilteredResultsCallback);
		   updateFilteredResultsCallback = null;
	   }

	   updateFilteredResultsCallback = new Runnable() {
		   public void run() {
			   addFilteredDrugs();
		   }
	   };
	   searchFilterChangedHandler.postDelayed(updateFilteredResultsCallback, FILTER_DELAY_MS);
   }

    /**
     * Any action id is handled the same way, and returning true consumes the event so no default
     * action runs.
     */
    @Override public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
	   logi("onEditorAction");
	   InputMethodManager manager = (InputMethodManager)
					   getSystemService(Context.INPUT_METHOD_SERVICE);
	   manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	   return true;
   }

	public final String PREFS_NAME = "MyPrefsFile";
	public final String KEY_LAST_ALERT_SHOWN_DATE = "LastAlertShownDate";

	/**
	 * Start of the daily warning period read by checkAndShowAlert; months use Calendar constants
	 * because Calendar months are zero-based.
	 */
	public final int START_YEAR  = 2024;
	public final int START_MONTH = Calendar.NOVEMBER;
	public final int START_DAY   = 20;		//start showing warning

	/**
	 * After this point the non-cancelable download dialog appears on every creation.
	 */
	public final int FORCE_START_YEAR  = 2025;
	public final int FORCE_START_MONTH = Calendar.FEBRUARY;
	public final int FORCE_START_DAY   = 21;	//start forcing the download

    public final String sunSetMessage =   "Support for this app will end on February 20, 2025. Please visit the Google Play Store to download the new Northwind app.";
    public final String endMessageSunset = "Support for this app has ended as of February 20, 2025. Please visit the Google Play Store to download the new Northwind app.";
    @Override
	protected void onStart(){
		logi("onStart, flag= " + dismissedExpiredDialog);

		super.onStart();
	}

	@Override
	protected void onResume() {
		logi("onResume, flag= " + dismissedExpiredDialog);

	    super.onResume();

		// Runs on every resume, so the expired dialog reappears on each return; the marketing
		// check only runs while content has not expired.
		if (hasContentExpired()) showContentExpiredDialog();
		else if (new MyMarketingActivity().activityNeeded(this)) showMarketingActivity();
	}

	void showMarketingActivity(){
		Intent splashIntent = new Intent(SearchActivity.this, MyMarketingActivity.class);
		// CLEAR_TOP brings back an existing marketing screen in this task instead of stacking a
		// new copy.
		splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(splashIntent);
	}

	@Override
	protected void onPause() {
		logi("onPause, flag= " + dismissedExpiredDialog);

	    super.onPause();
	}

	@Override
	protected void onRestart() {
		logi("onRestart");

		super.onRestart();

		// Coming back after the expired dialog was dismissed closes the screen instead of showing
		// the list again.
		if (dismissedExpiredDialog) {
			logi("expiration was dismissed");
			finish();
		}
	}

    @Override
	protected void onStop() {
		logi("onStop");

		super.onStop();
	}

	//source must be set first to initialize the databases
	void initDatabase() {
		// The DAO class must have an accessible no-argument constructor; reflective failures
		// become a RuntimeException thrown out of onCreate.
		InteractionsDaoImpl sourceDao;

		try {
			sourceDao = interactionsDaoClass.newInstance();
		} catch (IllegalAccessException e) {
			throw new RuntimeException("dao creation", e);
		} catch (InstantiationException e) {
			throw new RuntimeException("dao creation", e);
		}

		CachedInteractionsDaoImpl cachedDao = new CachedInteractionsDaoImpl();

		// The source DAO gets its context before the cached wrapper receives it.
		sourceDao.setContext(this);
		cachedDao.setSourceDao(sourceDao);

		// The field holds the caching wrapper, which hasContentExpired also casts to
		// ContentMetadataDao.
		interactionsDao = cachedDao;
	}

	/*
	Menu handlers
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A single Info item; onOptionsItemSelected matches it by this id.
		menu.add(Menu.NONE, MENU_ITEM_ID_INFO, Menu.NONE, "Info");

		return true;
	}

	@Override
   public boolean onOptionsItemSelected(MenuItem item) {
	   if (item.getItemId() == MENU_ITEM_ID_INFO) showInfo();
		// Returns true for every item, so no item falls through to default handling.
		return true;
	}

	/*
	Button Delegates
	 */

	static final int CURRENT_SCREEN_DRUG = 1;
	static final int CURRENT_SCREEN_SELECTED_DRUGS = 2;
	private int currentScreen = CURRENT_SCREEN_DRUG;
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each tab forces the other to the opposite state, making them a radio pair; setting the
        // other tab re-enters this method for that button, and its own setChecked on the first
        // button changes nothing and so fires no further callback.
        logi("onCheckedChanged");

        if (buttonView == tabDrugList) {

		   // The null check covers a toggle arriving while createUi has built only the first tab.
		   if (tabSelectedDrugs != null) tabSelectedDrugs.setChecked(!isChecked);

		   // The map is rebuilt from the per-drug flags on every drug-tab toggle, so it matches
		   // the master list.
		   rebuildSelectedDrugsMap();

		   setTitle("Drug Interactions");
		   showDrugList();
        }
        else if (buttonView == tabSelectedDrugs) {
		   // Unchecking the drug tab here makes showDrugList return early; checking it makes
		   // showSelectedDrugs return early.
		   tabDrugList.setChecked(!isChecked);

		   setTitle("Selected Drug");
		   showSelectedDrugs();
        }

        fixFocus();
    }

	/**
	 * Every call schedules a check FILTER_DELAY_MS later and keeps rescheduling until the list
	 * accepts focus; then focus is handed to the search box on the next message.
	 */
	void fixFocus(){
		new Handler().postDelayed(new Runnable() {
		@Override
		public void run() {
			if (!listView.requestFocus()) {
				//the list doesn't have focus, try again
				fixFocus();
			} else {
				//successful, now flicker the keyboard
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						searchFilter.requestFocus();
					}
				});
			}
		}
		}, FILTER_DELAY_MS);
	}

    /**
     * Taps count only on the drug tab; rows in the selected list ignore them. A tapped drug whose
     * id is already in the map under another object opens the duplicate dialog; tapping the very
     * object that was selected, or any unselected id, toggles it, so a second tap on the same row
     * deselects it.
     */
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	   DrugSummaryInfo selectedDrugInfo;

	   logi("onItemClick");

		if (tabDrugList.isChecked()) {
			selectedDrugInfo = ((DrugSummaryInfoView) view).getInfo();

			// check to see if another drug with same name has been selected, or the same instance was already selected
			DrugSummaryInfo alreadySelectedDrug = findSelectedDrug(selectedDrugInfo);
			if (alreadySelectedDrug != null && ((DrugSummaryInfoView) view).getInfo() != alreadySelectedDrug){
				showAlreadySelectedDialog(alreadySelectedDrug, ((DrugSummaryInfoView) view).getInfo());
			} else {
				// toggle select state for this drug
				toggleSelectedDrug((DrugSummaryInfoView) view);
			}
		}
	}

	void rebuildSelectedDrugsMap(){
		selectedDrugsMap.clear();

		for (DrugSummaryInfo info : allDrugsList) {
			if (info.isSelected()) {
				selectedDrugsMap.put(info.getId(), info);
			}
		}
	}

	/**
	 * The flag is flipped on the shared object that both adapters and the master list hold, so the
	 * state survives re-filtering.
	 */
	void toggleSelectedDrug(DrugSummaryInfoView view) {
		DrugSummaryInfo info = view.getInfo();

		info.setSelected(!info.isSelected());

		// Re-binds the row so its look matches the new flag.
		view.setInfo(info, true);

		if (info.isSelected()) {
			selectedDrugsMap.put(info.getId(), info);
		} else {
			selectedDrugsMap.remove(info.getId());
		}
	}

	/**
	 * Find the already selected drug with the same id, if there is one.
	 */
	DrugSummaryInfo findSelectedDrug(DrugSummaryInfo duplicateSummary) {
		// Lookup is by id alone, so separate entries with the same id collide here.
		return selectedDrugsMap.get(duplicateSummary.getId());
	}

	/*
	Visit InteractionsActivity with the selected summary items
	 */

	void showInteractions() {
	   // gatherSelectedDrugs reads the selected adapter, which matches the map as of the last time
	   // the Selected tab was shown.
	   Intent intent = new Intent(SearchActivity.this, InteractionsActivity.class);

		// Both the helper's filtered list and the full selected list are sent, under different
		// extra keys.
		List<DrugSummaryInfo> selectedList = IntInfoHelper.checkSelectedDrugWithCP(this, gatherSelectedDrugs());

		intent.putExtra("isDrugInfoAvailable", selectedList.size() > 0);
		intent.putExtra("DrugSummaryInfoList", (Serializable) selectedList);

		intent.putExtra("extra.drug.info.list", (Serializable) gatherSelectedDrugs());
		intent.putExtra(INTERACTIONS_DAO_CLASS, interactionsDaoClass);
		intent.putExtra("appToStart", IntInfoHelper.whichAppToStart);

		List<DrugSummaryInfo> drugSummaryInfoList = gatherSelectedDrugs();
		// Several drugs go through a helper that starts the activity itself; a single drug gets a
		// modified intent that is started here.
		if (drugSummaryInfoList.size() > 1) {
			IntCompatibilityHelper.startActivityAfterModifyingIntentForCompatibility(this, intent, drugSummaryInfoList);
		} else {
			Intent modifiedIntentForCompatibility = IntCompatibilityHelper.getModifiedIntentForCompatibility(this, true, intent, drugSummaryInfoList);
			startActivity(modifiedIntentForCompatibility);
		}
	}


	/**
	 * Copies the adapter's items in display order into a new list on every call.
	 */
	List<DrugSummaryInfo> gatherSelectedDrugs() {
		ArrayList<DrugSummaryInfo> results = new ArrayList<DrugSummaryInfo>();

		for (int i = 0; i < selectedDrugsAdapter.getCount(); i ++) {
			results.add(selectedDrugsAdapter.getItem(i));
		}

		return results;
	}

   /*
   Info
    */

	protected Class getInfoActivityClass(){
		// Subclasses can override this to open a different info screen.
		return InfoActivity.class;
	}

   void showInfo() {
	   // The DAO class and a back label and class travel with the intent, so the info screen can
	   // reach the data and return here.
	   Intent intent = new Intent(SearchActivity.this, getInfoActivityClass());
	   intent.putExtra(INTERACTIONS_DAO_CLASS, interactionsDaoClass);
	   intent.putExtra("extra.back.item", MENU_ITEM_BACK_TO_SEARCH_LABEL);
	   intent.putExtra("extra.back.activity", this.getClass());
	   startActivity(intent);
   }

	boolean hasContentExpired(){
		boolean hasExpired;

		// Throws ClassCastException if the DAO object is not a ContentMetadataDao.
		hasExpired = new ContentMetadataUtil().hasContentExpired((ContentMetadataDao)interactionsDao);

		return hasExpired;
	}

    private boolean needToAskAboutEula(){
		return !PrefUtil.getBooleanValue(getApplicationContext(), "eula_show_needed_key");
    }

    private boolean isEulaDeclined(){
		//true = EULA was declined previously
		return PrefUtil.getBooleanValue(getApplicationContext(), "eula_decline_key");
	}

	private void setDeclinedEula(){
		PrefUtil.setValue(getApplicationContext(), "eula_decline_key", false);
	}

	void showContentExpiredDialog(){
		AlertDialog alertDialog = new AlertDialog.Builder(SearchActivity.this)
				.setMessage(MESSAGE_CONTENT_EXPIRED)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								logi("OK clicked");

								dialog.cancel();
							}

						}
				)
				.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							logi("cancelled");

							// The back key also cancels and lands here; the flag makes onRestart
							// close the screen if it returns.
							dismissedExpiredDialog = true;

							finish();
						}
					}
				)
				.create();

		// Stops taps outside the dialog from cancelling it, leaving OK or back as the ways out.
		alertDialog.setCanceledOnTouchOutside(false);

		alertDialog.show();

		try {
			TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
			messageText.setTypeface(typeface);
		} catch (Exception e){

		}
	}

	static void logi(String message) {
		Log.i(LOGTAG, message);
	}

    @Override
    public void onBackPressed() {
	   logi("onBackPressed");

	    super.onBackPressed();
	}

	/**
	 * Three instants: warning start, forced start, and five days before warning start, which is
	 * the default stored last-shown time. With no stored value, the last-shown time plus one day
	 * is still three days before warning start, so any time after warning start shows the alert at
	 * once.
	 */
	public void checkAndShowAlert() {

		// Create a calendar object referring to the date the warning starts
		Calendar startDateCalendar = Calendar.getInstance();
		startDateCalendar.set(START_YEAR, START_MONTH, START_DAY, 0, 0, 0);
		Date startDate = startDateCalendar.getTime();

		// Create a calendar object referring to the date the download is forced
		Calendar forceDateCalendar = Calendar.getInstance();
		forceDateCalendar.set(FORCE_START_YEAR, FORCE_START_MONTH, FORCE_START_DAY, 0, 0, 0);
		Date forceStartDate = forceDateCalendar.getTime();

		// Calculate the date 5 days before the start date
		Calendar expiryDateCalendar = Calendar.getInstance();
		expiryDateCalendar.setTime(startDate);
		expiryDateCalendar.add(Calendar.DAY_OF_MONTH, -5);  // Subtract 5 days from the start date
		long expiryDate = expiryDateCalendar.getTimeInMillis();

		// Retrieve or initialize the last shown date stored in SharedPreferences
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// The stored value is a wall-clock millisecond timestamp written by showAlert.
		long lastShownDate = prefs.getLong(KEY_LAST_ALERT_SHOWN_DATE, expiryDate);
		Date lastShownCalender = new Date(lastShownDate);

		// Calendar object for the current date
		Calendar currentCalendar = Calendar.getInstance();
		Date currentDate = currentCalendar.getTime();
		// The forced check comes first, so after the forced date only the download dialog appears
		// and the daily warning is skipped.
		if(currentDate.after(forceStartDate)){
			showAlertDownload();
		} else if (currentDate.after(startDate)) {
			// Calculate one day after the last shown date
			Calendar lastShownPlusOneDayCalendar = Calendar.getInstance();
			lastShownPlusOneDayCalendar.setTime(lastShownCalender);
			lastShownPlusOneDayCalendar.add(Calendar.DAY_OF_MONTH, 1);  // Add 1 day to the last shown date

			// Ensure the alert is shown only once per day
            if (currentDate.after(lastShownPlusOneDayCalendar.getTime())) {
                // Shown only once more than 24 hours have passed since the stored time.
                showAlert();
            }

		}
	}


	/**
	 * Not cancelable by back or an outside tap; Cancel just closes the dialog, while Download
	 * closes this screen and opens the store listing.
	 */
	public void showAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("App Discontinued")
				.setCancelable(false)
				.setMessage(sunSetMessage)
				.setPositiveButton("Download", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// finish only marks the activity to close, so startActivity in
						// handleDownload still runs.
						finish();
						handleDownload();
					}
				})
				.setNegativeButton("Cancel", null)
				.show();

		// Store the current time as the last time the alert was shown
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The time is stored when the alert is shown, not when it is dismissed, and commit writes
		// it synchronously.
		editor.putLong(KEY_LAST_ALERT_SHOWN_DATE, System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * Download is the only button and the dialog cannot be cancelled, so leaving it closes this
	 * screen.
	 */
	public void showAlertDownload() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("App Discontinued")
				.setCancelable(false)
				.setMessage(endMessageSunset)
				.setPositiveButton("Download", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						finish();
						handleDownload();
					}
				})
				.show();
	}
	/**
	 * Tries the store app's own URI scheme first; if no installed app handles it,
	 * ActivityNotFoundException falls back to the store's web page in a browser.
	 */
	public void handleDownload() {
		final String APP_PACKAGE_NAME = "com.example.app";
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PACKAGE_NAME)));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + APP_PACKAGE_NAME)));
			}
	}

	private static final String SHOW_AND_ACCEPT_EULA = "Show and Accept EULA";
}
