/*
 * Holds one list's tracks with a current index and a play order derived from the shuffle mode.
 * advance and previous walk that order and honour the repeat mode. PlaylistBuilder makes a list
 * from parallel arrays and reads podcast feeds over HTTP. PlaylistStore writes a list as JSON and
 * reads it back into a new Playlist. Both carry a volatile state that another thread may set to
 * cancelled, and they check it between steps.
 */
package com.mivorio.dev137436.app310992;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * An ordered list of tracks with a current track, played in order or shuffled, with repeat.
 */
public class Playlist {
	/** Track type of a podcast feed, which expands into one track per episode. */
	static final String TYPE_PODCAST = "podcast";

	/** How a list came about: built by the app. */
	public enum PlaylistSource { AUTOMATIC }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the playlist moves on: the user asked, or the track ended. */
	public enum AdvanceReason { MANUAL, AUTOMATIC }

	public String id = "";
	public String title = "";
	public String description = "";
	public String imageUrl = "";
	public String author = "";
	public String link = "";
	/** Asset folder of the asset tracks. */
	public String folder = "";
	/** Full name of the screen that owns the list, and a part of it. */
	public String className = "";
	public String classNamePart = "";
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;
	/** Play order, made again when the shuffle mode or size changes. */
	private int[] order;
	private ShuffleMode orderMode;

	/**
	 * Whether the track arrays hold a podcast feed. Such a list is built by the playlist manager
	 * (load, expand, save) instead of at once.
	 */
	public static boolean hasResources(Context context, int typesRes, int filesRes) {
		String[] types = context.getResources().getStringArray(typesRes);
		String[] files = context.getResources().getStringArray(filesRes);
		// Entries are paired only up to the shorter array. A type matches after trimming and
		// ignoring case, so " Podcast " counts.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TYPE_PODCAST.equalsIgnoreCase(types[i].trim())) {
				return true;
			}
		}
		return false;
	}

	/** Lists are kept whole as they are built; there is nothing shared to tidy. */
	public static void normalize() {}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The track, or null for an index outside the list. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? "" : item.uri;
	}

	public boolean isPlayable(int index) {
		AudioItem item = getItem(index);
		return item != null && !item.isRemote() && item.uri.length() > 0;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// The first item that isSameItem accepts wins, so a later duplicate is never found.
			if (items.get(i).isSameItem(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public void setCurrentIndex(int index) {
		// Any index outside the list clears the current track: 5 on a three-track list gives -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	/** The same list: the same id. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id.equals(other.id);
	}

	/** This very list. */
	public boolean matches(Object other) {
		return other == this;
	}

	private int[] order() {
		// The order is made again only when the track count or the shuffle mode has changed. A
		// shuffled order therefore stays fixed across advance and previous calls instead of being
		// drawn anew each time.
		if (order == null || order.length != items.size() || orderMode != shuffleMode) {
			List<Integer> list = new ArrayList<Integer>();
			for (int i = 0; i < items.size(); i++) {
				list.add(i);
			}
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				Collections.shuffle(list);
			}
			order = new int[list.size()];
			for (int i = 0; i < order.length; i++) {
				order[i] = list.get(i);
			}
			orderMode = shuffleMode;
		}
		return order;
	}

	private int orderPosition() {
		int[] o = order();
		for (int i = 0; i < o.length; i++) {
			if (o[i] == currentIndex) {
				return i;
			}
		}
		// Returns -1 when no track is current, which makes advance start at the first entry of the
		// order.
		return -1;
	}

	/**
	 * Moves to the next track in play order and returns its index. When a track ends, ONE_TRACK
	 * repeats it, and after the last one ALL_TRACKS starts again while OFF ends (-1). The user's
	 * next always wraps around.
	 */
	public int advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return -1;
		}
		// ONE_TRACK repeats only when the track has ended; a user's next still moves on.
		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return currentIndex;
		}
		int[] o = order();
		int next = orderPosition() + 1;
		// Trace with three tracks in order 0, 1, 2 and track 2 current: next is 3. An ended track
		// with repeat OFF returns -1 and leaves the current index unchanged; otherwise next wraps
		// to 0.
		if (next >= o.length) {
			if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.OFF) {
				return -1;
			}
			next = 0;
		}
		currentIndex = o[next];
		return currentIndex;
	}

	/** Moves to the track before in play order, from the first to the last. */
	public int previous() {
		if (items.isEmpty()) {
			return -1;
		}
		int[] o = order();
		int position = orderPosition();
		// Position 0, or no current track (-1), wraps to the last entry. With order 2, 0, 1 and
		// track 2 current, the result is track 1.
		currentIndex = o[position <= 0 ? o.length - 1 : position - 1];
		return currentIndex;
	}

	/**
	 * Makes playlists, from resource arrays or from the arrays the playlist manager gives. A track
	 * of type "podcast" is a feed whose episodes become the tracks. It can be cancelled from
	 * another thread while it builds.
	 */
	public static class PlaylistBuilder {
		private enum State { PENDING, RUNNING, DONE, CANCELLED }

		public String name = "";
		public String id = "";
		public String title = "";
		public String description = "";
		public String imageUrl = "";
		public String author = "";
		public String link = "";
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private String className = "";
		private String[] files = new String[0];
		private String[] titles = new String[0];
		private String[] descriptions = new String[0];
		private String[] types = new String[0];
		/**
		 * Volatile so that a cancel from another thread is seen by the build loop and the feed
		 * reader.
		 */
		private volatile State state = State.PENDING;

		public PlaylistBuilder(Context context) {
			// The screen's own class names the list, and its full class name also serves as the
			// id.
			className = context.getClass().getName();
			id = className;
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
			className = id;
		}

		public PlaylistBuilder resources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			return withTracks(context.getResources().getStringArray(filesRes), context.getResources().getStringArray(titlesRes),
					context.getResources().getStringArray(descriptionsRes), context.getResources().getStringArray(typesRes));
		}

		public PlaylistBuilder withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// The arrays are kept as given and read only when build runs. They are parallel by
			// index.
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		/**
		 * The playlist, or null when cancelled or when a feed could not be read.
		 */
		public Playlist build() {
			// A builder that was cancelled before it started makes nothing.
			if (state == State.CANCELLED) {
				return null;
			}
			state = State.RUNNING;
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.link = link;
			playlist.folder = name;
			playlist.className = className;
			// Takes the part after the last dot: "a.b.C" gives "C". Without a dot, lastIndexOf is
			// -1, so the whole name is kept.
			playlist.classNamePart = className.substring(className.lastIndexOf('.') + 1);
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			try {
				// The cancel check between tracks stops the build early; the check after the loop
				// then discards what was made.
				for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
					// Where the other arrays are shorter, missing entries default to an empty
					// type, an empty title and a null description.
					String type = i < types.length ? types[i] : "";
					if (TYPE_PODCAST.equalsIgnoreCase(type.trim())) {
						// A podcast entry's file is a feed url. Its episodes are inserted at this
						// place in the list, in feed order.
						playlist.items.addAll(readEpisodes(files[i]));
					} else {
						playlist.items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
								i < descriptions.length ? descriptions[i] : null, AudioItem.Source.forType(type)));
					}
				}
			} catch (IOException | XmlPullParserException e) {
				playlist = null;
			}
			// Checked again so that a cancel during the last track or feed read still wins over a
			// finished list.
			if (state == State.CANCELLED) {
				return null;
			}
			state = State.DONE;
			return playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		/** The episodes of a podcast feed: the items that have an audio enclosure. */
		private List<AudioItem> readEpisodes(String feedUrl) throws IOException, XmlPullParserException {
			List<AudioItem> episodes = new ArrayList<AudioItem>();
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			try (InputStream in = connection.getInputStream()) {
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take the encoding from the XML declaration or
				// the stream.
				parser.setInput(in, null);
				String feedTitle = "";
				AudioItem episode = null;
				// Stops at the end of the document or as soon as the build is cancelled. What was
				// read so far is returned, and build then drops it.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && state != State.CANCELLED; event = parser.next()) {
					String tag = RssService.tagName(parser);
					if (event == XmlPullParser.START_TAG) {
						if (tag.equals("item")) {
							episode = new AudioItem();
							episode.album = feedTitle;
						} else if (tag.equals("enclosure") && episode != null) {
							String type = parser.getAttributeValue(null, "type");
							// An enclosure with no type is accepted; one with a non-audio type
							// leaves the uri unset.
							if (type == null || type.startsWith("audio/")) {
								episode.uri = parser.getAttributeValue(null, "url");
							}
						} else if (tag.equals("title") && episode == null && feedTitle.isEmpty()) {
							feedTitle = RssService.readText(parser).trim();
						} else if (episode != null) {
							readEpisodeField(parser, tag, episode);
						}
					} else if (event == XmlPullParser.END_TAG && tag.equals("item")) {
						if (episode.uri != null && episode.uri.length() > 0) {
							episodes.add(episode);
						}
						episode = null;
					}
				}
			} finally {
				connection.disconnect();
			}
			return episodes;
		}

		private static void readEpisodeField(XmlPullParser parser, String tag, AudioItem episode) throws IOException, XmlPullParserException {
			switch (tag) {
			case "title":
				episode.title = RssService.readText(parser).trim();
				break;
			case "description":
				episode.description = RssService.readText(parser).trim();
				break;
			case "itunes:author":
				episode.artist = RssService.readText(parser).trim();
				break;
			case "pubDate":
				String text = RssService.readText(parser).trim();
				Date date = RssService.parseFeedDate(text);
				// A date that the feed date parser can read is stored in the DateUtils2 format, so
				// it sorts as text. Otherwise the raw text is kept.
				episode.date = date != null ? DateUtils2.format(date) : text;
				// Takes the first four characters, which in the stored format are the year. A raw
				// date text gives whatever starts it, and a text shorter than four characters
				// gives none.
				episode.year = episode.date.length() >= 4 ? episode.date.substring(0, 4) : "";
				break;
			case "itunes:duration":
				episode.duration = parseDuration(RssService.readText(parser).trim());
				break;
			default:
				break;
			}
		}

		/** Seconds from "ss", "mm:ss" or "hh:mm:ss"; 0 when unreadable. */
		static int parseDuration(String text) {
			int seconds = 0;
			try {
				for (String part : text.split(":")) {
					// Each part shifts the total by 60: "1:02:03" gives (1 × 60 + 2) × 60 + 3 =
					// 3723, and "75" gives 75.
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				}
			} catch (NumberFormatException e) {
				// Any part that is not a number yields 0. So does an empty text, because split
				// gives one empty part.
				return 0;
			}
			return seconds;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's files folder, with the time it was saved, and reads
	 * it back. A load or save can be cancelled from another thread through state.
	 */
	public static class PlaylistStore {
		public enum SaveState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/**
		 * Volatile so that a cancel set by another thread is seen between the reads of load and
		 * before the rename in save.
		 */
		public volatile SaveState state = SaveState.IDLE;
		/** When the playlist was saved, in ms. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistStore() {}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; throws FileNotFoundException when there is none. */
		public void load(Context context, String fileName) throws IOException {
			state = SaveState.LOADING;
			try (InputStream in = context.openFileInput(fileName)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// The whole file is gathered in memory before parsing. A cancel stops the reading
				// between buffers.
				for (int n; (n = in.read(buffer)) > 0 && state != SaveState.CANCELLED; ) {
					bytes.write(buffer, 0, n);
				}
				if (state == SaveState.CANCELLED) {
					// A cancelled load returns with the state left as CANCELLED and keeps the
					// earlier json and timestamp.
					return;
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				state = SaveState.LOADED;
			} catch (JSONException e) {
				// A malformed file is not thrown; the caller sees it only through isFailed.
				state = SaveState.FAILED;
			} catch (FileNotFoundException e) {
				// No file is no failed read.
				state = SaveState.IDLE;
				// Rethrown so the caller can tell that the file is missing. This catch must stay
				// before the IOException one, because FileNotFoundException is a subclass of it.
				throw e;
			} catch (IOException e) {
				// A read error after a cancel keeps the CANCELLED state, so the caller sees the
				// cancel rather than a failure.
				if (state != SaveState.CANCELLED) {
					state = SaveState.FAILED;
				}
				throw e;
			}
		}

		/** The playlist read by load, or null when it could not be read. */
		public Playlist toPlaylist(Context context) {
			try {
				Playlist p = new Playlist();
				// id, tracks and each track's uri are required. Every other field falls back to a
				// default when missing.
				p.id = json.getString("id");
				p.title = json.optString("title");
				p.description = json.optString("description");
				p.imageUrl = json.optString("imageUrl");
				p.author = json.optString("author");
				p.link = json.optString("link");
				p.folder = json.optString("folder");
				p.className = json.optString("className");
				p.classNamePart = json.optString("classNamePart");
				// An unknown mode name throws IllegalArgumentException, which is caught below, so
				// the whole read gives null.
				p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
				p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					// A track without a description is read back as null. This matches save, which
					// leaves the key out when the value is null.
					AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"), t.optString("description", null),
							AudioItem.Source.valueOf(t.optString("source", AudioItem.Source.FILE.name())));
					item.artist = t.optString("artist");
					item.album = t.optString("album");
					item.year = t.optString("year");
					item.date = t.optString("date");
					item.duration = t.optInt("duration");
					p.items.add(item);
				}
				// A stored index outside the tracks that were read becomes -1 through
				// setCurrentIndex.
				p.setCurrentIndex(json.optInt("currentIndex", -1));
				return p;
			} catch (JSONException | IllegalArgumentException | NullPointerException e) {
				state = SaveState.FAILED;
				return null;
			}
		}

		public void save(Context context, String fileName) throws IOException {
			state = SaveState.SAVING;
			try {
				JSONObject out = new JSONObject();
				// The save time is taken before the file is written, and is kept in the store's
				// timestamp as well as in the file.
				timestamp = System.currentTimeMillis();
				out.put("timestamp", timestamp);
				out.put("id", playlist.id);
				out.put("title", playlist.title);
				out.put("description", playlist.description);
				out.put("imageUrl", playlist.imageUrl);
				out.put("author", playlist.author);
				out.put("link", playlist.link);
				out.put("folder", playlist.folder);
				out.put("className", playlist.className);
				out.put("classNamePart", playlist.classNamePart);
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
							.put("artist", item.artist).put("album", item.album).put("year", item.year).put("date", item.date)
							.put("duration", item.duration).put("source", item.source.name()));
				}
				out.put("tracks", tracks);
				java.io.File file = context.getFileStreamPath(fileName);
				// Writing to a .tmp file first leaves an earlier save whole if the write fails
				// part way.
				java.io.File temp = new java.io.File(file.getPath() + ".tmp");
				try (OutputStream stream = new FileOutputStream(temp)) {
					stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
				}
				// A cancel during the write, or a failed rename, deletes the temp file and throws,
				// so the old file stays.
				if (state == SaveState.CANCELLED || !temp.renameTo(file)) {
					temp.delete();
					throw new IOException("Playlist not saved: " + fileName);
				}
				state = SaveState.SAVED;
			} catch (JSONException e) {
				state = SaveState.FAILED;
				throw new IOException(e);
			}
		}

		public boolean isCancelled() {
			return state == SaveState.CANCELLED;
		}

		public boolean isFailed() {
			return state == SaveState.FAILED;
		}

		public boolean isLoading() {
			return state == SaveState.LOADING;
		}

		public boolean isSaving() {
			return state == SaveState.SAVING;
		}
	}
}
