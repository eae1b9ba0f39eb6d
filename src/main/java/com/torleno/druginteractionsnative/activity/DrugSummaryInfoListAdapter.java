/*
 * Builds DrugSummaryInfoView rows for a list of DrugSummaryInfo items, reusing recycled rows where
 * it can.
 */
package com.torleno.druginteractionsnative.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.torleno.druginteractionsnative.db.DrugSummaryInfo;

import java.util.List;

public class DrugSummaryInfoListAdapter extends ArrayAdapter<DrugSummaryInfo> {
    Context context;

    public DrugSummaryInfoListAdapter(Context context, List<DrugSummaryInfo> lObjInfoList) {
        // The resource id -1 is never inflated, because getView creates its own row views.
        super(context, -1, lObjInfoList);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DrugSummaryInfo info = getItem(position);
        DrugSummaryInfoView infoView;

        if ( (convertView != null) && (convertView instanceof DrugSummaryInfoView) )
            infoView = (DrugSummaryInfoView) convertView;
        else {
            infoView = new DrugSummaryInfoView(context);
        }

        // Passing false sets the indicator icon at once, so scrolling never runs the fade
        // animation.
        infoView.setInfo(info, false);

        return infoView;
    }

}
