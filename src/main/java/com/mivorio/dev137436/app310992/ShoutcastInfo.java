/*
 * Parses a Shoutcast status page into the listener, status and bitrate fields inherited from
 * TrackMetadata, and keeps the song title as the description.
 */
package com.mivorio.dev137436.app310992;

/**
 * A Shoutcast server's status line (its 7.html page): current listeners, status, peak listeners,
 * max listeners, unique listeners, bitrate and the song playing.
 */
public class ShoutcastInfo extends TrackMetadata {
	public String songTitle = "";

	/**
	 * Reads the status page's comma-separated line.
	 *
	 * @throws IllegalArgumentException When the page does not hold such a line.
	 */
	public static ShoutcastInfo parse(String page) {
		// Strips tags, then splits into at most seven fields so that commas inside the song title
		// stay in the last field. "<body>3,1,10,50,7,128,Artist, Song</body>" gives 3, 1, 10, 50,
		// 7 and 128, then "Artist, Song".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// A page with fewer than six commas fails here, before any number is parsed.
		if (fields.length < 7) {
			throw new IllegalArgumentException("not a status line");
		}
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			// Rewrapped so that callers catch one exception type for any malformed page.
			throw new IllegalArgumentException(e);
		}
		info.songTitle = fields[6].trim();
		return info;
	}

	@Override
	public String getDescription() {
		return songTitle;
	}
}
