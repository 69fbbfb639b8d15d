/*
 * Runs each feed request on the IntentService worker, one intent at a time. onHandleIntent opens
 * the URL, parseFeed turns the XML into one ContentValues per item, each row is inserted through
 * the entries URI, and saveThumbnail fetches an image into the new row's file. parseFeed walks the
 * pull parser once, keeping the open item and its thumbnail candidate as state. columnFor,
 * putText, putMedia and finishItem fill that item, and readText consumes a child element's
 * content.
 */
package com.mivorio.dev137436.app310992;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a feed (RSS 2.0 or Atom) and stores its items in RSSFeedProvider under the channel. It
 * broadcasts FEED_STARTING when it begins and FEED_PROCESSED when it ends, whether the feed could
 * be read or not.
 */
public class RssService extends IntentService {
	static final String ACTION_FEED_STARTING = "com.mivorio.dev137436.app310992.intent.action.FEED_STARTING";
	static final String ACTION_FEED_PROCESSED = "com.mivorio.dev137436.app310992.intent.action.FEED_PROCESSED";

	/** Date formats feeds use: RFC 822 (RSS) and ISO 8601 (Atom). */
	private static final String[] FEED_DATE_FORMATS = {
			"EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm:ss Z",
			"EEE, d MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd" };

	private static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

	public RssService() {
		super("RssService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra("URL");
		// A missing channel id becomes -1 and is stored that way on every item.
		long channelId = intent.getLongExtra("CHANNEL_ID", -1);
		boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);
		// setPackage limits delivery to receivers in this app.
		sendBroadcast(new Intent(ACTION_FEED_STARTING).setPackage(getPackageName()).putExtra("URL", url));
		try {
			HttpURLConnection connection = open(url);
			try (InputStream in = connection.getInputStream()) {
				for (ContentValues item : parseFeed(in, channelId, mediaSupport)) {
					Uri entry = getContentResolver().insert(RssContract.ItemsTable.CONTENT_URI, item);
					// insert may return null, and then no thumbnail is fetched. thumb is never
					// null because finishItem always puts it.
					if (entry != null && item.getAsString("thumb").length() > 0) {
						saveThumbnail(entry, item.getAsString("thumb"));
					}
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException | XmlPullParserException | RuntimeException e) {
			// The list keeps what the provider already holds.
		} finally {
			// Sent on every path, whether the feed was read or not.
			sendBroadcast(new Intent(ACTION_FEED_PROCESSED).setPackage(getPackageName()).putExtra("URL", url).putExtra("STARTING", false));
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// A connect times out after 15 s and a read after 30 s; these limits apply to the feed and
		// to thumbnails.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		return connection;
	}

	/**
	 * Fetches the entry's image into the file the provider keeps for it (its _data), unless that
	 * file is there already.
	 */
	private void saveThumbnail(Uri entry, String url) {
		try (Cursor c = getContentResolver().query(entry, new String[] { "_data" }, null, null, null)) {
			// No row, no path, or a file already present means there is nothing to fetch, so a
			// reload never downloads the same image twice.
			String path = c.moveToFirst() ? c.getString(0) : null;
			if (path == null || path.length() == 0 || new File(path).exists()) {
				return;
			}
		}
		try {
			HttpURLConnection connection = open(url);
			// openOutputStream on the entry URI writes into the file the provider maps to that
			// row.
			try (InputStream in = connection.getInputStream(); OutputStream out = getContentResolver().openOutputStream(entry)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// The entry shows no image; the next load tries again.
		}
	}

	/**
	 * Reads the items of an RSS 2.0 or Atom feed as entry rows of the channel.
	 */
	static List<ContentValues> parseFeed(InputStream in, long channelId, boolean mediaSupport) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		List<ContentValues> items = new ArrayList<ContentValues>();
		// item is null outside an item or entry, so channel-level title, link and image tags are
		// skipped. thumb holds the best image found so far for the open item.
		ContentValues item = null;
		String thumb = "";
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			String name = tagName(parser);
			if (event == XmlPullParser.START_TAG) {
				if (name.equals("item") || name.equals("entry")) {
					item = new ContentValues();
					item.put("channel_id", channelId);
					thumb = "";
				} else if (item != null) {
					String type = attr(parser, "type");
					String href = attr(parser, "href");
					String mediaUrl = attr(parser, "url");
					// Atom links carry the URL in href. An RSS link has text and no href, so it
					// falls through to columnFor and its text is read as the link.
					if (name.equals("link") && href.length() > 0) {
						String rel = attr(parser, "rel");
						if (rel.equals("") || rel.equals("alternate")) {
							item.put("link", href);
						} else if (rel.equals("enclosure")) {
							putMedia(item, href, type, mediaSupport);
						}
					} else if (name.equals("enclosure")) {
						// An image enclosure always replaces the thumbnail found so far, while the
						// media thumbnails below only fill an empty one.
						if (type.startsWith("image/")) {
							thumb = mediaUrl;
						} else {
							putMedia(item, mediaUrl, type, mediaSupport);
						}
					} else if (name.equals("media:thumbnail") || (name.equals("media:content") && (type.startsWith("image/") || attr(parser, "medium").equals("image")))) {
						if (thumb.equals("")) {
							thumb = mediaUrl;
						}
					} else if (name.equals("author")) {
						// Atom wraps the author's name in an element of its own; its text is read here.
						String author = readText(parser).trim();
						if (author.length() > 0) {
							item.put("author", author);
						}
					} else {
						String column = columnFor(name);
						if (column != null) {
							// readText consumes the element's end tag, so this loop never sees it;
							// only item and entry end tags are acted on.
							putText(item, column, readText(parser));
						}
					}
				}
			} else if (event == XmlPullParser.END_TAG && item != null && (name.equals("item") || name.equals("entry"))) {
				finishItem(item, thumb);
				items.add(item);
				item = null;
			}
		}
		return items;
	}

	private static String columnFor(String tag) {
		switch (tag) {
		case "title": return "title";
		case "link": return "link";
		case "description": return "description";
		case "summary": return "summary";
		case "content": case "content:encoded": return "content";
		case "dc:creator": return "author";
		case "guid": case "id": return "guid";
		case "pubDate": case "published": case "dc:date": return "pubdate";
		case "updated": return "updated";
		default: return null;
		}
	}

	private static void putText(ContentValues item, String column, String text) {
		text = text.trim();
		if (column.equals("pubdate") || column.equals("updated")) {
			Date date = parseFeedDate(text);
			// An unparseable date drops the value and leaves the column unset.
			if (date == null) {
				return;
			}
			text = DateUtils2.format(date);
			// Atom's updated also stands in for a missing published date.
			if (column.equals("updated") && !item.containsKey("pubdate")) {
				item.put("pubdate", text);
			}
		}
		item.put(column, text);
	}

	private static void putMedia(ContentValues item, String url, String type, boolean mediaSupport) {
		// Only audio and video types count, and only when the caller enabled media; other
		// enclosures leave media_link unset.
		if (mediaSupport && (type.startsWith("audio/") || type.startsWith("video/"))) {
			item.put("media_link", url);
		}
	}

	private static void finishItem(ContentValues item, String thumb) {
		if (thumb.equals("")) {
			// With no explicit image, the first img src found in content and then in description
			// is used. A missing column joins as the text null, which cannot match.
			Matcher m = IMG_SRC.matcher(item.getAsString("content") + " " + item.getAsString("description"));
			if (m.find()) {
				thumb = m.group(1);
			}
		}
		item.put("thumb", thumb);
		// Rows without a parsed date are flagged, and updated is always present, possibly empty.
		if (!item.containsKey("pubdate")) {
			item.put("has_date", false);
		}
		if (!item.containsKey("updated")) {
			item.put("updated", "");
		}
	}

	static Date parseFeedDate(String text) {
		// Formats are tried in order and the first that parses wins. Locale.US keeps English day
		// and month names readable whatever the device locale.
		for (String pattern : FEED_DATE_FORMATS) {
			try {
				return new SimpleDateFormat(pattern, Locale.US).parse(text);
			} catch (ParseException e) {
				// Try the next format.
			}
		}
		return null;
	}

	/** The element's name with its namespace prefix, as "content:encoded". */
	static String tagName(XmlPullParser parser) {
		String prefix = parser.getPrefix();
		return prefix == null || parser.getName() == null ? parser.getName() : prefix + ":" + parser.getName();
	}

	private static String attr(XmlPullParser parser, String name) {
		// Missing attributes become "", so callers can use equals and startsWith without null
		// checks.
		String value = parser.getAttributeValue(null, name);
		return value == null ? "" : value;
	}

	/**
	 * The text inside the current element, markup of its children included as text.
	 */
	static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
		StringBuilder text = new StringBuilder();
		// Depth starts at 1 for the element already opened. The loop ends right after that
		// element's own end tag is consumed, or at END_DOCUMENT on truncated input.
		int depth = 1;
		while (depth > 0) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				depth++;
			} else if (event == XmlPullParser.END_TAG) {
				depth--;
			} else if (event == XmlPullParser.TEXT) {
				// next() reports CDATA sections as TEXT, so HTML wrapped in CDATA arrives as one
				// piece of text.
				text.append(parser.getText());
			} else if (event == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		return text.toString();
	}
}
