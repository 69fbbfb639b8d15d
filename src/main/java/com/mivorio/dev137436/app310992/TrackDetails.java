/*
 * Plain holder of a track's artist, album and year. Each field starts as an empty string rather
 * than null.
 */
package com.mivorio.dev137436.app310992;

/**
 * Tags of an audio file.
 */
public class TrackDetails {
	public String artist = "";
	public String album = "";
	public String year = "";
}
