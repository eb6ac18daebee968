package com.garvevik.electricity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}. Parcelable so that Audio93280 can keep it in its saved state.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from, named in the track types array by its key
	 */
	public enum Type {
		ASSET("asset"),
		FILE("file"),
		REMOTE("remote"),
		LIVE_STREAM("stream");

		/** The name used in the resource arrays and in the saved playlist */
		final String key;

		Type(String key) {
			this.key = key;
		}

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/**
		 * @return the type with this key, ASSET when none has it
		 */
		public static Type fromName(String name) {
			for (Type type : values()) {
				if (type.key.equals(name)) {
					return type;
				}
			}
			return ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem();

	public String uri;
	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public Type type;

	public AudioItem() {
	}

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * @return a shared item with no fields set
	 */
	static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Trims the uri and strips a trailing '/', so that two spellings of one address compare equal
	 */
	static String normalizeUri(String uri) {
		String normalized = uri.trim();
		if (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	/**
	 * @return true when both items are set and their normalized uris match, ignoring case
	 */
	static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a != null && b != null && a.uri != null && b.uri != null
				&& normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isRemote() {
		return type == Type.REMOTE || type == Type.LIVE_STREAM;
	}

	/**
	 * Live streams never end, so only remote tracks can be downloaded
	 */
	public boolean isDownloadable() {
		return type == Type.REMOTE;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title) && type == other.type;
	}

	@Override
	public int hashCode() {
		int hash = uri != null ? uri.hashCode() : 0;
		hash = 31 * hash + (title != null ? title.hashCode() : 0);
		return 31 * hash + (type != null ? type.hashCode() : 0);
	}

	/* Parcelable */

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(description);
		dest.writeString(type != null ? type.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.uri = in.readString();
			item.title = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.description = in.readString();
			String typeName = in.readString();
			item.type = typeName != null ? Type.valueOf(typeName) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
