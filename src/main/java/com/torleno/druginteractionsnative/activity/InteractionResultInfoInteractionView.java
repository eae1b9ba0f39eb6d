/*
 * Builds one interaction-result row in code: a severity icon on the left, the title text in the
 * middle and a chevron on the right, on a light gray background. The name view is placed with
 * RIGHT_OF and LEFT_OF rules that point at the two icon ids, so the three view ids must stay
 * distinct. setInfo fills in the title and picks the icon drawable by a resource name built from
 * the severity description.
 */
package com.torleno.druginteractionsnative.activity;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.thomson.druginteractions.R;
import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.druginteractionsnative.db.InteractionResultInfo;

public class InteractionResultInfoInteractionView extends RelativeLayout {
	static final int VIEW_ID_NAME = 100;
	static final int BACKGROUND_COLOR = Color.argb(255, 240, 240, 240);
	static final int VIEW_ID_MORE_VIEW = 101;
	static final int VIEW_ID_SEVERITY_ICON = 102;
	AppCompatTextView nameView;
	ImageView moreView;
	ImageView severityIconView;

	public InteractionResultInfoInteractionView(Context context) {
		super(context);
		// DeviceUtil converts 40 and 24 dip to pixels; the same iconSize is used for both square
		// icons.
		int minHeightPx = (int) new DeviceUtil().convertDeviceIndependentToPhysical(context, 40f);
		int iconSize = (int) new DeviceUtil().convertDeviceIndependentToPhysical(context, 24f);

		severityIconView = new ImageView(context);
		severityIconView.setId(VIEW_ID_SEVERITY_ICON);
		severityIconView.setPadding(0, 0, 0, 0);
		LayoutParams severityIconParams = new LayoutParams(iconSize, iconSize);
		severityIconParams.addRule(ALIGN_PARENT_LEFT);
		severityIconParams.addRule(CENTER_VERTICAL);
		addView(severityIconView, severityIconParams);

		nameView = new AppCompatTextView(context);
		nameView.setId(VIEW_ID_NAME);
		nameView.setMinHeight(minHeightPx);
		nameView.setGravity(Gravity.CENTER_VERTICAL);

		LayoutParams nameParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		nameParams.addRule(RIGHT_OF, VIEW_ID_SEVERITY_ICON);
		// This refers to moreView before it is added; RelativeLayout resolves its rules during
		// layout, so the order of the addView calls does not matter here.
		nameParams.addRule(LEFT_OF, VIEW_ID_MORE_VIEW);
		nameParams.setMargins(0, 0, 0, 0);
		addView(nameView, nameParams);

		moreView = new ImageView(context);
		moreView.setId(VIEW_ID_MORE_VIEW);
		moreView.setImageResource(R.drawable.blue_chevron_right);
		moreView.setPadding(0, 0, 0, 0);
		LayoutParams moreViewParams = new LayoutParams(iconSize, iconSize);
		moreViewParams.addRule(ALIGN_PARENT_RIGHT);
		moreViewParams.addRule(CENTER_VERTICAL);
		addView(moreView, moreViewParams);
		setBackgroundColor(BACKGROUND_COLOR);
	}

	/**
	 * Returns the String representation of the information to be seen on the InteractionResultInfoInteractionView
	 * 
	 * @param name
	 * @param genericName
	 * @return
	 */
	String formatName(String name, String genericName) {
		// A null generic name adds nothing; e.g. ("Abc", "xyz") gives "Abc (xyz)" and ("Abc",
		// null) gives "Abc".
		return name + (genericName == null ? "" : (" (" + genericName + ")"));
	}

	/**
	 * Sets the InteractionResultInfo on the InteractionResultInfoInteractionView Sets the title of the InteractionResultInfo Sets the correct
	 * drawable image
	 * 
	 * @param info
	 */
	public void setInfo(InteractionResultInfo info) {
		nameView.setText(info.getTitle());
		// The drawable is looked up by name at run time; e.g. the description "Xyz" gives
		// "severity_xyz". getIdentifier returns 0 when no drawable has that name.
		int resourceID = getContext().getResources().getIdentifier("severity_" + info.getSeverityDescription().toLowerCase(), "drawable",
				getContext().getPackageName());
		severityIconView.setImageResource(resourceID);
	}
}
