/*
 * Shows the drugs passed in the launching intent as a list under a fixed title. The list is sorted
 * so rows flagged by isDrugToBeGrayOut come first, then by name. Only flagged rows are enabled,
 * drawn on a transparent background and given a chevron; the other rows get a gray background and
 * cannot be tapped. Tapping an enabled row builds a launch intent for another installed package
 * and copies that drug's IV and summary fields into it as extras. The sort, the adapter and the
 * click handler all share the same list object, so positions agree among them.
 */
package com.torleno.druginteractionsnative.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.common.collect.ComparisonChain;
import com.thomson.druginteractions.R;
import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.druginteractionsnative.db.DrugSummaryInfo;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class IntCompatibilityListActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * The list's BELOW rule refers to the title by this id, so the title is given it before the
	 * list's layout params are built.
	 */
	private static final int TITLE_TEXTVIEW_ID = 1000;
	private static final String TITLE_TEXT = "Please select one of the drugs screened";
	private static final float TITLE_TEXT_SIZE = 14F;
	private ListView mListView;
	private IntCompatibilityListAdapter mIntCompatibilityListAdapter;
	private RelativeLayout mRelativeLayout;
	private List<DrugSummaryInfo> mIntCompatibilityList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getRelativeLayout());
	}

	public RelativeLayout getRelativeLayout() {
		RelativeLayout relativeLayout = new RelativeLayout(this);

		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		final AppCompatTextView titleView = new AppCompatTextView(this);
		titleView.setTextSize(TITLE_TEXT_SIZE);
		titleView.setId(TITLE_TEXTVIEW_ID);
		titleView.setText(TITLE_TEXT);
		titleView.setTypeface(null, Typeface.BOLD);
		titleView.setBackgroundDrawable(new ColorDrawable(Color.argb(255, 200, 200, 200)));
		titleView.setPadding(20, 0, 0, 0);
		titleView.setHeight(110);
		titleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		titleView.setLayoutParams(titleParams);
		relativeLayout.addView(titleView);

		RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		listParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		listParams.addRule(RelativeLayout.BELOW, titleView.getId());

		// Expects a serializable List of DrugSummaryInfo under this key; Collections.sort on the
		// next line needs it to be non-null.
		mIntCompatibilityList = (List<DrugSummaryInfo>) getIntent().getSerializableExtra("ivCompatibilityMultipleSingleList");

		// The list is sorted in place, and the adapter and onItemClick both index this same
		// object, so a tapped position maps to the drug shown in that row.
		Collections.sort(mIntCompatibilityList, new DrugSummaryComparator());

		mIntCompatibilityListAdapter = new IntCompatibilityListAdapter(this, mIntCompatibilityList);

		mListView = new ListView(this);

		mListView.setAdapter(mIntCompatibilityListAdapter);
		mListView.setOnItemClickListener(this);

		relativeLayout.addView(mListView, listParams);

		return relativeLayout;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DrugSummaryInfo drugSummaryInfo = mIntCompatibilityList.get(position);

		// Only flagged rows react; the adapter's isEnabled applies the same flag, so unflagged
		// rows are kept out both here and in the ListView.
		if (drugSummaryInfo.isDrugToBeGrayOut()) {
			Intent newIntent = getPackageManager().getLaunchIntentForPackage("com.merative.compatibility");
			// null when the app is not installed; the tap is then ignored.
			if (newIntent == null) {
				return;
			}
			// The target is started from a different package's launch intent, and the new-task
			// flag puts it in its own task.
			newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			newIntent.putExtra("IVDrugName", drugSummaryInfo.getIvDrugName());
			// Numeric fields are sent as strings through String.valueOf, so the receiver has to
			// read them as String extras, like the name fields.
			newIntent.putExtra("AgentId", String.valueOf(drugSummaryInfo.getAgentId()));
			newIntent.putExtra("ValueId", drugSummaryInfo.getValueId());
			newIntent.putExtra("IvId", String.valueOf(drugSummaryInfo.getIvId()));
			newIntent.putExtra("DrugId", String.valueOf(drugSummaryInfo.getId()));
			newIntent.putExtra("DrugName", drugSummaryInfo.getName());
			newIntent.putExtra("DrugGenericName", drugSummaryInfo.getGenericName());
			startActivity(newIntent);

		}
	}

	private class IntCompatibilityView extends RelativeLayout {

		static final float ICON_SIZE_DIP = 24.0f; // setting the arrow image size
		static final float MIN_VIEW_HEIGHT_DIP = 40.0f; // minimum row height

		static final int VIEW_ID_INDICATOR = 101;
		static final int VIEW_ID_NAME = 100;

		ImageView indicatorView;
		AppCompatTextView nameView;
		DrugSummaryInfo drugInfo;

		/**
		 * Converts the dip sizes below to pixels for this row's chevron.
		 */
		DeviceUtil dutil = new DeviceUtil();

		public IntCompatibilityView(Context context) {
			super(context);
			RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams((int) dutil.convertDeviceIndependentToPhysical(context,
					ICON_SIZE_DIP), (int) dutil.convertDeviceIndependentToPhysical(context, ICON_SIZE_DIP));

			indicatorView = new ImageView(context);
			indicatorView.setImageResource(R.drawable.blue_chevron_right);
			indicatorView.setId(VIEW_ID_INDICATOR);
			indicatorView.setPadding(0, 0, 0, 0);

			// The chevron is pinned to the right, and the name is laid out LEFT_OF it, so long
			// names wrap before the icon instead of running under it.
			indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			indicatorParams.addRule(RelativeLayout.CENTER_VERTICAL);

			addView(indicatorView, indicatorParams);

			nameView = new AppCompatTextView(context);
			nameView.setId(VIEW_ID_NAME);
			nameView.setMinHeight((int) new DeviceUtil().convertDeviceIndependentToPhysical(context, MIN_VIEW_HEIGHT_DIP));
			nameView.setGravity(Gravity.CENTER_VERTICAL);

			RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			nameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			nameParams.addRule(RelativeLayout.LEFT_OF, VIEW_ID_INDICATOR);
			nameParams.addRule(RelativeLayout.CENTER_VERTICAL);
			nameParams.setMargins(15, 0, 0, 0);

			addView(nameView, nameParams);

		}

		public void setInfo(DrugSummaryInfo drugInfo) {
			this.drugInfo = drugInfo;
			// Shows "Name (Generic)" only when the two differ ignoring case; e.g. "Abc" and "xyz"
			// give "Abc (xyz)", while "Abc" and "ABC" give just "Abc".
			if (!drugInfo.getName().toLowerCase().equals(drugInfo.getGenericName().toLowerCase())) {
				nameView.setText(drugInfo.getName() + " (" + drugInfo.getGenericName() + ")");
			} else
				nameView.setText(drugInfo.getName());
		}

		public DrugSummaryInfo getInfo() {
			return drugInfo;
		}

	}

	private class IntCompatibilityListAdapter extends ArrayAdapter<DrugSummaryInfo> {
		Context context;

		public IntCompatibilityListAdapter(Context context, List<DrugSummaryInfo> objects) {
			super(context, -1, objects);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DrugSummaryInfo summaryInfo = getItem(position);

			IntCompatibilityView rowView;
			if (convertView == null || !(convertView instanceof IntCompatibilityView)) {
				rowView = new IntCompatibilityView(context);
			} else {
				rowView = (IntCompatibilityView) convertView;
			}

			rowView.setInfo(summaryInfo);

			// A recycled row keeps its old background and chevron visibility, so each branch sets
			// both to match the current item's flag.
			if (!summaryInfo.isDrugToBeGrayOut()) {
				rowView.setBackgroundColor(Color.argb(255, 200, 200, 200));
				rowView.indicatorView.setVisibility(View.GONE);
			} else {
				rowView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				rowView.indicatorView.setVisibility(View.VISIBLE);
			}
			return rowView;
		}

		@Override
		public boolean isEnabled(int position) {
			DrugSummaryInfo drugSummaryInfo = getItem(position);

			// Enabled state follows the same flag as the row styling and onItemClick.
			return drugSummaryInfo.isDrugToBeGrayOut();
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes the ListView ask isEnabled for each row instead of treating
			// every row as clickable.
			return false;
		}
	}

	public class DrugSummaryComparator implements Comparator<DrugSummaryInfo> {
		@Override
		public int compare(DrugSummaryInfo lhs, DrugSummaryInfo rhs) {
			// Negating the flag sorts flagged rows first, because Boolean false orders before
			// true; ties fall back to case-sensitive name order. E.g. flagged "Zed", unflagged
			// "Abc" and flagged "Bee" sort as Bee, Zed, Abc.
			return ComparisonChain.start().compare(Boolean.valueOf(!lhs.isDrugToBeGrayOut()), Boolean.valueOf(!rhs.isDrugToBeGrayOut()))
					.compare(lhs.getName(), rhs.getName()).result();
		}
	}

}
