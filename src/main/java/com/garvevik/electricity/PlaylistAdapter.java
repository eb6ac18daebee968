/*
 * Rows are bound from whatever Playlist the adapter currently holds. setPlaylist swaps that
 * playlist and rebinds every row, and a null playlist shows no rows. Each ViewHolder registers
 * itself as its row's click and context-menu listener when created. It passes the row's adapter
 * position to the optional listeners.
 */
package com.garvevik.electricity;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks by title, the current one activated. Taps and long presses go to the
 * listeners with the track's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int index);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int pos);
	}

	class ViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView titleView;

		ViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.track_name);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			if (clickListener != null) {
				// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
				// removed or before a pending update is laid out; the value is passed on
				// unchanged.
				clickListener.onItemClick(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			if (contextMenuListener != null) {
				contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
			}
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener,
						   ContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The new playlist may differ in every row, so all rows are rebound.
		notifyDataSetChanged();
	}

	/**
	 * @return The track at that position, or null
	 */
	public AudioItem getItem(int position) {
		// Returns null for a null playlist and also for any position outside the list.
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(R.layout.audio_track_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		// Setting "" when the item is missing keeps a recycled row from showing its old title.
		holder.titleView.setText(item != null ? item.title : "");
		// Playlist.setCurrentIndex sends no notification, so the activated row changes only when
		// rows are rebound.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}
}
