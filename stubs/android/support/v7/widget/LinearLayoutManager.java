// Stand-in for the support library's LinearLayoutManager: scrolls the RecyclerView it is set on to an item
// and reports the first item wholly visible.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager {
	RecyclerView recyclerView;
	int pendingPosition = -1;

	public LinearLayoutManager(Context context) {
	}

	/** Scrolls to the item now, or at the next layout if the list isn't laid out yet. */
	public void scrollToPosition(int position) {
		pendingPosition = position;
		if (recyclerView != null) {
			recyclerView.applyPendingScroll(recyclerView.isLaidOut());
		}
	}

	public int findFirstCompletelyVisibleItemPosition() {
		return recyclerView != null ? recyclerView.firstCompletelyVisibleItem() : -1;
	}
}
