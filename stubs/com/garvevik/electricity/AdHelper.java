// Stand-in for the ad service: ads are not rebuilt, so it shows none and hides the ad area.
package com.garvevik.electricity;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper {
	private AdHelper() {
	}

	static void showAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	static void reset() {
	}
}
