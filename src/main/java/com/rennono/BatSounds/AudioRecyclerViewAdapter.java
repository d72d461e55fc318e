/*
 * Binds a Playlist to the rows of a RecyclerView. The playlist supplies the row count and each
 * row's item, and the adapter reads them on every bind, so setPlaylist can swap the playlist. Rows
 * report taps and context-menu creation through the two listener interfaces, passing the row's
 * adapter position, which the caller can resolve with getItem.
 */
package com.rennono.BatSounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description; the playlist's current
 * track is marked as activated. A tap reports the row's position, and a long press opens the
 * activity's context menu, which the menu listener fills for that position.
 */
public class AudioRecyclerViewAdapter extends RecyclerView.Adapter<AudioRecyclerViewAdapter.ViewHolder> {
	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackMenuListener menuListener;
	/**
	 * May be null, in which case no rows are shown.
	 */
	private Playlist playlist;

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		ViewHolder(View view) {
			super(view);
			title = (TextView)view.findViewById(R.id.track_row_title);
			description = (TextView)view.findViewById(R.id.track_row_description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition returns RecyclerView.NO_POSITION, -1, for a row whose position is
			// pending after a data change, so listeners must check for it.
			if (clickListener != null)
				clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			if (menuListener != null)
				menuListener.onCreateTrackMenu(menu, getAdapterPosition());
		}
	}

	public AudioRecyclerViewAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, which also moves the activated mark.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return (playlist != null ? playlist.getItem(position) : null);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView adds the row itself.
		return new ViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// getItem can be null, and then the row shows no text.
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : null);
		holder.description.setText(item != null ? item.description : null);
		// Binding happens only for positions below getItemCount, which is zero without a playlist,
		// so playlist is set here.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	@Override
	public int getItemCount() {
		return (playlist != null ? playlist.size() : 0);
	}
}
