package com.garvevik.electricity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view through the subclass, titles the action bar
 * and hands the retained instance call on to the subclass.
 */
public abstract class AndromoActivity extends Activity {

	/**
	 * Tells whether an activity's parent screens are part of this app.
	 */
	public static class ParentChecker {
		/**
		 * @param theme The theme family of the app's screens; all of them are "material"
		 * @return True when one of the activity's parent classes, other than itself, is an activity
		 * of this package
		 */
		public boolean isReachable(AndromoActivity activity, String theme) {
			PackageManager packageManager = activity.getPackageManager();
			String packagePrefix = activity.getPackageName() + ".";
			for (String parentClass : activity.getParentClassNamesArray()) {
				String className = packagePrefix + parentClass;
				if (className.equals(activity.getClass().getName())) {
					continue;
				}
				try {
					packageManager.getActivityInfo(new ComponentName(activity, className), 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					// not an activity of this app
				}
			}
			return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// let the subclass set its layout
		setContentView();
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void onToolbarSwatchReady(int primarySwatch, int secondarySwatch);

	protected abstract void setContentView();

	/**
	 * Called once a delayed ad may be loaded; screens that show ads load theirs here.
	 */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * Finishes an options menu that the subclass has inflated.
	 *
	 * @param showIcons Whether the overflow items show their icons; this app's menus don't
	 * @return True so that the menu is shown
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showIcons) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called before the activity is destroyed for a configuration change.
	 *
	 * @return An object to keep for the new instance, or null
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}
}
