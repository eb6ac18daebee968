// Stand-in for the support library's (obfuscated) menu item helper: b starts the refresh item's progress
// indicator (a ProgressBar as its action view), a stops it.
package android.support.v4.view;

import android.view.MenuItem;
import android.widget.ProgressBar;

public final class g {
	private g() {
	}

	/** Shows a spinning progress bar in place of the item. */
	public static void b(MenuItem item) {
		// A MenuItem holds no context: inflating a framework layout as its action view reaches the menu's.
		item.setActionView(android.R.layout.simple_list_item_1);
		item.setActionView(new ProgressBar(item.getActionView().getContext()));
	}

	/** Shows the item again. */
	public static void a(MenuItem item) {
		item.setActionView(null);
	}
}
