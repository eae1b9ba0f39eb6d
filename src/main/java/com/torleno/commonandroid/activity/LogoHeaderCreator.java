/*
 * Places two logo images in the top-left and top-right corners of a RelativeLayout, each sized
 * from the display width. Only the left image is given header_id; the right one gets no id.
 */
package com.torleno.commonandroid.activity;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torleno.commonandroid.util.DeviceUtil;

/**
 * Adds a left and a right logo image to the top of a layout.
 */

class LogoHeaderCreator {

	static final int LOGO_WIDTH = 320;

	public void addHeader(Context context, RelativeLayout layout,
			int header_id, int logo1_resource_id, int logo2_resource_id) {

		// left image.

		final RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		ImageView heading_image = new ImageView(context);
		heading_image.setImageResource(logo1_resource_id);
		heading_image.setId(header_id);
		// The width is a quarter of the display width, capped at LOGO_WIDTH, and the height is
		// half the width. A 1080-pixel-wide display gives 270 by 135; a 1440-pixel-wide one is
		// capped at 320 by 160.
		int usedWidth = Math.min(LOGO_WIDTH, (int) (new DeviceUtil().getDisplayWidth(context)*0.25));
		RelativeLayout.LayoutParams logo_params = new RelativeLayout.LayoutParams(usedWidth, usedWidth / 2);
		logo_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		logo_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layout.addView(heading_image, logo_params);

		//right image.
		ImageView rightimage = new ImageView(context);
		rightimage.setImageResource(logo2_resource_id);
		usedWidth = Math.min(LOGO_WIDTH, (int) (new DeviceUtil().getDisplayWidth(context)*0.25));
		logo_params = new RelativeLayout.LayoutParams(usedWidth, usedWidth / 2);
		logo_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		logo_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layout.addView(rightimage, logo_params);

	}
}
