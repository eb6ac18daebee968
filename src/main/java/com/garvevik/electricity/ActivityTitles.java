package com.garvevik.electricity;

import android.content.Context;

/**
 * Looks up the titles of the app's activities by their index in R.array.activity_000_classes.
 */
final class ActivityTitles {
	private ActivityTitles() {
	}

	/**
	 * @return The title of the activity at that index (its "<Class>_activity_title" string), or the
	 * application's label when the index or the string is unknown
	 */
	static String get(Context context, int activityIndex) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (activityIndex >= 0 && activityIndex < classes.length) {
			int resId = context.getResources().getIdentifier(classes[activityIndex] + "_activity_title",
					"string", context.getPackageName());
			if (resId != 0) {
				return context.getString(resId);
			}
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
