/*
 * Binds a list of DrugSummaryInfo to SelectedDrugView rows. A recycled row is reused when it is a
 * SelectedDrugView. Each row also gets this adapter, so its Delete button can remove its own item.
 */
package com.torleno.druginteractionsnative.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.torleno.druginteractionsnative.db.DrugSummaryInfo;

import java.util.List;

public class SelectedDrugListAdapter extends ArrayAdapter<DrugSummaryInfo> {

  Context context;

  public SelectedDrugListAdapter(Context context, List<DrugSummaryInfo> objects) {
    // The resource id is never used, because getView below builds its own views instead of
    // inflating one.
    super(context,
        // View id isn't needed here
        -1, objects);

    this.context = context;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    DrugSummaryInfo info = getItem(position);
    SelectedDrugView view;

    if (convertView != null && convertView instanceof SelectedDrugView) {

      view = (SelectedDrugView) convertView;

    } else {

      view = new SelectedDrugView(context);
    }

    // The adapter is set on every bind, so a recycled row always removes items from this adapter.
    view.setAdapter(this);
    view.setInfo(info);

    return view;
  }

}
