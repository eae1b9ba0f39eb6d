/*
 * Shows a gray title bar above a list of drug summaries that arrive in the launching intent.
 * Tapping a row launches another installed app, named by a package extra, and passes it the chosen
 * drug's id, name and generic name. onCreate reads and sorts the list, then hands that same list
 * to the private adapter, whose rows come from the private row view with a name label and a
 * chevron. Rows are enabled or disabled from each drug's isDrugToBeGrayOut flag, so onItemClick
 * fires only for enabled rows. The position onItemClick receives indexes the sorted list directly,
 * because the adapter wraps that same list.
 */
package com.torleno.druginteractionsnative.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.thomson.druginteractions.R;
import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.druginteractionsnative.db.DrugSummaryInfo;

import java.util.Collections;
import java.util.List;

public class DrugInfoDocListActivity extends Activity implements AdapterView.OnItemClickListener {

    private static final String TITLE_TEXT = "Please select one of the drugs screened" ;
    /**
     * The id lets the list's layout rule place the list below the title view.
     */
    private static final int TITLE_TEXTVIEW_ID = 1000;
    private static final float TITLE_TEXT_SIZE = 14.0f;

    private DrugInfoDocListAdapter mDrugInfoListAdapter;
    private List<DrugSummaryInfo> mAllDrugDocList;
    private RelativeLayout mRelativeLayout;
    private ListView mListView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRelativeLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

        TextView textView = new AppCompatTextView(this);
        textView.setTextSize(TITLE_TEXT_SIZE);
        textView.setId(TITLE_TEXTVIEW_ID);
        textView.setText(TITLE_TEXT);
        textView.setTypeface(null, Typeface.BOLD);
        //noinspection deprecation
        textView.setBackgroundDrawable(new ColorDrawable(Color.argb(255, 200, 200, 200)));
        textView.setPadding(20, 0, 0, 0);
        // Height and padding are raw pixels, while the text size above is in scaled pixels.
        textView.setHeight(110);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        textView.setLayoutParams(layoutParams);

        mRelativeLayout.addView(textView);
        RelativeLayout.LayoutParams layoutParamsForListView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

        layoutParamsForListView.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParamsForListView.addRule(RelativeLayout.BELOW,textView.getId());

        // The extra must be present, because Collections.sort on a null list throws a
        // NullPointerException.
        mAllDrugDocList = (List<DrugSummaryInfo>) getIntent().getSerializableExtra(DrugIntConstants.KEY_DRUG_SUMMARY_INFO_LIST);
        // The list is sorted in place before the adapter wraps it, so the list positions match the
        // order shown on screen.
        Collections.sort(mAllDrugDocList, new IntCompatibilityListActivity().new DrugSummaryComparator());
        mDrugInfoListAdapter = new DrugInfoDocListAdapter(this, mAllDrugDocList);
        mListView = new ListView(this);
        mListView.setAdapter(mDrugInfoListAdapter);
        mListView.setOnItemClickListener(this);

        mRelativeLayout.addView(mListView,layoutParamsForListView);

        setContentView(mRelativeLayout);
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The position indexes mAllDrugDocList directly, which holds only because the adapter is
        // backed by this same sorted list.
        DrugSummaryInfo drugInfo = mAllDrugDocList.get(i);
        String drugId = String.valueOf(drugInfo.getId());
        String drugName = drugInfo.getName();
        String drugGenName = drugInfo.getGenericName();

        //Get the launch intent of the app named in the extras
        PackageManager packageManager = this.getPackageManager();
        // If the named package has no launch intent, for example because it is not installed, the
        // result is null and the tap does nothing.
        Intent resultIntent = packageManager.getLaunchIntentForPackage(getIntent().getStringExtra(DrugIntConstants.KEY_APP_TO_START));

        if (resultIntent != null) {
            // The target belongs to another package, so it is started in its own task.
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            //Pass the selected drug to the launched app
            resultIntent.putExtra(DrugIntConstants.KEY_DRUG_ID, drugId);
            resultIntent.putExtra(DrugIntConstants.KEY_DRUG_NAME, drugName);
            resultIntent.putExtra(DrugIntConstants.KEY_DRUG_GENERIC_NAME, drugGenName);
            resultIntent.putExtra(DrugIntConstants.KEY_IS_DRUG_INFO_AVAILABLE, true);
            startActivity(resultIntent);
        }

    }

    private class DrugInfoDocListAdapter extends ArrayAdapter<DrugSummaryInfo> {
        Context context;

        public DrugInfoDocListAdapter(Context context, List<DrugSummaryInfo> lObjInfoList) {
            // The layout resource id -1 is never used, because getView builds its rows itself.
            super(context, -1, lObjInfoList);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DrugSummaryInfo info = getItem(position);
            DrugInfoDocView infoView;

            // A recycled row is reused only if it is a DrugInfoDocView; otherwise a new row is
            // built.
            if ( (convertView != null) && (convertView instanceof DrugInfoDocView) )
                infoView = (DrugInfoDocView) convertView;
            else {
                infoView = new DrugInfoDocView(context);
            }

            infoView.setInfo(info);

            // A false flag gives a gray row with no chevron, and isEnabled below also reports that
            // row as disabled, so it cannot be tapped.
            if (!info.isDrugToBeGrayOut()) {
                //Disabled row: gray background, no chevron
                infoView.setBackgroundColor(Color.argb(255, 200, 200, 200));
                infoView.indicatorView.setVisibility(View.GONE);
            } else {
                //Enabled row: transparent background with chevron
                infoView.setBackgroundColor(Color.TRANSPARENT);
                infoView.indicatorView.setVisibility(View.VISIBLE);
            }

            return infoView;
        }

        @Override
        public boolean isEnabled(int position) {
            DrugSummaryInfo info = this.getItem(position);
            // Rows whose isDrugToBeGrayOut returns true are clickable, and those returning false
            // are not.
            return info.isDrugToBeGrayOut();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the ListView ask isEnabled for each position.
            return false;
        }
    }

    private class DrugInfoDocView extends RelativeLayout {

        static final float ICON_SIZE_DIP = 24f;
        static final float MIN_VIEW_HEIGHT_DIP = 40f;
        static final int VIEW_ID_NAME = 100;
        static final int VIEW_ID_INDICATOR = 101;

        DeviceUtil dutil = new DeviceUtil();
        TextView nameView;
        ImageView indicatorView;
        DrugSummaryInfo drugInfo;

        public DrugInfoDocView(Context context) {
            super(context);

            // 24 dip is converted to physical pixels and truncated to an int for the square
            // chevron.
            int size = (int) dutil.convertDeviceIndependentToPhysical(context, ICON_SIZE_DIP);

            // Add indicator view
            LayoutParams lpIndicator = new LayoutParams(size, size);

            indicatorView = new ImageView(context);
            indicatorView.setImageResource(R.drawable.blue_chevron_right);
            indicatorView.setId(VIEW_ID_INDICATOR);
            indicatorView.setPadding(0, 0, 0, 0);

            lpIndicator.addRule(ALIGN_PARENT_RIGHT);
            lpIndicator.addRule(CENTER_VERTICAL);
            addView(indicatorView, lpIndicator);

            // Add name view
            nameView = new AppCompatTextView(context);
            nameView.setId(VIEW_ID_NAME);
            nameView.setMinHeight((int) new DeviceUtil().convertDeviceIndependentToPhysical(context, MIN_VIEW_HEIGHT_DIP));
            nameView.setGravity(Gravity.CENTER_VERTICAL);
            LayoutParams lpName = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lpName.addRule(ALIGN_PARENT_LEFT);
            // Keeping the label left of the chevron makes long names wrap before the icon instead
            // of under it.
            lpName.addRule(LEFT_OF, VIEW_ID_INDICATOR);
            lpName.addRule(CENTER_VERTICAL);
            lpName.setMargins(15, 0, 0, 0);
            addView(nameView, lpName);
        }

        public void setInfo(DrugSummaryInfo info) {
            drugInfo = info;
            // The generic name is added only if it differs from the name ignoring case: "Advil"
            // with "ibuprofen" shows "Advil (ibuprofen)", but "Ibuprofen" with "ibuprofen" shows
            // just "Ibuprofen".
            if (!info.getName().toLowerCase().equals(info.getGenericName().toLowerCase())) {
                nameView.setText(info.getName() + " (" + info.getGenericName() + ")");
            } else {
                nameView.setText(info.getName());
            }
        }

        public DrugSummaryInfo getInfo() {
            return drugInfo;
        }

    }

}
