/*
 * A list row that shows a drug's name between a lock icon on the left and a red Delete button on
 * the right. Tapping the lock flips the item's delete-locked flag and slides the button in or out.
 * Tapping Delete unselects the item, locks it again and removes it from the adapter. Both handlers
 * read drugInfo, and Delete also reads listAdapter, so setInfo and setAdapter must run before
 * either tap. The lock state is kept in DrugSummaryInfo and not in the view, so a recycled row
 * shows the state of whichever item it is bound to.
 */
package com.torleno.druginteractionsnative.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.thomson.druginteractions.R;
import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.commonandroid.widget.ShowHideViewAnimationHelper;
import com.torleno.druginteractionsnative.db.DrugSummaryInfo;

public class SelectedDrugView extends RelativeLayout {

  static final float ICON_SIZE_DIP = 30;
  static final float MIN_VIEW_HEIGHT_DIP = 40;

  /**
   * Fixed ids let the RelativeLayout rules in the constructor place the name LEFT_OF the button
   * and RIGHT_OF the lock.
   */
  static final int VIEW_ID_NAME = 100;
  static final int VIEW_ID_DELETE_LOCK = 101;
  static final int VIEW_ID_DELETE_BUTTON = 102;

  DeviceUtil dutil = new DeviceUtil();

  ImageView deleteLockView;
  Button deleteButton;
  AppCompatTextView nameView;
  DrugSummaryInfo drugInfo;
  ArrayAdapter<DrugSummaryInfo> listAdapter;

  public SelectedDrugView(Context context) {
    super(context);

    // The 30 dip icon size is converted through DeviceUtil, and the result is truncated to whole
    // pixels.
    LayoutParams lockParams = new LayoutParams((int) dutil.convertDeviceIndependentToPhysical(context, ICON_SIZE_DIP),
        (int) dutil.convertDeviceIndependentToPhysical(context, ICON_SIZE_DIP));

    deleteLockView = new ImageView(context);
    deleteLockView.setId(VIEW_ID_DELETE_LOCK);
    deleteLockView.setPadding(0, 0, 0, 0);
    deleteLockView.setImageResource(R.drawable.button_locked);
    deleteLockView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {

        toggleDeleteLock();
      }
    });

    lockParams.addRule(ALIGN_PARENT_LEFT);
    lockParams.addRule(CENTER_VERTICAL);

    addView(deleteLockView, lockParams);

    deleteButton = new DeleteButton(context);
    deleteButton.setId(VIEW_ID_DELETE_BUTTON);
    deleteButton.setText("Delete");
    deleteButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {

        clearSelectedDrug();
      }
    });
    // The button starts hidden; showHideDeleteButton reveals it once the bound item is unlocked.
    deleteButton.setVisibility(View.GONE);

    LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
        (int) dutil.convertDeviceIndependentToPhysical(context, MIN_VIEW_HEIGHT_DIP));
    buttonParams.addRule(ALIGN_PARENT_RIGHT);
    buttonParams.addRule(CENTER_VERTICAL);
    addView(deleteButton, buttonParams);

    nameView = new AppCompatTextView(context);
    nameView.setId(VIEW_ID_NAME);
    nameView.setMinHeight((int) dutil.convertDeviceIndependentToPhysical(context, MIN_VIEW_HEIGHT_DIP));
    nameView.setGravity(Gravity.CENTER_VERTICAL);

    LayoutParams nameParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    nameParams.addRule(LEFT_OF, VIEW_ID_DELETE_BUTTON);
    nameParams.addRule(RIGHT_OF, VIEW_ID_DELETE_LOCK);
    nameParams.addRule(CENTER_VERTICAL);
    // This left margin is a raw pixel count and is not converted from dip like the sizes above.
    nameParams.setMargins(15, 0, 0, 0);
    addView(nameView, nameParams);
  }

  void toggleDeleteLock() {

    // The flag lives on the bound item, so the new lock state stays with the drug even after this
    // row is recycled.
    drugInfo.setDeleteLocked(!drugInfo.isDeleteLocked());

    showHideDeleteButton();
  }

  void showHideDeleteButton() {

    // A locked item shows the locked icon and slides the button out to the right. An unlocked item
    // shows the open icon and slides the button in from the right.
    if (drugInfo.isDeleteLocked()) {

      deleteLockView.setImageResource(R.drawable.button_locked);

      ShowHideViewAnimationHelper showHideHelper = new ShowHideViewAnimationHelper();
      showHideHelper.startHideSlideRight(deleteButton);

    } else {

      deleteLockView.setImageResource(R.drawable.button_unlocked);

      // The button must be made visible before the show animation runs, because it may still be
      // GONE from the constructor or from an earlier hide.
      deleteButton.setVisibility(View.VISIBLE);
      ShowHideViewAnimationHelper showHideHelper = new ShowHideViewAnimationHelper();
      showHideHelper.startShowSlideLeft(deleteButton);
    }
  }

  void clearSelectedDrug() {

    // The flags are reset before removal, so if the same object is selected again it comes back
    // locked.
    drugInfo.setSelected(false);
    drugInfo.setDeleteLocked(true);

    listAdapter.remove(drugInfo);
    listAdapter.notifyDataSetChanged();
  }

  public void setAdapter(ArrayAdapter<DrugSummaryInfo> adapter) {

    this.listAdapter = adapter;
  }

  public void setInfo(DrugSummaryInfo info) {

    drugInfo = info;

    // Names are compared ignoring case. For example, "Advil" with generic "ibuprofen" shows "Advil
    // (ibuprofen)", while "Aspirin" with "aspirin" shows just "Aspirin".
    if (!drugInfo.getName().toLowerCase().equals(drugInfo.getGenericName().toLowerCase())) {

      nameView.setText(drugInfo.getName() + " (" + drugInfo.getGenericName() + ")");

    } else {

      nameView.setText(drugInfo.getName());
    }

    // Brings the icon and the button in line with the new item's lock flag each time the row is
    // bound.
    showHideDeleteButton();
  }

  public DrugSummaryInfo getInfo() {

    return drugInfo;
  }

  /**
   * A small-style button with a red background, dark red while pressed, and white text.
   */
  static class DeleteButton extends Button {

    static final int BUTTON_COLOR = Color.RED;
    static final int BUTTON_PRESSED_COLOR = Color.argb(0xFF, 0x64, 0, 0);
    static final int TEXT_COLOR = Color.WHITE;

    public DeleteButton(Context context) {
      super(context, null, android.R.attr.buttonStyleSmall);

      StateListDrawable drawables = new StateListDrawable();
      drawables.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(BUTTON_PRESSED_COLOR));
      // StateListDrawable uses the first state that matches, so the pressed color has to be added
      // before the wildcard, which matches every state.
      drawables.addState(StateSet.WILD_CARD, new ColorDrawable(BUTTON_COLOR));
      setBackgroundDrawable(drawables);

      setTextColor(TEXT_COLOR);
      setPadding(5, 0, 5, 0);
    }

  }
}
