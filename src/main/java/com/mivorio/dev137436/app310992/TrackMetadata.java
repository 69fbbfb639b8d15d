/*
 * Holds the listener, status and bitrate numbers a stream server reports. It has one shared empty
 * instance and a description that subclasses such as ShoutcastInfo override.
 */
package com.mivorio.dev137436.app310992;

/**
 * What a stream server tells of a station: whether it is on air, its listeners and bitrate.
 */
public class TrackMetadata {
	/**
	 * One shared instance with every field at zero. Callers compare against it with ==, so its
	 * fields must not be changed, since all holders see the same object.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata();

	/** Non-zero while the station is on air. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;

	/** No metadata; told apart by identity. */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	/** More about what plays, or "". */
	public String getDescription() {
		return "";
	}
}
