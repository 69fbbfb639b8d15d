/*
 * Stores RSS channels and their entries in a SQLite database and serves them through content URIs
 * that a UriMatcher turns into integer codes. The nested helper creates and upgrades the two
 * tables and, each time it is built, cuts every channel holding more than 200 entries down to its
 * 100 newest by pubdate, deleting their cached files. Inserts deduplicate: a channel matching an
 * existing title or link yields the existing row's URI, and an entry is looked up by guid, then by
 * title, thumb and optionally pubdate, so a repeat is updated in place and observers are notified
 * only when chosen fields change. Query, update and delete pick the table from the code and, for
 * single-item URIs, add the row id from the path to the selection. Thumbnail paths stored in
 * `_data` point into the cache directory held in a static field set by the helper.
 */
package com.mivorio.dev137436.app310992;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RSSFeedProvider extends SQLiteContentProvider {

	/**
	 * Codes: 1 channel list, 2 one channel, 7 a channel icon, 3 entry list, 4 one entry, 5 entries
	 * of one channel. `#` matches only a numeric segment, so for codes 2, 4 and 5 path segment 1
	 * is the id the switches below read.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private DatabaseHelper dbHelper;
	/**
	 * Static and written by the `DatabaseHelper` constructor, so it is only set once
	 * `createOpenHelper` has run. It is read when cached files are cleared and when an entry's
	 * thumbnail path is built.
	 */
	private static File cacheDir;

	static {
		uriMatcher.addURI("com.mivorio.dev137436.app310992.provider.RSSFeed", "channels", 1);
		uriMatcher.addURI("com.mivorio.dev137436.app310992.provider.RSSFeed", "channels/#", 2);
		uriMatcher.addURI("com.mivorio.dev137436.app310992.provider.RSSFeed", "channels/#/icon", 7);
		uriMatcher.addURI("com.mivorio.dev137436.app310992.provider.RSSFeed", "entries", 3);
		uriMatcher.addURI("com.mivorio.dev137436.app310992.provider.RSSFeed", "entries/#", 4);
		uriMatcher.addURI("com.mivorio.dev137436.app310992.provider.RSSFeed", "entrieslist/#", 5);
	}

	static final class DatabaseHelper extends SQLiteOpenHelper {
		
		DatabaseHelper(Context context) {
			// Version 4 is the schema that `onCreate` builds; a database stored with a lower
			// version goes through `onUpgrade`.
			super(context, "rssfeed.db", null, 4);
			cacheDir = context.getExternalCacheDir();
			// `getWritableDatabase` inside the trim opens the database, so create or upgrade runs
			// here, during construction, before the trim's queries.
			trimOldEntries();
		}
		
		@Override
		public final void onCreate(final SQLiteDatabase db) {
			// title and link are each UNIQUE on their own, and findChannelId matches on either.
			db.execSQL(
				"CREATE TABLE rssfeed_channel (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"title TEXT UNIQUE," +
					"link TEXT UNIQUE," +
					"last_update TEXT" +
				");"
			);

			// `channel_id` holds the owning channel's `_id`. `_data` holds the thumbnail file
			// path, the column `openFileHelper` reads when `openFile` is called for an entry.
			db.execSQL(
				"CREATE TABLE rssfeed_entry (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"channel_id INTEGER," +
					"title TEXT," +
					"description TEXT," +
					"summary TEXT," +
					"content TEXT," +
					"link TEXT," +
					"pubdate TEXT," +
					"updated TEXT," +
					"author TEXT," +
					"thumb TEXT," +
					"has_been_read boolean," +
					"media_link TEXT," +
					"guid TEXT," +
					"last_update TEXT," +
					"_data TEXT" +
				");"
			);
		}		     

		@Override
		public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			assert newVersion == 4;
			// Any version pair outside the known range rebuilds from scratch; otherwise old
			// versions 1 to 3 fall through the cases below, adding each later column in order
			// (from 1: media_link, guid, last_update; from 3: last_update only).
			if (newVersion != 4 || oldVersion <= 0 || oldVersion > 4) {
				// Dump older database
				db.execSQL("DROP TABLE IF EXISTS rssfeed_channel");
				db.execSQL("DROP TABLE IF EXISTS rssfeed_entry");
				// Clear cache and recreate cleared database
				deleteCachedFiles();
				onCreate(db);
				return;
			}
			// Perform incremental patches
			switch (oldVersion) {
			case 1:
				try {
					// The exception is swallowed so that a column which already exists does not
					// stop the remaining steps.
					db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN media_link TEXT");
				} catch (SQLException ex) {}
				// fallthrough
			case 2:
				try {
					db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN guid TEXT");
				} catch (SQLException ex) {}
				// fallthrough
			case 3:
				try {
					db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN last_update TEXT");
				} catch (SQLException ex) {}
			}
		}
		
		private static void deleteCachedFiles() {
			// Clear images from cache
			if (cacheDir.isDirectory()) {
				// Only direct children are deleted; `File.delete` returns false rather than
				// throwing when a child cannot be removed.
				final String[] children = cacheDir.list();
				for (int i = 0; i < children.length; i++) {
					new File(cacheDir, children[i]).delete();
				}
			}
		}
		
		/**
		 * For each channel with more than 200 entries, keeps the 100 newest by pubdate and removes
		 * the rest, deleting each removed row's `_data` file first. Example: 250 entries lose 150
		 * and keep 100; exactly 200 entries are left alone. pubdate is TEXT, so "newest" follows
		 * string order.
		 */
		private void trimOldEntries() {
			final SQLiteDatabase db = getWritableDatabase();
			Cursor cursorOld = null;
			Cursor channelsCursor = db.rawQuery("SELECT * FROM rssfeed_channel", null);
			if (channelsCursor != null && channelsCursor.moveToFirst()) {
				do {
					// Column 0 of `SELECT *` on the channel table is `_id`.
					final long channelID = channelsCursor.getLong(0);
					final SQLiteStatement sqlStatement = db.compileStatement("SELECT COUNT(*) FROM rssfeed_entry WHERE channel_id=" + String.valueOf(channelID));
					final long numberOfItems = sqlStatement.simpleQueryForLong();
					sqlStatement.close();
					if (numberOfItems > 200) {
						// `LIMIT -1 OFFSET 100` means no limit after skipping the first 100, i.e.
						// every entry but the 100 newest. The same subquery drives the DELETE
						// below, so the files removed match the rows removed.
						cursorOld = db.rawQuery("SELECT * FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id=" + channelID + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)", null);
						if (cursorOld.moveToFirst()) {
							do {
								final int dataIdx = cursorOld.getColumnIndex("_data");
								if (dataIdx != -1) {
									final String path = cursorOld.getString(dataIdx);
									final File f = new File(path);
									// An empty `_data` path names no existing file, so entries
									// without a thumbnail are skipped here.
									if (f.exists()) {
										f.delete();
									}
								}
							} while (cursorOld.moveToNext());
						}
						cursorOld.close();
						db.execSQL("DELETE FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id=" + channelID + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)");
					}
				} while (channelsCursor.moveToNext());
			}
			if (channelsCursor != null) {
				channelsCursor.close();
			}
			if (cursorOld != null) {
				cursorOld.close();
			}
		}
	}

	/**
	 * Returns the _id of the channel matching the title or the link, or null when there is none.
	 */
	private static Long findChannelId(final SQLiteDatabase db, final String title, final String link) {
		Cursor cursor = null;
		Long id = null;
		try {
			// Both title and link are UNIQUE, so two different channels can match; only the first
			// row's id is returned.
			cursor = db.rawQuery("SELECT * FROM rssfeed_channel WHERE title=? OR link=?", new String[] { title, link });
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return id;
	}

	/**
	 * Returns the first entry in the channel with this guid (and this title, when one is given) as
	 * a column-name-to-string map, or null. A null or empty guid returns null without querying, so
	 * entries inserted with the default empty guid always fall back to the title/thumb lookup.
	 */
	private static Map<String, String> findEntryByGuid(final SQLiteDatabase db, final long channelId, final String guid, final String title) {
		Cursor cursor = null;
		Map<String, String> res = null;
		if (guid != null && guid.length() > 0) {
			try {
				final ArrayList<String> params = new ArrayList<String>();
				params.add(guid);
				params.add(Long.toString(channelId));
				String sql = "SELECT * FROM rssfeed_entry WHERE guid=? AND channel_id=?";
				if (title != null) {
					sql += " AND title=?";
					params.add(title);
				}
				cursor = db.rawQuery(sql, params.toArray(new String[params.size()]));
				if (cursor.moveToFirst()) {
					final Long id = cursor.getLong(0);
					res = new HashMap<String, String>();
					res.put("_id", Long.toString(id));
					res.put("updated", cursor.getString(cursor.getColumnIndexOrThrow("updated")));
					// Starts at 1 because column 0, `_id`, is already stored; `updated` is put
					// again here with the same value. SQL NULLs appear as null map values.
					for (int i = 1; i < cursor.getColumnCount(); ++i) {
						res.put(cursor.getColumnName(i), cursor.getString(i));
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return res;
	}	
	
	/**
	 * Same map shape as `findEntryByGuid`, matching on title, channel and thumb exactly, plus
	 * pubdate only when one is given; a null pubDate widens the match to any date.
	 */
	private static Map<String, String> findEntryByTitleAndThumb(final SQLiteDatabase db, final long channelId, final String title, final String pubDate, final String thumb) {
		Cursor cursor = null;
		Map<String, String> res = null;
		try {
			final ArrayList<String> params = new ArrayList<String>();
			params.add(title);
			params.add(Long.toString(channelId));
			params.add(thumb);
			String sql = "SELECT * FROM rssfeed_entry WHERE title=? AND channel_id=? AND thumb=?";
			if (pubDate != null) {
				sql += " AND pubdate=?";
				params.add(pubDate);
			}
			cursor = db.rawQuery(sql, params.toArray(new String[params.size()]));
			if (cursor.moveToFirst()) {
				final Long id = cursor.getLong(0);
				res = new HashMap<String, String>();
				res.put("_id", Long.toString(id));
				res.put("updated", cursor.getString(cursor.getColumnIndexOrThrow("updated")));
				for (int i = 1; i < cursor.getColumnCount(); ++i) {
					res.put(cursor.getColumnName(i), cursor.getString(i));
				}
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return res;
	}	

	/**
	 * True when any listed key differs; two nulls count as equal. Old values are strings from the
	 * cursor while new ones keep their `ContentValues` types, so equality is by `equals`: old "A"
	 * against new "A" is equal, old null against new "" differs.
	 */
	private static boolean valuesDiffer(final Map<String, String> oldValues, final ContentValues newValues, final List<String> keys) {
		boolean res = false;
		for (String key: keys) {
			Object v1 = oldValues.get(key);
			Object v2 = newValues.get(key);
			if ((v1 == null || v2 == null) ? v1 != v2 : !(v1.equals(v2)))
				res = true;
		}
		return res;
	}
	
	@Override
	public final SQLiteOpenHelper createOpenHelper(final Context context) {
		// The helper is built once per provider and reused, so the trim and `cacheDir` assignment
		// happen on first use only.
		if (dbHelper == null) {
			dbHelper = new DatabaseHelper(context);
		}
		return dbHelper;
	}

	@Override
	public final int updateInTransaction(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		final SQLiteDatabase db = openHelper.getWritableDatabase();
		String tableName = null;
		String updateSel = selection;

		switch (uriMatcher.match(uri)) {
		case 2: // channels/#
			// The path id is prepended to the caller's selection, which is kept in parentheses:
			// `entries/7` with "has_been_read=0" becomes "_id=7 AND (has_been_read=0)". Selection
			// arguments still bind only to the caller's part.
			updateSel = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(updateSel) ? " AND (" + updateSel + ")" : "");
			// fallthrough
		case 1: // channels
			tableName = "rssfeed_channel";
			break;
		case 4: // entries/#
			updateSel = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(updateSel) ? " AND (" + updateSel + ")" : "");
			// fallthrough
		case 3: // entries
			tableName = "rssfeed_entry";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		final int count = db.update(tableName, values, updateSel, selectionArgs);
		// Observers of the request URI are notified whatever the count, including zero.
		notifyChange(uri);
		return count;
	}

	@Override
	public final int deleteInTransaction(final Uri uri, final String selection, final String[] selectionArgs) {
		final SQLiteDatabase db = openHelper.getWritableDatabase();
		String tableName = null;
		String deleteSel = selection;

		switch (uriMatcher.match(uri)) {
		case 2: // channels/#
			// Built the same way as in `updateInTransaction`: `_id=<path id>` ANDed with the
			// caller's selection.
			deleteSel = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(deleteSel) ? " AND (" + deleteSel + ")" : "");
			// fallthrough
		case 1: // channels
			tableName = "rssfeed_channel";
			break;
		case 4: // entries/#
			deleteSel = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(deleteSel) ? " AND (" + deleteSel + ")" : "");
			// fallthrough
		case 3: // entries
			tableName = "rssfeed_entry";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		final int count = db.delete(tableName, deleteSel, selectionArgs);
		notifyChange(uri);
		return count;
	}

	@Override
	public final Uri insertInTransaction(final Uri uri, final ContentValues values) {
		// `has_date` is a request flag, not a column: it defaults to true, is stripped from the
		// copy below so it is never written, and decides whether pubdate takes part in the
		// title/thumb duplicate match.
		Boolean hasDate = values != null ? values.getAsBoolean("has_date") : null;
		if (hasDate == null) {
			hasDate = Boolean.TRUE;
		}

		ContentValues initialValues;
		if (values != null) {
			// Defaults are added to a copy, leaving the caller's values unchanged.
			initialValues = new ContentValues(values);
		} else {
			initialValues = new ContentValues();
		}
		if (initialValues.containsKey("has_date")) {
			initialValues.remove("has_date");
		}
		
		String tableName = null;
		ContentValues insertValues;
		Long rowId;
		Uri insertUri = null;

		final int match = uriMatcher.match(uri);
		final SQLiteDatabase db = openHelper.getWritableDatabase();
		switch (match) {
		case 1: // channels
			tableName = "rssfeed_channel";
			insertValues = initialValues;

			// Make sure that the necessary fields are set
			if (insertValues.containsKey("title") == false) {
				// The default title comes from the platform's "untitled" string resource.
				insertValues.put("title", Resources.getSystem().getString(android.R.string.untitled));
			}

			if (insertValues.containsKey("link") == false) {
				insertValues.put("link", "");
			}

			if (insertValues.containsKey("last_update") == false) {
				insertValues.put("last_update", "");
			}

			// A channel with the same title or link is returned as is, with no insert and no
			// notification.
			final Long existingChannelId = findChannelId(db, (String) insertValues.get("title"), (String) insertValues.get("link"));
			if (existingChannelId == null) {
				rowId = db.insert(tableName, "title", insertValues);
				if (rowId >= 0) {
					insertUri = ContentUris.withAppendedId(RssContract.FeedsTable.CONTENT_URI, rowId);
					assert insertUri != null;
					notifyChange(insertUri);
					return insertUri;
				} else {
					// A negative row id from `insert` signals failure; for channels this exception
					// reaches the caller.
					throw new IllegalStateException("could not insert content values: " + insertValues);
				}
			} else {
				insertUri = ContentUris.withAppendedId(RssContract.FeedsTable.CONTENT_URI, existingChannelId);
			}
			break;
		case 3: // entries
		{
			tableName = "rssfeed_entry";
			insertValues = initialValues;

			// Make sure that the necessary fields are set
			if (insertValues.containsKey("channel_id") == false) {
				insertValues.put("channel_id", 0);
			}

			if (insertValues.containsKey("title") == false) {
				insertValues.put("title", Resources.getSystem().getString(android.R.string.untitled));
			}

			if (insertValues.containsKey("description") == false) {
				insertValues.put("description", "");
			}

			if (insertValues.containsKey("summary") == false) {
				insertValues.put("summary", "");
			}

			if (insertValues.containsKey("content") == false) {
				insertValues.put("content", "");
			}

			if (insertValues.containsKey("link") == false) {
				insertValues.put("link", "");
			}

			if (insertValues.containsKey("pubdate") == false) {
				insertValues.put("pubdate", DateUtils2.now());
			}

			if (insertValues.containsKey("updated") == false) {
				insertValues.put("updated", "");
			}

			if (insertValues.containsKey("thumb") == false) {
				insertValues.put("thumb", "");
			}

			if (insertValues.containsKey("has_been_read") == false) {
				insertValues.put("has_been_read", Boolean.FALSE);
			}
			
			final Object updatedValue = insertValues.get("updated");
			// True only when the caller supplied a non-empty `updated`; the default put just above
			// is the empty string.
			boolean hasUpdated = !updatedValue.equals("");

			if (insertValues.containsKey("media_link") == false) {
				insertValues.put("media_link", "");
			}
			
			if (insertValues.containsKey("guid") == false) {
				insertValues.put("guid", "");
			}

			// Update last update date if it's not set
			if (insertValues.containsKey("last_update") == false || insertValues.get("last_update").equals("")) {
				insertValues.put("last_update", DateUtils2.now());
			}

			Long channelId = insertValues.getAsLong("channel_id");
			String title = (String) insertValues.get("title");
			String guid = (String) insertValues.get("guid");
			String thumb = (String) insertValues.get("thumb");
			
			// Duplicate lookup order: guid within the channel first, then title and thumb, with
			// pubdate included only when `has_date` was true.
			Map<String, String> existingItem = findEntryByGuid(db, channelId, guid, title);
			Long id = null;
			if (existingItem == null) {
				String pubDate = hasDate ? (String) insertValues.get("pubdate") : null;
				existingItem = findEntryByTitleAndThumb(db, channelId, title, pubDate, thumb);
			}
			if (existingItem == null) {
				try {
					// Any exception from here on, including the IllegalStateException below, makes
					// the method return null instead of a URI.
					rowId = db.insert(tableName, "title", insertValues);
					if (rowId >= 0) {
						insertUri = ContentUris.withAppendedId(RssContract.ItemsTable.CONTENT_URI, rowId);
						if (thumb != null && !thumb.equals("")) {
							if (!cacheDir.exists()) {
								cacheDir.mkdirs();
							}
							// The path needs the new row id, which is why `_data` is written by a
							// second update after the insert. Example: row 42 gets
							// `<cacheDir>/thumb_42.bmp`.
							File tmpFile = new File(cacheDir, "thumb_" + rowId + ".bmp");
							insertValues.put("_data", tmpFile.getPath());
						} else
							insertValues.put("_data", "");
						db.update(tableName, insertValues, "_id=?", new String[] { String.valueOf(rowId) });
						assert insertUri != null;
						notifyChange(insertUri);
						return insertUri;
					} else {
						throw new IllegalStateException("could not insert content values: " + insertValues);
					}
				} catch (Exception e) {
					return null;
				}
			} else {
				final String existingId = existingItem.get("_id");
				if (existingId != null)
					id = Long.parseLong(existingId);
				
				// With a caller-supplied `updated`, the stored row is always overwritten, but
				// observers are notified only when the stored `updated` string is absent or
				// differs from the new one.
				if (hasUpdated && id != null) {
					final String existingUpdated = existingItem.get("updated");
					final String newUpdated = (String) insertValues.get("updated");

					insertUri = ContentUris.withAppendedId(RssContract.ItemsTable.CONTENT_URI, id);
					db.update(tableName, insertValues, "_id=?", new String[] { String.valueOf(id) });
					assert insertUri != null;
					if (existingUpdated == null || !existingUpdated.equals(newUpdated)) {
						notifyChange(insertUri);
					}
					break;
				}

				// Differences in these display fields cause an update with notification.
				boolean notify = valuesDiffer(existingItem, insertValues, Arrays.asList(new String[] { 
						"title", "pubdate",
						"updated", "thumb",
						"media_link" }));
				
				// No update from date, try to compare contents
				if (notify || valuesDiffer(existingItem, insertValues, Arrays.asList(new String[] { 
						"description", "summary",
						"content", "link",
						"author", "last_update" }))) {
					// Reached when either group differs; a change only in the second group updates
					// the row silently.
					insertUri = ContentUris.withAppendedId(RssContract.ItemsTable.CONTENT_URI, id);
					db.update(tableName, insertValues, "_id=?", new String[] { String.valueOf(id) });
					assert insertUri != null;
					if (notify)
						notifyChange(insertUri);
					break;
				}
			}
			// No relevant field changed: nothing is written and the existing entry's URI is
			// returned.
			insertUri = ContentUris.withAppendedId(RssContract.ItemsTable.CONTENT_URI, id);
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return insertUri;
	}

	@Override
	public String getType(final Uri uri) {
		switch (uriMatcher.match(uri)) {
		case 1:
			return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.channel";
		case 2:
			return "vnd.android.cursor.item/vnd.mivorio.rssfeed.channel";
		case 3:
			return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
		case 4:
			return "vnd.android.cursor.item/vnd.mivorio.rssfeed.entry";
		case 5:
			// Entries of one channel are a list of the same item type as the full entry list.
			return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
		// `openFileHelper` looks up the entry's `_data` column and opens that path with the given
		// mode; a missing file is rethrown as a FileNotFoundException without a message.
		switch (uriMatcher.match(uri)) {
		case 4: // entries/#
			try {
				return openFileHelper(uri, mode);
			} catch (FileNotFoundException e) {
				throw new FileNotFoundException();
			}
		default:
			// Channel and list URIs, including the registered icon path, are rejected here.
			throw new IllegalArgumentException("openFile only supported for entry id");
		}
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		String orderBy = null;

		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (uriMatcher.match(uri)) {
		case 1: // channels
			qb.setTables("rssfeed_channel");
			// With a projection map set, only mapped column names are accepted in the projection;
			// single-item URIs set no map.
			qb.setProjectionMap(channelProjection);
			break;
		case 2: // channels/#
			qb.setTables("rssfeed_channel");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case 3: // entries
			qb.setTables("rssfeed_entry");
			qb.setProjectionMap(entryProjection);
			// Entry lists default to newest pubdate first; a non-empty caller sort order replaces
			// it.
			orderBy = "pubdate DESC";
			break;
		case 4: // entries/#
			qb.setTables("rssfeed_entry");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case 5: // entrieslist/#
			qb.setTables("rssfeed_entry");
			qb.appendWhere("channel_id=" + uri.getPathSegments().get(1));
			qb.setProjectionMap(entryProjection);
			orderBy = "pubdate DESC";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// If no sort order is specified use the default
		String effectiveOrderBy;
		if (TextUtils.isEmpty(sortOrder)) {
			effectiveOrderBy = orderBy;
		} else {
			effectiveOrderBy = sortOrder;
		}

		// Get the database and run the query
		final SQLiteDatabase db = openHelper.getReadableDatabase();
		final Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, effectiveOrderBy);

		// Tell the cursor what uri to watch, so it knows when its source data changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Identity map covering every channel column, used for the channel list.
	 */
	private static HashMap<String, String> channelProjection;

	static {
		channelProjection = new HashMap<String, String>();
		channelProjection.put("_id", "_id");
		channelProjection.put("title", "title");
		channelProjection.put("last_update", "last_update");
		channelProjection.put("link", "link");
	}

	/**
	 * Identity map covering every entry column, used for both entry list URIs.
	 */
	private static HashMap<String, String> entryProjection;

	static {
		entryProjection = new HashMap<String, String>();
		entryProjection.put("_id", "_id");
		entryProjection.put("channel_id", "channel_id");
		entryProjection.put("title", "title");
		entryProjection.put("description", "description");
		entryProjection.put("summary", "summary");
		entryProjection.put("content", "content");
		entryProjection.put("guid", "guid");
		entryProjection.put("link", "link");
		entryProjection.put("pubdate", "pubdate");
		entryProjection.put("updated", "updated");
		entryProjection.put("author", "author");
		entryProjection.put("thumb", "thumb");
		entryProjection.put("has_been_read", "has_been_read");
		entryProjection.put("last_update", "last_update");
		entryProjection.put("media_link", "media_link");
		entryProjection.put("_data", "_data");
	}
}
