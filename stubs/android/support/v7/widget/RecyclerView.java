// Stand-in for the support library's RecyclerView: a ScrollView holding a vertical LinearLayout with one
// view holder per adapter item, created and bound on setAdapter and rebound on notifyDataSetChanged.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {
	private final LinearLayout list;
	private final List<ViewHolder> holders = new ArrayList<>();
	private Adapter<?> adapter;
	private LinearLayoutManager layoutManager;

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setAdapter(Adapter<?> adapter) {
		if (this.adapter != null) {
			this.adapter.recyclerView = null;
		}
		this.adapter = adapter;
		holders.clear();
		list.removeAllViews();
		if (adapter != null) {
			adapter.recyclerView = this;
			bind();
		}
	}

	public Adapter<?> getAdapter() {
		return adapter;
	}

	public void setLayoutManager(LinearLayoutManager layoutManager) {
		this.layoutManager = layoutManager;
		layoutManager.recyclerView = this;
		applyPendingScroll(isLaidOut());
	}

	/** Every item has its own view here, so the hint changes nothing. */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	/** Binds each item to its holder, creating holders for new items and dropping surplus ones. */
	@SuppressWarnings("unchecked")
	void bind() {
		Adapter<ViewHolder> a = (Adapter<ViewHolder>) adapter;
		int count = a.getItemCount();
		for (int i = 0; i < count; i++) {
			ViewHolder holder;
			if (i < holders.size()) {
				holder = holders.get(i);
			} else {
				holder = a.onCreateViewHolder(list, 0);
				holders.add(holder);
				list.addView(holder.itemView);
			}
			holder.position = i;
			a.onBindViewHolder(holder, i);
		}
		while (holders.size() > count) {
			ViewHolder surplus = holders.remove(holders.size() - 1);
			surplus.position = -1;
			list.removeView(surplus.itemView);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		applyPendingScroll(true);
	}

	/** Scrolls to the layout manager's pending item once there are laid-out items; an invalid one is dropped. */
	void applyPendingScroll(boolean laidOut) {
		if (layoutManager == null || layoutManager.pendingPosition < 0 || !laidOut || holders.isEmpty()) {
			return;
		}
		int position = layoutManager.pendingPosition;
		layoutManager.pendingPosition = -1;
		if (position < holders.size()) {
			scrollTo(0, list.getTop() + holders.get(position).itemView.getTop() - getPaddingTop());
		}
	}

	/** Index of the first item wholly inside the visible area, or -1. */
	int firstCompletelyVisibleItem() {
		if (!isLaidOut()) {
			return -1;
		}
		int top = getScrollY() + getPaddingTop();
		int bottom = getScrollY() + getHeight() - getPaddingBottom();
		for (int i = 0; i < holders.size(); i++) {
			View v = holders.get(i).itemView;
			if (list.getTop() + v.getTop() >= top && list.getTop() + v.getBottom() <= bottom) {
				return i;
			}
		}
		return -1;
	}

	public abstract static class Adapter<VH extends ViewHolder> {
		RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		/** Rebinds the shown list. */
		public final void notifyDataSetChanged() {
			if (recyclerView != null) {
				recyclerView.bind();
			}
		}
	}

	public abstract static class ViewHolder {
		public final View itemView;
		int position = -1;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		/** Item index this holder was last bound to, or -1. */
		public final int getAdapterPosition() {
			return position;
		}
	}
}
