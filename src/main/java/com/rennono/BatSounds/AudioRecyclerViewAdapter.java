package com.rennono.BatSounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

// SKELETON: signatures only; issue 4 gives it its behaviour.
public class AudioRecyclerViewAdapter extends RecyclerView.Adapter<AudioRecyclerViewAdapter.ViewHolder> {
	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		ViewHolder(View view) { super(view); }
	}

	public AudioRecyclerViewAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist) { }

	public void setPlaylist(Playlist playlist) { }

	public Object getItem(int position) { return null; }

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return new ViewHolder(new View(parent.getContext())); }

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) { }

	@Override
	public int getItemCount() { return 0; }
}
