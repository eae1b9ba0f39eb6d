/*
 * Shows the drug interactions found for a list of selected drugs in an expandable list, under a
 * bar of two buttons that hand the drugs off to a drug info app or an IV compatibility app.
 * onCreate first copies the launch intent's extras into fields. It then builds the DAO from a
 * class named in the intent, wrapped in a caching DAO. Last, it builds the layout, which queries
 * that DAO. Tapping an interaction opens MonographActivity. An empty result shows a dialog whose
 * dismissal finishes the activity.
 */
package com.torleno.druginteractionsnative.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.torleno.commonandroid.R;
import com.torleno.commonandroid.activity.NavContentListActivity;
import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.druginteractionsnative.db.CachedInteractionsDaoImpl;
import com.torleno.druginteractionsnative.db.DrugSummaryInfo;
import com.torleno.druginteractionsnative.db.InteractionResultInfo;
import com.torleno.druginteractionsnative.db.InteractionsDao;
import com.torleno.druginteractionsnative.db.InteractionsDaoImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Group clicks are not consumed, so the list keeps its default expand and collapse; child clicks
 * open the monograph screen.
 */
public class InteractionsActivity extends Activity implements ExpandableListView.OnChildClickListener,
		ExpandableListView.OnGroupClickListener {

	/**
	 * Intent extra key under which the caller passes the selected drugs; it is read in
	 * getIntentWithExtras.
	 */
	static final String DRUG_INFO_LIST = "extra.drug.info.list";
	static final int VIEW_ID_LIST = 100;
	/**
	 * The button bar needs an id so the list can be placed BELOW it through a RelativeLayout rule.
	 */
	private static final int VIEW_ID_APP_TRANSITION_BUTTONS = 102;
	static final String MESSAGE_NO_INTERACTIONS = "No interactions have been identified for this selected drug list.";
	/**
	 * Instantiated reflectively and cast in initDatabase, so it must name an InteractionsDaoImpl
	 * type with an accessible no-arg constructor.
	 */
	Class interactionsDaoClass;
	ArrayList<InteractionResultInfo> interactionResultInfoList;
	InteractionResultInfoListAdapter interactionResultInfoAdapter;
	ExpandableListView interactionResultInfoView;
	private static final String DRUG_INFO = "Drug Info";
	private static final String IV_COMPATIBILITY = "IV Compatibility";
	private static final String MESSAGE_CONTINUE_TO_IV_COMPATIBILITY = "Would you like to continue to the IV Compatibility application using:";
	private static final String MESSAGE_NO_IV_COMPATIBILTY_FOR_SINGLE_DRUG = "The following drug is not available in IV Compatibility application:";
	private static final String MESSAGE_NO_IV_COMPATIBILITY_FOR_MULTIPLE_DRUGS = "The following drugs are not available in IV Compatibility application:";
	private static final String MESSAGE_NO_MULTIPLE_IVCOMPATIBILITY = "No compatibility results have been identified for this selected drug list.";
	/**
	 * Availability flags from the intent decide which buttons are enabled; viewCompatibility
	 * re-reads the IV flags from the intent in the order multiple, multiple-single-list, single.
	 */
	private boolean isDrugInfoAvailable;
	private boolean isIVCompatibilityMultipleAvailable;
	private boolean ivCompatibilityMultipleSingleList;
	private boolean isIVCompatibilitySingleAvailable;

	/**
	 * Used for the interaction query, and later updated in place by
	 * startIntCompatibilityListActivity.
	 */
	List<DrugSummaryInfo> selectedDrugsList;

    ImageView legendButton;

	//These are used for creating the Alert Dialogs
	private static final String titleForDialog = "Info";
	private static final float TITLE_TEXT_SIZE = 14;
	private static final String NEXT_LINE_DELIMITER = "\n";
	private static final String CANCEL = "Cancel";
	private static final String CONTINUE = "Continue";

    /**
     * Button ids kept apart from the list and bar ids (100 and 102).
     */
    private static final int DRUG_INFO_BUTTON = 1000;
    private static final int IV_COMPATIBILITY_BUTTON = 1001;

    /**
     * The button height is 4/3 of this: 30 * 4 / 3 = 40 dip, converted to pixels in createLayout.
     */
    static final float ICON_SIZE_DIP = 30;

    InteractionsDao interactionsDao;

    Typeface typeface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(getClass().getSimpleName(), "onCreate");
		super.onCreate(savedInstanceState);
        // An empty layout is shown until the full layout replaces it at the end of onCreate.
        this.setContentView(new RelativeLayout(this));

        // Loaded before the layout is built because the buttons and the no-interactions dialog use
        // it.
        typeface = ResourcesCompat.getFont(this, R.font.app_font);

		// Extras must be read first: initDatabase needs interactionsDaoClass, and createLayout
		// needs the drug list and the availability flags.
		getIntentWithExtras(getIntent());

		//Initialize the database
		initDatabase();

		setContentView(createLayout());
	}

	private RelativeLayout createLayout(){
		// Both buttons share this pixel height so the bar stays one fixed row.
		final int viewGroupHeight = (int) new DeviceUtil().convertDeviceIndependentToPhysical(this, ICON_SIZE_DIP * 4 / 3);
		final RelativeLayout rootLayout = new RelativeLayout(this);

		final RelativeLayout.LayoutParams interactionParams =
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Drug ids are deduplicated before the query; the results are copied into a new list that
        // the adapter holds.
        interactionResultInfoList = new ArrayList<>(interactionsDao.fetchInteractionResults(gatherIds(selectedDrugsList)));
        interactionResultInfoAdapter = new InteractionResultInfoListAdapter(this);
        interactionResultInfoAdapter.setInteractions(interactionResultInfoList);

        //Set up the views
        interactionResultInfoView = new ExpandableListView(this);
        // A null indicator removes the expand arrow, since every group is expanded right after the
        // adapter is set.
        interactionResultInfoView.setGroupIndicator(null);
        interactionResultInfoView.setId(VIEW_ID_LIST);
        interactionResultInfoView.setAdapter(interactionResultInfoAdapter);
        interactionResultInfoView.setOnChildClickListener(this);
        interactionResultInfoView.setOnGroupClickListener(this);
        interactionResultInfoView.setChildDivider(new ColorDrawable(Color.WHITE));
		// Must come after setAdapter, because expandAllGroups loops over the adapter's group
		// count.
		expandAllGroups();

		//Set the button part first
        final LinearLayout btnLayout = new LinearLayout(this);
        btnLayout.setId(VIEW_ID_APP_TRANSITION_BUTTONS);

        //create drugInfo button
        Button drugInfoBtn = new Button(this);
        drugInfoBtn.setId(DRUG_INFO_BUTTON);
        drugInfoBtn.setText(DRUG_INFO);
        drugInfoBtn.setTextSize(TITLE_TEXT_SIZE);
        drugInfoBtn.setTypeface(typeface, Typeface.BOLD);
        drugInfoBtn.setGravity(Gravity.CENTER);

        //create ivCompatibility button
        Button ivCompatibilityBtn = new Button(this);
        ivCompatibilityBtn.setId(IV_COMPATIBILITY_BUTTON);
        ivCompatibilityBtn.setText(IV_COMPATIBILITY);
        ivCompatibilityBtn.setTextSize(TITLE_TEXT_SIZE);
        ivCompatibilityBtn.setTypeface(typeface, Typeface.BOLD);
        ivCompatibilityBtn.setGravity(Gravity.CENTER);

		//Customize the buttons
        LinearLayout.LayoutParams leftBtnParams = new LinearLayout.LayoutParams(
                0,
                viewGroupHeight);
		// Zero width with weight 1 on each button splits the bar's width equally between them.
		leftBtnParams.weight = 1;
		Button leftBtn = drugInfoBtn;
		btnLayout.addView(leftBtn, leftBtnParams);

		LinearLayout.LayoutParams rightBtnParams = new LinearLayout.LayoutParams(
				0,
				viewGroupHeight);
		rightBtnParams.weight = 1;
		Button rightBtn = ivCompatibilityBtn;
		btnLayout.addView(rightBtn, rightBtnParams);

		final RelativeLayout.LayoutParams buttonLayoutParams =
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rootLayout.addView(btnLayout, buttonLayoutParams);

		// Places the list under the button bar; this works only because the bar was given an id
		// above.
		interactionParams.addRule(RelativeLayout.BELOW, btnLayout.getId());
		rootLayout.addView(interactionResultInfoView, interactionParams);

		if (isDrugInfoAvailable) {
                leftBtn.setEnabled(true);
		} else {
                leftBtn.setEnabled(false);
		}

        //Enable the IV Compatibility button if any compatibility option is available
        if (isIVCompatibilityMultipleAvailable || ivCompatibilityMultipleSingleList || isIVCompatibilitySingleAvailable) {
            rightBtn.setEnabled(true);
        } else {
            rightBtn.setEnabled(false);
        }

        //Click Listeners on views
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewDrugMonograph();
            }
        });

        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewCompatibility();
            }
        });

		// The layout is still returned when there are no results; the dialog then closes the
		// activity once it is dismissed.
		if (interactionResultInfoList.size() == 0) {
			showNoInteractionsDialog();
		}

		return rootLayout;
	}

	/**
	 * The DAO class and the drug list come back as raw objects with unchecked casts; each boolean
	 * flag defaults to false when absent.
	 */
	private void getIntentWithExtras(Intent intent) {
		interactionsDaoClass = (Class) intent.getExtras().get("extra.interactions.dao.class");
		selectedDrugsList = (List<DrugSummaryInfo>) intent.getExtras().get(InteractionsActivity.DRUG_INFO_LIST);
		isDrugInfoAvailable = intent.getBooleanExtra("isDrugInfoAvailable", false);
		isIVCompatibilityMultipleAvailable = intent.getBooleanExtra("isIVCompatibilityMultipleAvailable", false);
		ivCompatibilityMultipleSingleList = intent.getBooleanExtra("ivCompatibilityMultipleSingleList", false);
		isIVCompatibilitySingleAvailable = intent.getBooleanExtra("isIVCompatibilitySingleAvailable", false);
	}

	/**
	 * Reads IV data as comma-separated strings whose positions line up: index k of the ids, names
	 * and generic names all describe one drug. An IV id of 0 marks a drug as unavailable. Branches
	 * run in order: multiple available (confirm first if any drug is unavailable), then
	 * multiple-single-list (confirm, then open the list screen), then single (launch directly).
	 * When every flag is false, nothing happens.
	 */
	protected void viewCompatibility() {
		final String ivNameString = getIntent().getStringExtra("ivCompatibilityName");
		final String ivAgentString = getIntent().getStringExtra("ivCompatibilityAgentId");
		final String ivValueString = getIntent().getStringExtra("ivCompatibilityValueId");
		final String ivIdString = getIntent().getStringExtra("ivCompatibilityIvId");
		final String ivDrugIdString = getIntent().getStringExtra("ivCompatibilityIvDrugId");
		final String ivDrugNameString = getIntent().getStringExtra("ivCompatibilityIvDrugName");
		final String ivDrugGenericNameString = getIntent().getStringExtra("ivCompatibilityIvDrugGenericName");
		final ArrayList<String> availableIVCompatibilityDrugList = new ArrayList<String>();
		final ArrayList<String> unavailableIVCompatibilityDrugList = new ArrayList<String>();

		final String[] ivIds = ivIdString.split(",");
		final String[] ivDrugNames = ivDrugNameString.split(",");
		final String[] ivDrugGenericNames = ivDrugGenericNameString.split(",");

		for(int k=0; k< ivIds.length ;k++){
			// A non-numeric id throws NumberFormatException here.
			int id = Integer.valueOf(ivIds[k]);
			if(id != 0){
				// Label is the name plus the generic name in parentheses when they differ ignoring
				// case: "Foo"/"foo" gives "Foo", "Foo"/"Bar" gives "Foo (Bar)".
				availableIVCompatibilityDrugList.add(ivDrugNames[k] 
						+ ( !(ivDrugNames[k].equalsIgnoreCase(ivDrugGenericNames[k])) ? " (" + ivDrugGenericNames[k] + ")" : "" ));
			}else{
				unavailableIVCompatibilityDrugList.add(ivDrugNames[k] 
						+ ( !(ivDrugNames[k].equalsIgnoreCase(ivDrugGenericNames[k])) ? " (" + ivDrugGenericNames[k] + ")" : ""));
			}
		}
		
		final String avaliableIVCompatibilityDrugListString = TextUtils.join(NEXT_LINE_DELIMITER , availableIVCompatibilityDrugList);
		
		final String unavaliableIVCompatibilityDrugListString = TextUtils.join(NEXT_LINE_DELIMITER , unavailableIVCompatibilityDrugList);

		if(getIntent().getBooleanExtra("isIVCompatibilityMultipleAvailable", false)){
			if(unavailableIVCompatibilityDrugList.size() > 0){
				// One unavailable drug picks the singular heading, two or more the plural; the
				// available drugs follow after a blank line, one per line.
				String messageText = 
						(unavailableIVCompatibilityDrugList.size() > 1 ? MESSAGE_NO_IV_COMPATIBILITY_FOR_MULTIPLE_DRUGS : MESSAGE_NO_IV_COMPATIBILTY_FOR_SINGLE_DRUG ) 
						+ NEXT_LINE_DELIMITER 
						+ unavaliableIVCompatibilityDrugListString 
						+ NEXT_LINE_DELIMITER + NEXT_LINE_DELIMITER + MESSAGE_CONTINUE_TO_IV_COMPATIBILITY 
						+ NEXT_LINE_DELIMITER
						+ avaliableIVCompatibilityDrugListString;

				createAndShowAlertForInteractions(
						titleForDialog, 
						messageText, 
						CONTINUE, 
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Continuing passes the original comma-separated strings
								// unchanged, including entries for unavailable drugs.
								startCompatibilityApp(true, ivNameString, ivAgentString, ivValueString, ivIdString, ivDrugIdString, ivDrugNameString, ivDrugGenericNameString);
							}
						}, 
						CANCEL, 
						null);
			}else{
				startCompatibilityApp(true, ivNameString, ivAgentString, ivValueString, ivIdString, ivDrugIdString, ivDrugNameString, ivDrugGenericNameString);
			}
		}else if(getIntent().getBooleanExtra("ivCompatibilityMultipleSingleList", false)){
			createAndShowAlertForInteractions(
					titleForDialog, 
					MESSAGE_NO_MULTIPLE_IVCOMPATIBILITY,
					CONTINUE,
					new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startIntCompatibilityListActivity(ivNameString, ivAgentString, ivValueString, ivIdString, ivDrugIdString);
						}
					}, 
					CANCEL,
					null);
		}else if(getIntent().getBooleanExtra("isIVCompatibilitySingleAvailable", false)){
			startCompatibilityApp(false, ivNameString, ivAgentString, ivValueString, ivIdString, ivDrugIdString, ivDrugNameString, ivDrugGenericNameString);
		}
	}

	/**
	 * Splits every comma-separated string and marks the selected drugs with their IV data. It then
	 * passes the updated list under the key "ivCompatibilityMultipleSingleList", which here
	 * carries a list and not the boolean of the same name.
	 */
	protected void startIntCompatibilityListActivity(String ivNames, String ivAgentIds, String ivValueIds, String ivIds, String ivDrugIds) {
		selectedDrugsList = getSelectedDrugListWithIVResults(
				ivNames.split(","), 
				ivAgentIds.split(","), 
				ivValueIds.split(","), 
				ivIds.split(","), 
				ivDrugIds.split(","));

		Intent i = new Intent(this, IntCompatibilityListActivity.class);
		i.putExtra("ivCompatibilityMultipleSingleList", (Serializable) selectedDrugsList);
		startActivity(i);
	}

	/**
	 * A null listener on either button still dismisses the dialog when tapped, as AlertDialog does
	 * by default.
	 */
	private void createAndShowAlertForInteractions(
			final String title, 
			final String message, 
			final String positiveButtonText, 
			final OnClickListener positiveButtonListener, 
			final String negativeButtontext, 
			final OnClickListener negativeButtonListener) {

		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage(message);
		alertDialog.setTitle(title);
		alertDialog.setPositiveButton(positiveButtonText, positiveButtonListener);
		alertDialog.setNegativeButton(negativeButtontext, negativeButtonListener);
		alertDialog.show();
	}

	/**
	 * Launches another installed package through its launcher intent. isMultiple only picks the
	 * extra key for the agent id ("MultipleAgentId" or "AgentId"); every other value is forwarded
	 * as the raw string.
	 */
	private void startCompatibilityApp(
			final boolean isMultiple, 
			final String ivDrugName,
			final String agentId, 
			final String valueId, 
			final String ivIds, 
			final String drugId, 
			final String drugName, 
			final String drugGenericName) {

		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(
				"com.merative.compatibility");
		// null when the app is not installed; the tap is then ignored.
		if (launchIntent == null) {
			return;
		}
		// NEW_TASK starts the other app in its own task, not on top of this one.
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launchIntent.putExtra("IVDrugName", ivDrugName);
		if(isMultiple){
			launchIntent.putExtra("MultipleAgentId", agentId);
		}else{
			launchIntent.putExtra("AgentId", agentId);
		}
		launchIntent.putExtra("ValueId", valueId);
		launchIntent.putExtra("IvId", ivIds);
		launchIntent.putExtra("DrugId", drugId);
		launchIntent.putExtra("DrugName", drugName);
		launchIntent.putExtra("DrugGenericName", drugGenericName);
		startActivity(launchIntent);
	}
	
	/**
	 * For each selected drug, scans the parallel arrays for entries with a nonzero IV id whose
	 * drug id equals the drug's id as text, ignoring case. Each match copies the IV name, id,
	 * agent id and value id onto the drug and sets drugToBeGrayOut to true. When several entries
	 * match, the last one wins. The list is changed in place and returned as the same object.
	 */
	private List<DrugSummaryInfo> getSelectedDrugListWithIVResults(String[] ivDrugNames, String[] agentIds, String[] valueIds, String[] ivIds, String[] drugIds) {
		boolean drugResultFound = false;
		for(DrugSummaryInfo drugSummaryInfo : selectedDrugsList){
			// Reset for each drug so that a match on an earlier drug does not leave later
			// unmatched drugs flagged.
			drugResultFound = false;
			for(int k=0; k< ivIds.length; k++){
				if(Integer.valueOf(ivIds[k]) != 0){
					if(drugIds[k].equalsIgnoreCase(String.valueOf(drugSummaryInfo.getId()))){
						drugSummaryInfo.setIvDrugName(ivDrugNames[k]);
						drugSummaryInfo.setIvId(Long.valueOf(ivIds[k]));
						drugSummaryInfo.setAgentId(Integer.valueOf(agentIds[k]));
						drugSummaryInfo.setValueId(valueIds[k]);
						drugResultFound = true;
						drugSummaryInfo.setDrugToBeGrayOut(true);
					}
				}
			}
			// Drugs with no matching entry get drugToBeGrayOut set to false.
			if(!drugResultFound){
				drugSummaryInfo.setDrugToBeGrayOut(false);
			}
		}	
		return selectedDrugsList;
	}

	/**
	 * Reads the "DrugSummaryInfoList" extra, which is separate from DRUG_INFO_LIST. More than one
	 * drug opens DrugInfoDocListActivity to choose from. Otherwise the single drug is sent
	 * straight to the external app, so the list is expected to hold at least one entry.
	 */
	private void viewDrugMonograph(){
		final List<DrugSummaryInfo> drugSummaryInfoList = (ArrayList<DrugSummaryInfo>) getIntent().getSerializableExtra("DrugSummaryInfoList");
		if(drugSummaryInfoList.size() > 1){
			final Intent intent = new Intent(this, DrugInfoDocListActivity.class);
			intent.putExtra("DrugSummaryInfoList",(Serializable) drugSummaryInfoList);
			// "appToStart" is the package name that DrugInfoDocListActivity or startDrugInfoApp
			// launches.
			intent.putExtra("appToStart", getIntent().getStringExtra("appToStart"));
			intent.putExtra("isDrugInfoAvailable", true);
			startActivity(intent);
		}else{
			final DrugSummaryInfo drugSummaryInfo = drugSummaryInfoList.get(0);
			startDrugInfoApp(getIntent().getStringExtra("appToStart"),
					String.valueOf(drugSummaryInfo.getId()), 
					drugSummaryInfo.getName(),
					drugSummaryInfo.getGenericName());
		}
	}
	

	private void startDrugInfoApp(final String appToStart, final String drugId, final String drugName, final String drugGenericName) {
		// appToStart is used as a package name; its launcher intent receives the drug's id, name
		// and generic name.
		Intent intent = getPackageManager().getLaunchIntentForPackage(appToStart);
		// null when the app is not installed; the tap is then ignored.
		if (intent == null) {
			return;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// add the drugId here.
		intent.putExtra("DrugId", drugId);
		intent.putExtra("DrugName", drugName);
		intent.putExtra("DrugGenericName", drugGenericName);
		intent.putExtra("isDrugInfoAvailable", true);
		startActivity(intent);
	}

	/**
	 * OK cancels the dialog, and cancelling finishes the activity, so OK and Back both leave the
	 * screen.
	 */
	void showNoInteractionsDialog() {

		final AlertDialog dialog = new AlertDialog.Builder(this)
		.setMessage(MESSAGE_NO_INTERACTIONS)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface di,
					final int whichInt) {
				di.cancel();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		})
		.create();

		dialog.show();

		// findViewById on the dialog only finds the message view after show(), which is why the
		// font is set last.
		try {
			TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
			messageText.setTypeface(typeface);
		} catch (Exception e) {

		}
	}

	/**
	 * The HashSet drops duplicate ids and does not keep input order; for example, ids 5, 3, 5 give
	 * a two-element list.
	 */
	List<Long> gatherIds(List<DrugSummaryInfo> drugSummaryInfos) {
		final Set<Long> idsSet = new HashSet<>();
		for (final DrugSummaryInfo info : drugSummaryInfos) {
			idsSet.add(info.getId());
		}
		return new ArrayList<>(idsSet);
	}

	/**
	 * Expands every group so all interaction details are visible without tapping.
	 */
	void expandAllGroups() {
		for (int i = 0; i < interactionResultInfoAdapter.getGroupCount(); i++) {
			interactionResultInfoView.expandGroup(i);
		}
	}

	/**
	 * Creates the dao using the class passed in the interactionsDaoClass.
	 */
	void initDatabase() {
		try {
			// newInstance calls the no-arg constructor; a class that is not an InteractionsDaoImpl
			// fails the cast with ClassCastException.
			final InteractionsDaoImpl interactionsDaoImpl =
					(InteractionsDaoImpl) interactionsDaoClass.newInstance();
			final CachedInteractionsDaoImpl cachedDao = new CachedInteractionsDaoImpl();
			// The context is set on the source DAO before it is wrapped, so the cache is never
			// given a DAO without one.
			interactionsDaoImpl.setContext(this);
            cachedDao.setSourceDao(interactionsDaoImpl);
			// All queries in this activity go through the cached DAO, which is given the
			// reflectively created one as its source.
			interactionsDao = cachedDao;
		} catch (final IllegalAccessException iae) {
			throw new RuntimeException("dao creation", iae);
		} catch (final InstantiationException ie) {
			throw new RuntimeException("dao creation", ie);
		}
	}

	@Override
	public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition,
			final int childPosition, final long id) {
		final Intent intent = new Intent(this, MonographActivity.class);
		// The tapped child from the adapter is passed whole as the extra, so InteractionResultInfo
		// must be storable in an Intent.
		intent.putExtra("extra.interaction.info", (InteractionResultInfo) interactionResultInfoAdapter.getChild(groupPosition, childPosition));
		startActivity(intent);
		// Returning true marks the click as handled.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu has only this one item, so onOptionsItemSelected does not check which item was
		// picked.
		menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "Severity Help");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		showSeverityHelp();
		return true;
	}

	void showSeverityHelp() {
		// Opens the shared HTML activity on a page bundled in the app's assets.
		Intent intent = new Intent(InteractionsActivity.this, NavContentListActivity.HtmlActivity.class);
		intent.putExtra("url", "file:///android_asset/SeverityInfo.htm");
		intent.putExtra("title", "Severity Levels");
		startActivity(intent);
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Returning false lets the list expand or collapse the group as usual.
		return false;
	}
}
