/*
 * Exercises RSSFeedProvider only through a ContentResolver: channel and entry inserts with their
 * merge rules, queries by id and by channel list, updates, deletes, MIME types and the thumbnail
 * file behind an entry. The last two tests open the database through
 * RSSFeedProvider.DatabaseHelper, first to upgrade a version-one database built by hand and then
 * to show that reopening trims overlong channels. The helpers build ContentValues by column name
 * and read one column from the first row of a query.
 */
package com.mivorio.dev137436.app310992;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * RSSFeedProvider through the ContentResolver, as the screens and RssService use it.
 */
@RunWith(RobolectricTestRunner.class)
public class RSSFeedProviderTest {
	/**
	 * Provider uris are this base plus a path, such as entrieslist/ followed by a channel id.
	 */
	private static final String BASE = "content://" + RssContract.AUTHORITY + "/";
	private ContentResolver resolver;
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
	}

	/**
	 * Title and link are both the url, so a repeated url matches the existing channel on either.
	 */
	private Uri insertChannel(String url) {
		ContentValues values = new ContentValues();
		values.put("title", url);
		values.put("link", url);
		return resolver.insert(RssContract.FeedsTable.CONTENT_URI, values);
	}

	private static ContentValues entry(long channelId, String guid, String title, String pubdate) {
		ContentValues values = new ContentValues();
		values.put("channel_id", channelId);
		values.put("guid", guid);
		values.put("title", title);
		values.put("pubdate", pubdate);
		return values;
	}

	/**
	 * Reads one column of the first row and fails if the uri matches no row; the cursor closes
	 * with the try block.
	 */
	private String column(Uri uri, String name) {
		try (Cursor c = resolver.query(uri, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			return c.getString(c.getColumnIndexOrThrow(name));
		}
	}

	@Test
	public void channelInsertReturnsTheExistingRowForTheSameTitleOrLink() {
		Uri first = insertChannel("http://example.com/a.xml");
		// Inserting a channel already present returns its existing uri instead of adding a row.
		assertEquals(first, insertChannel("http://example.com/a.xml"));
		assertNotEquals(first, insertChannel("http://example.com/b.xml"));
		ContentValues sameTitle = new ContentValues();
		sameTitle.put("title", "http://example.com/a.xml");
		sameTitle.put("link", "http://example.com/c.xml");
		// A match on title alone is enough, even with a new link.
		assertEquals(first, resolver.insert(RssContract.FeedsTable.CONTENT_URI, sameTitle));
		// A new channel starts with last_update empty.
		assertEquals("", column(first, "last_update"));
	}

	@Test
	public void entryInsertMergesByGuidThenByTitleAndThumb() {
		long channel = ContentUris.parseId(insertChannel("http://example.com/a.xml"));
		Uri uri = resolver.insert(RssContract.ItemsTable.CONTENT_URI, entry(channel, "g1", "One", "2026-12-01 10:00:00"));
		// Entry uris fall under the entries path.
		assertTrue(uri.toString().startsWith(BASE + "entries/"));

		// Same guid and title: the row is rewritten, not duplicated.
		ContentValues changed = entry(channel, "g1", "One", "2026-12-01 10:00:00");
		changed.put("description", "new text");
		assertEquals(uri, resolver.insert(RssContract.ItemsTable.CONTENT_URI, changed));
		assertEquals("new text", column(uri, "description"));

		// No guid: matched on title and thumb; without a date, pubdate is left out of the match.
		ContentValues undated = entry(channel, "", "Two", null);
		// pubdate is removed and has_date set false, so the provider dates the entry at insert.
		undated.remove("pubdate");
		undated.put("has_date", false);
		Uri two = resolver.insert(RssContract.ItemsTable.CONTENT_URI, undated);
		// Inserting the same undated values again returns the first row.
		assertEquals(two, resolver.insert(RssContract.ItemsTable.CONTENT_URI, undated));

		// With a date the title-and-thumb match needs the same pubdate.
		Uri three = resolver.insert(RssContract.ItemsTable.CONTENT_URI, entry(channel, "", "Three", "2026-12-01 10:00:00"));
		// Same title, no guid, different pubdate: a new row.
		assertNotEquals(three, resolver.insert(RssContract.ItemsTable.CONTENT_URI, entry(channel, "", "Three", "2026-12-02 10:00:00")));

		try (Cursor c = resolver.query(Uri.parse(BASE + "entrieslist/" + channel), null, null, null, null)) {
			// Four rows: One, Two and both Three entries.
			assertEquals(4, c.getCount());
			c.moveToFirst();
			// Newest first: the undated item was given the time of its insert.
			assertEquals("Two", c.getString(c.getColumnIndexOrThrow("title")));
		}
	}

	@Test
	public void entryWithoutAChannelGetsChannelZero() {
		ContentValues values = new ContentValues();
		values.put("title", "Orphan");
		Uri uri = resolver.insert(RssContract.ItemsTable.CONTENT_URI, values);
		// With no channel_id the provider stores 0.
		assertEquals("0", column(uri, "channel_id"));
	}

	@Test
	public void updateDeleteTypesAndFiles() throws Exception {
		long channel = ContentUris.parseId(insertChannel("http://example.com/a.xml"));
		ContentValues withThumb = entry(channel, "g1", "One", "2026-12-01 10:00:00");
		withThumb.put("thumb", "http://example.com/t.png");
		Uri uri = resolver.insert(RssContract.ItemsTable.CONTENT_URI, withThumb);

		ContentValues read = new ContentValues();
		read.put("has_been_read", true);
		// Updating by entry uri touches its one row; an extra selection that matches nothing gives
		// 0.
		assertEquals(1, resolver.update(uri, read, null, null));
		assertEquals(0, resolver.update(uri, read, "title=?", new String[] { "Other" }));

		// Each entry's _data names a thumbnail file from its id, so id 5 gives thumb_5.bmp.
		String path = column(uri, "_data");
		assertTrue(path.endsWith("thumb_" + ContentUris.parseId(uri) + ".bmp"));
		// The test writes the file itself; openFileDescriptor opens that path, so its size is the
		// 3 bytes written.
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(new byte[] { 1, 2, 3 });
		}
		try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r")) {
			assertEquals(3, fd.getStatSize());
		}
		// The channel list has no file behind it, so opening it throws IllegalArgumentException.
		try {
			resolver.openFileDescriptor(RssContract.FeedsTable.CONTENT_URI, "r");
			fail();
		} catch (IllegalArgumentException expected) {
		}

		// List uris give dir types and single-row uris item types, for both channels and entries.
		assertEquals("vnd.android.cursor.dir/vnd.mivorio.rssfeed.channel", resolver.getType(RssContract.FeedsTable.CONTENT_URI));
		assertEquals("vnd.android.cursor.item/vnd.mivorio.rssfeed.channel", resolver.getType(ContentUris.withAppendedId(RssContract.FeedsTable.CONTENT_URI, channel)));
		assertEquals("vnd.android.cursor.item/vnd.mivorio.rssfeed.entry", resolver.getType(uri));
		assertEquals("vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry", resolver.getType(Uri.parse(BASE + "entrieslist/1")));

		assertEquals(1, resolver.delete(uri, null, null));
		assertEquals(1, resolver.delete(RssContract.FeedsTable.CONTENT_URI, "_id=?", new String[] { Long.toString(channel) }));
		// With the only entry and its channel both deleted, the items table is empty.
		try (Cursor c = resolver.query(RssContract.ItemsTable.CONTENT_URI, null, null, null, null)) {
			assertEquals(0, c.getCount());
		}
	}

	@Test
	public void upgradesAVersionOneDatabaseKeepingItsRows() {
		File file = context.getDatabasePath("rssfeed.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		// A version-one schema without media_link or guid, holding one row.
		old.execSQL("CREATE TABLE rssfeed_channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT UNIQUE, link TEXT UNIQUE, last_update TEXT)");
		old.execSQL("CREATE TABLE rssfeed_entry (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT, description TEXT, summary TEXT, content TEXT, link TEXT, pubdate TEXT, updated TEXT, author TEXT, thumb TEXT, has_been_read boolean, _data TEXT)");
		old.execSQL("INSERT INTO rssfeed_entry (channel_id, title, pubdate) VALUES (1, 'Old', '2026-01-01 00:00:00')");
		// Version 1 makes the helper run its upgrade when it next opens the file.
		old.setVersion(1);
		old.close();

		SQLiteDatabase db = new RSSFeedProvider.DatabaseHelper(context).getWritableDatabase();
		// Selecting the new columns fails unless the upgrade added them; the old row keeps its
		// title.
		try (Cursor c = db.rawQuery("SELECT title, media_link, guid, last_update FROM rssfeed_entry", null)) {
			assertTrue(c.moveToFirst());
			assertEquals("Old", c.getString(0));
		}
		assertEquals(4, db.getVersion());
	}

	@Test
	public void trimsAChannelOverTwoHundredEntriesToItsNewestHundred() throws Exception {
		SQLiteDatabase db = new RSSFeedProvider.DatabaseHelper(context).getWritableDatabase();
		File oldFile = new File(context.getCacheDir(), "old_thumb.bmp");
		oldFile.createNewFile();
		// Channel 1 gets 250 entries one second apart, i written as minutes and seconds, so i 150
		// gives 00:02:30; only the oldest row points at a real file.
		for (int i = 0; i < 250; i++) {
			db.execSQL("INSERT INTO rssfeed_entry (channel_id, title, pubdate, _data) VALUES (1, ?, ?, ?)",
					new Object[] { "t" + i, String.format("2026-01-01 00:%02d:%02d", i / 60, i % 60), i == 0 ? oldFile.getPath() : "" });
		}
		// Channel 2 gets 150, under 200, and must be left alone.
		for (int i = 0; i < 150; i++) {
			db.execSQL("INSERT INTO rssfeed_entry (channel_id, title, pubdate) VALUES (2, 'x', '2026')");
		}
		db.execSQL("INSERT INTO rssfeed_channel (_id, title, link) VALUES (1, 'a', 'a'), (2, 'b', 'b')");

		// The trim is checked after a fresh helper opens the database.
		db = new RSSFeedProvider.DatabaseHelper(context).getWritableDatabase();
		try (Cursor c = db.rawQuery("SELECT MIN(pubdate), COUNT(*) FROM rssfeed_entry WHERE channel_id=1", null)) {
			c.moveToFirst();
			// The newest 100 of 250 remain, indexes 150 to 249, so the oldest kept is 00:02:30.
			assertEquals(100, c.getInt(1));
			assertEquals("2026-01-01 00:02:30", c.getString(0));
		}
		try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM rssfeed_entry WHERE channel_id=2", null)) {
			c.moveToFirst();
			assertEquals(150, c.getInt(0));
		}
		// The trimmed oldest entry's _data file is deleted with its row.
		assertFalse(oldFile.exists());
	}
}
