/*
 * Stand-in for the ad network's banner view (an ad service that is not rebuilt): an empty view in
 * the place the layouts give the banner.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
