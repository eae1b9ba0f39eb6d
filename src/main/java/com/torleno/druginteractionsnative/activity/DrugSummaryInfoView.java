/*
 * Draws one drug row with a name label on the left and an indicator icon on the right. The icon
 * shows a checkmark for a selected drug and an add button otherwise. setInfo stores the drug, sets
 * the label text and swaps the icon, either at once or through ShowHideViewAnimationHelper's
 * fade-out-then-in animation.
 */
package com.torleno.druginteractionsnative.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.thomson.druginteractions.R;
import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.commonandroid.widget.ShowHideViewAnimationHelper;
import com.torleno.druginteractionsnative.db.DrugSummaryInfo;

public class DrugSummaryInfoView extends RelativeLayout {

    static final float ICON_SIZE_DIP = 24f;
    static final float MIN_VIEW_HEIGHT_DIP = 40f;
    static final int VIEW_ID_NAME = 100;
    static final int VIEW_ID_INDICATOR = 101;

    DeviceUtil dutil = new DeviceUtil();
    AppCompatTextView nameView;
    ImageView indicatorView;
    DrugSummaryInfo drugInfo;

    public DrugSummaryInfoView(Context context) {
        super(context);

        // 24 dip is converted to physical pixels and truncated to an int for the square indicator.
        int size = (int) dutil.convertDeviceIndependentToPhysical(context, ICON_SIZE_DIP);

        // Add indicator view
        LayoutParams lpIndicator = new LayoutParams(size, size);

        indicatorView = new ImageView(context);
        // No image is set here, so the icon stays blank until setInfo runs.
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
        // Placing the label left of the indicator keeps long names from overlapping the icon.
        lpName.addRule(LEFT_OF, VIEW_ID_INDICATOR);
        lpName.addRule(CENTER_VERTICAL);
        lpName.setMargins(15, 0, 0, 0);
        addView(nameView, lpName);
    }

    public void setInfo(DrugSummaryInfo info, boolean isAnimated) {
        drugInfo = info;

        // The generic name is shown in parentheses only if it differs from the name ignoring case;
        // for example, "Advil" with "ibuprofen" gives "Advil (ibuprofen)".
        if (!info.getName().toLowerCase().equals(info.getGenericName().toLowerCase())) {
            nameView.setText(info.getName() + " (" + info.getGenericName() + ")");
        } else {
            nameView.setText(info.getName());
        }

        // The icon choice is wrapped in a Runnable so the same code can run directly or be handed
        // to the animation helper, and it reads isSelected only when it runs.
        startSelectionAnimation(indicatorView, isAnimated, new Runnable() {
            @Override
            public void run() {
                // Change the indicator now
                if (info.isSelected())
                    indicatorView.setImageResource(R.drawable.checkmark);

                else {
                    indicatorView.setImageResource(R.drawable.button_add);
                }
            }
        });
    }

    /**
     * When isAnimated is false the action runs synchronously on the calling thread.
     */
    void startSelectionAnimation(View indicator, boolean isAnimated, Runnable action) {
        if (isAnimated) {
            ShowHideViewAnimationHelper animHelper = new ShowHideViewAnimationHelper();
            animHelper.startFadeOutThenInAnimation(indicator, action);
        } else {
            action.run();
        }
    }

    public DrugSummaryInfo getInfo() {
        return drugInfo;
    }

}
