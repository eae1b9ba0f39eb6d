package com.torleno.druginteractionsnative.activity;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.thomson.druginteractions.R;
import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.druginteractionsnative.db.InteractionResultInfo;

/**
 * A view to display the overall severity rating for a group of similar interactions
 *
 * Example, this view might have the text "modorate" which means that all the interactions
 * in this group have a "moderate" severity rating.
 */
public class InteractionResultInfoSeverityView extends RelativeLayout {

    /**
     * These ids only need to be distinct within this layout. The name view's RIGHT_OF rule locates
     * the icon by VIEW_ID_EXPANDED.
     */
    final static int VIEW_ID_NAME = 100;
    final static int VIEW_ID_EXPANDED = 101;

    static final int BACKGROUND_COLOR = Color.argb(255, 100, 100, 100);
    static final int TEXT_COLOR = Color.WHITE;

    static final float HEIGHT_DIP = 40.0f;

    /**
     * The 24dip icon, centred in a 40dip row, leaves 8dip above and below it.
     */
    static final float ICON_SIZE_DIP = HEIGHT_DIP - 16;

    ImageView expandedView;

    AppCompatTextView severityView;

    boolean isExpanded;

    public InteractionResultInfoSeverityView(Context context) {
        super(context);

        // create a device util to help us convert between various screen sizes
        DeviceUtil util = new DeviceUtil();

        // The cast truncates fractional pixels. For example, 40dip at a density of 1.33 becomes
        // 53px rather than 53.2.
        int heightPx = (int)util.convertDeviceIndependentToPhysical(context, HEIGHT_DIP);
        int iconSizePx = (int)util.convertDeviceIndependentToPhysical(context, ICON_SIZE_DIP);

        // Create view to hold the box for the expanded/collapsed state
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(iconSizePx, iconSizePx);

        expandedView = new ImageView(context);
        // Must be set before the name view is added, so the RIGHT_OF rule can resolve this view.
        expandedView.setId(VIEW_ID_EXPANDED);
        imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(expandedView, imageParams);

        // create the text view for the severity
        severityView = new AppCompatTextView(context);
        severityView.setId(VIEW_ID_NAME);
        severityView.setTextColor(TEXT_COLOR);
        severityView.setGravity(Gravity.CENTER_VERTICAL);
        severityView.setMinHeight(heightPx);
        severityView.setGravity(Gravity.CENTER_VERTICAL);

        // Add the name text view
        RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, heightPx);
        // Keeps the severity text from overlapping the chevron icon.
        nameParams.addRule(RelativeLayout.RIGHT_OF, VIEW_ID_EXPANDED);
        nameParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(severityView, nameParams);

        setBackgroundColor( BACKGROUND_COLOR );
    }

    public void setExpanded( Boolean isExpanded ) {

        // Set the image for the expanded/collapsed icon
        if (isExpanded != null && isExpanded) {
            expandedView.setImageResource(R.drawable.chevron_down);
            this.isExpanded = true;
        } else {
            expandedView.setImageResource(R.drawable.chevron_right);
            this.isExpanded = false;
        }
    }

    public void setInfo(InteractionResultInfo info) {
        // Set the severity text
        severityView.setText(info.getSeverityDescription());
    }
}
