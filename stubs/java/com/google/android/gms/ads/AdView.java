/*
 * Stand-in for the ad network's banner view (the ad network is not rebuilt). It stays hidden
 * until loadAd, and then shows a plain placeholder banner.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(View.GONE);
	}

	public void loadAd(AdRequest request) {
		setText("Iklan");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.rgb(255, 213, 79));
		setMinHeight((int) (50 * getResources().getDisplayMetrics().density));
		setVisibility(View.VISIBLE);
	}
}
