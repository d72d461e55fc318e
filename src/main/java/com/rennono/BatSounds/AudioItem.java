package com.rennono.BatSounds;

import android.os.Parcel;
import android.os.Parcelable;

// SKELETON: signatures only; issue 3 gives it its behaviour.
public class AudioItem implements Parcelable {
	public String title;
	public String description;
	public String album;
	public String artist;
	public String date;
	public String uri;
	public TrackType trackType = TrackType.ASSET;

	public enum TrackType {
		ASSET, FILE, LIVE_STREAM;

		public boolean isLiveStream() { return this == LIVE_STREAM; }
	}

	public AudioItem() { }

	public boolean isAsset() { return false; }
	public boolean isDownloadable() { return false; }
	public boolean hasWebLink() { return false; }
	public static boolean isSameTrack(AudioItem a, AudioItem b) { return false; }
	public static String normalizeUri(String uri) { return uri; }
	public static AudioItem empty() { return new AudioItem(); }

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags) { }

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) { return new AudioItem(); }

		@Override
		public AudioItem[] newArray(int size) { return new AudioItem[size]; }
	};
}
