/*
 * Carries one track's uri, display tags, duration and source between the screens and AudioService
 * as a Parcelable. The source decides how the player and the cache treat the track, through the
 * is* helpers, and forType turns a playlist's type text into a source. Two items count as the same
 * track when their uri and title match.
 */
package com.mivorio.dev137436.app310992;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
	/**
	 * Where a track comes from. The names, in lower case, are the track types of the playlist
	 * resource arrays.
	 */
	public enum Source {
		/** A live stream: played as it comes, never stored. */
		STREAM,
		/** A file on a web server: streamed, or downloaded into the cache. */
		FILE,
		/** A file bundled with the app, under the playlist's folder. */
		ASSET,
		/** A file on the device. */
		LOCAL,
		/** A page or service elsewhere that this player does not play. */
		REMOTE;

		public boolean isStream() {
			return this == STREAM;
		}

		static Source forType(String type) {
			try {
				// Trimming and US-locale upper-casing map " stream" to STREAM; the fixed locale
				// keeps the letter i from becoming a dotted capital under Turkish rules.
				return valueOf(type.trim().toUpperCase(java.util.Locale.US));
			} catch (IllegalArgumentException e) {
				// Any type with no matching source is treated as FILE.
				return FILE;
			}
		}
	}

	public String uri = "";
	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";
	/** Date in DateUtils2's format, or as the source gave it. */
	public String date = "";
	/** null when the source gives none. */
	public String description;
	/** Length in seconds, 0 when unknown. */
	public int duration;
	public Source source = Source.FILE;

	public AudioItem() {}

	public AudioItem(String uri, String title, String description, Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	public static AudioItem empty() {
		return new AudioItem();
	}

	public boolean isLocal() {
		return source == Source.ASSET || source == Source.LOCAL;
	}

	public boolean isRemote() {
		return source == Source.REMOTE;
	}

	public boolean isStreamOnly() {
		return source == Source.STREAM;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	public boolean isCacheable() {
		return source == Source.FILE;
	}

	public boolean isDownloadable() {
		return source == Source.FILE;
	}

	/** The uri means something to others: a web address. */
	public boolean isShareable() {
		return source == Source.STREAM || source == Source.FILE || source == Source.REMOTE;
	}

	/** The same track: same uri and title. */
	public boolean isSameItem(AudioItem other) {
		// Artist, album, source and the other fields play no part in the match.
		return other != null && uri.equals(other.uri) && title.equals(other.title);
	}

	public static boolean itemsMatch(AudioItem a, AudioItem b) {
		// Two nulls match; a null and a non-null never do.
		return a == null ? b == null : a.isSameItem(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The eight strings go out in fixed order, indices 0 to 7 as createFromParcel reads them;
		// description may be null inside the array, and duration follows as an int.
		out.writeStringArray(new String[] { uri, title, artist, album, year, date, description, source.name() });
		out.writeInt(duration);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String[] s = in.createStringArray();
			// Index 6 is the description and index 7 the source name written by writeToParcel,
			// turned back with valueOf.
			AudioItem item = new AudioItem(s[0], s[1], s[6], Source.valueOf(s[7]));
			item.artist = s[2];
			item.album = s[3];
			item.year = s[4];
			item.date = s[5];
			item.duration = in.readInt();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
