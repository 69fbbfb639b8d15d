/*
 * Builds the two content URIs of RSSFeedProvider from one authority: channels for feeds and
 * entries for items. The entries URI is where RssService inserts feed items.
 */
package com.mivorio.dev137436.app310992;

import android.net.Uri;

/**
 * Content URIs of RSSFeedProvider.
 */
public final class RssContract {
	public static final String AUTHORITY = "com.mivorio.dev137436.app310992.provider.RSSFeed";

	private RssContract() {}

	public static final class FeedsTable {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");

		private FeedsTable() {}
	}

	public static final class ItemsTable {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/entries");

		private ItemsTable() {}
	}
}
