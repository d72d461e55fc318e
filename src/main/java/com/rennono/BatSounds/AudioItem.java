/*
 * A plain value for one playlist track: text fields, a uri and a TrackType. The type and the uri
 * decide how the track is played, whether it can be downloaded and whether two items are the same
 * track. The Parcelable methods write and read the fields in one fixed order.
 */
package com.rennono.BatSounds;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. It is Parcelable so it can be saved in a Bundle and sent in an Intent.
 */
public class AudioItem implements Parcelable {
	public String title;
	public String description;
	public String album;
	public String artist;
	public String date;
	public String uri;
	/**
	 * An item counts as a bundled asset until a type is set for it.
	 */
	public TrackType trackType = TrackType.ASSET;

	/**
	 * The words of the track-types array are these names in lower case: "asset" (a file in the
	 * app's assets), "file" (a file at a uri, downloadable when it is on the web) and
	 * "live_stream".
	 */
	public enum TrackType {
		ASSET, FILE, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** Throws IllegalArgumentException for a word that names no type. */
		public static TrackType parse(String word) {
			// Trimming and upper-casing in the US locale make " live_stream " give LIVE_STREAM
			// whatever the device's locale is.
			return valueOf(word.trim().toUpperCase(Locale.US));
		}
	}

	public AudioItem() {
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** The asset's path under a playlist's folder: "sounds" and "a.mp3" give "sounds/a.mp3", no folder "a.mp3". */
	public String assetPath(String folder) {
		return (folder == null || folder.length() == 0 ? uri : folder + "/" + uri);
	}

	/** A remote file: a file track with a web link. Live streams are never downloadable. */
	public boolean isDownloadable() {
		return trackType == TrackType.FILE && hasWebLink();
	}

	public boolean hasWebLink() {
		String lower = (uri != null ? uri.trim().toLowerCase(Locale.US) : "");
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/** Two items are the same track when their normalized uris match, case aside. */
	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a != null && b != null && a.uri != null && b.uri != null
				&& normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	/** Example: " http://host/a.mp3/ " gives "http://host/a.mp3". Null stays null. */
	public static String normalizeUri(String uri) {
		if (uri == null)
			return null;
		String result = uri.trim();
		// Every trailing slash goes, so "a//" gives "a" and "/" gives an empty string.
		while (result.endsWith("/"))
			result = result.substring(0, result.length() - 1);
		return result;
	}

	/** An item with no uri, which matches no row of a playlist. */
	public static AudioItem empty() {
		return new AudioItem();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem) o;
		// Equal items have equal uris, so hashing on the uri alone stays consistent with this full
		// comparison.
		return ValueComparer.areEqual(title, other.title) && ValueComparer.areEqual(description, other.description)
				&& ValueComparer.areEqual(album, other.album) && ValueComparer.areEqual(artist, other.artist)
				&& ValueComparer.areEqual(date, other.date) && ValueComparer.areEqual(uri, other.uri)
				&& trackType == other.trackType;
	}

	@Override
	public int hashCode() {
		return (uri != null ? uri.hashCode() : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match the reads in createFromParcel.
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(date);
		dest.writeString(uri);
		dest.writeString(trackType.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.title = in.readString();
			item.description = in.readString();
			item.album = in.readString();
			item.artist = in.readString();
			item.date = in.readString();
			item.uri = in.readString();
			// Reads back the enum name written above, while null text fields and a null uri come
			// back as null.
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
