/*
 * Runs the RSS list (Rss83326) and its detail pager (RSSClassicContentActivity) from launcher
 * entry 0 against the sample feed. The tests read stored rows back through the content provider to
 * check what RssService saved. openFromLauncher is the common start: it asserts the launcher
 * target and waits until the list holds the feed's three items, which the counts and row indexes
 * below rely on. The helpers query ItemsTable and FeedsTable directly, and write last_update with
 * DateUtils2.format so the list's load rule can be driven.
 */
package com.mivorio.dev137436.app310992;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

/**
 * The RSS screens run from the launcher, with the sample feed served by the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class RssScreenTest {
	@Before
	public void setUp() throws Exception {
		AppHost.start();
	}

	private static int countEntries() {
		// The query has no selection, so items from every channel are counted.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(RssContract.ItemsTable.CONTENT_URI, null, null, null, null)) {
			return c.getCount();
		}
	}

	/** Opens the RSS screen from the launcher and waits until its list shows the feed. */
	private static Rss83326 openFromLauncher() {
		Intent open = AppHost.launch(0);
		assertEquals(Rss83326.class.getName(), open.getComponent().getClassName());
		final Rss83326 rss = Robolectric.buildActivity(Rss83326.class, open).setup().get();
		final RecyclerView recycler = rss.findViewById(R.id.recycler);
		// Three is the item count of the sample feed; waiting on it lets the background load
		// finish before any row is read.
		AppHost.waitUntil(() -> recycler.getAdapter().getItemCount() == 3);
		return rss;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void listsTheFeedWithItsThumbnailAndRefreshesFromTheMenu() throws Exception {
		Rss83326 rss = openFromLauncher();
		assertEquals(3, countEntries());
		assertTrue(AppHost.texts(rss).contains("Harbour reopens after storm"));
		// The harbour item's image enclosure is fetched into its file, and its row shows it.
		RecyclerView recycler = rss.findViewById(R.id.recycler);
		// Row 0 has a fetched image, so its thumb shows; row 1 has none, and its thumb is GONE
		// rather than INVISIBLE.
		assertEquals(View.VISIBLE, recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rss_thumb).getVisibility());
		assertEquals(View.GONE, recycler.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rss_thumb).getVisibility());
		File thumb = new File(thumbPath("Harbour reopens after storm"));
		// The stored file must match the served file byte for byte; the relative path assumes the
		// working directory is the project root.
		assertArrayEquals(Files.readAllBytes(new File("stubs/files/example.com/news/harbour.png").toPath()), Files.readAllBytes(thumb.toPath()));
		// The menu's refresh starts a new fetch, which leaves a file that is there alone.
		Files.write(thumb.toPath(), new byte[] { 1 });
		shadowOf(rss).clickMenuItem(R.id.refresh);
		// The menu click only records the service start; the recorded intent is then handed to
		// AppHost.runService, and the check follows that call.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(RssService.class.getName(), next.getComponent().getClassName());
		AppHost.runService(next);
		// The marker byte written before the refresh is still there afterwards.
		assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(thumb.toPath()));
	}

	private static String thumbPath(String title) {
		// _data holds the item's thumb file path; if no row has the title, moveToFirst fails and
		// getString throws.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(RssContract.ItemsTable.CONTENT_URI, new String[] { "_data" }, "title=?", new String[] { title }, null)) {
			c.moveToFirst();
			return c.getString(0);
		}
	}

	@Test
	public void fiveMinuteRuleSkipsOnlyRecentLoads() {
		Rss83326 rss = openFromLauncher();
		long channelId = channelId();
		// Four minutes ago is inside the five-minute window, so nothing starts; six minutes ago is
		// outside it, so a service start is recorded.
		setLastUpdate(channelId, new Date(System.currentTimeMillis() - 4 * 60000));
		// With false, whether to fetch is left to the last_update check.
		rss.loadFeed(false);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		setLastUpdate(channelId, new Date(System.currentTimeMillis() - 6 * 60000));
		rss.loadFeed(false);
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	private static long channelId() {
		// Reads the _id of the first feed row in the order the provider returns.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(RssContract.FeedsTable.CONTENT_URI, null, null, null, null)) {
			c.moveToFirst();
			return c.getLong(c.getColumnIndexOrThrow("_id"));
		}
	}

	private static void setLastUpdate(long channelId, Date date) {
		ContentValues values = new ContentValues();
		// The date is written in the stored form, so it is read back as a date rather than as a
		// missing one.
		values.put("last_update", DateUtils2.format(date));
		RuntimeEnvironment.getApplication().getContentResolver().update(RssContract.FeedsTable.CONTENT_URI, values, "_id=?", new String[] { Long.toString(channelId) });
	}

	@Test
	public void aFeedThatCannotBeReadEndsTheLoadAndKeepsTheList() {
		Rss83326 rss = openFromLauncher();
		String url = "http://example.com/rss83326/missing.xml";
		// The service is run directly with a path the example.com folder has no file for, so the
		// fetch gets a 404. The service must still broadcast ACTION_FEED_PROCESSED for that URL,
		// and the three stored items must stay.
		AppHost.runService(new Intent(rss, RssService.class).putExtra("URL", url).putExtra("CHANNEL_ID", channelId()));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Only the last broadcast is checked, because earlier loads may have sent their own.
		Intent last = sent.get(sent.size() - 1);
		assertEquals(RssService.ACTION_FEED_PROCESSED, last.getAction());
		assertEquals(url, last.getStringExtra("URL"));
		assertEquals(3, countEntries());
	}

	@Test
	public void tapOpensTheDetailPagerThatSwipesSharesAndGoesUp() {
		Rss83326 rss = openFromLauncher();
		RecyclerView recycler = rss.findViewById(R.id.recycler);
		// Share from the list: the item's link.
		recycler.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rss_share).performClick();
		Intent chooser = shadowOf(rss).getNextStartedActivity();
		Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The share text from the list is the item's link followed by ": ", with nothing after it
		// for this item.
		assertEquals("http://example.com/news/library: ", shared.getStringExtra(Intent.EXTRA_TEXT));

		recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
		Intent detail = shadowOf(rss).getNextStartedActivity();
		assertEquals(RSSClassicContentActivity.class.getName(), detail.getComponent().getClassName());
		ActivityController<RSSClassicContentActivity> controller = Robolectric.buildActivity(RSSClassicContentActivity.class, detail).setup();
		RSSClassicContentActivity content = controller.get();
		final ViewPager pager = content.findViewById(R.id.pager);
		AppHost.waitUntil(() -> pager.getAdapter().getCount() == 3);
		// The pager opens on the tapped position 1 of the three items.
		assertEquals(1, pager.getCurrentItem());
		assertTrue(AppHost.texts(content).contains("Library extends its hours"));

		pager.setCurrentItem(2);
		shadowOf(content).clickMenuItem(R.id.share);
		// The detail screen shares the current page's title, a colon and its link.
		assertEquals("Town band plays tonight: http://example.com/news/band",
				shadowOf(content).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(content).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(content).getNextStartedActivity();
		// With UP_INTENT present, Up starts that intent, which leads back to the list.
		assertEquals(Rss83326.class.getName(), up.getComponent().getClassName());

		// Opened without an up intent, Up goes back and shares nothing.
		detail.removeExtra("UP_INTENT");
		RSSClassicContentActivity noUp = Robolectric.buildActivity(RSSClassicContentActivity.class, detail).setup().get();
		shadowOf(noUp).clickMenuItem(android.R.id.home);
		assertNull(shadowOf(noUp).getNextStartedActivity());
		// Without UP_INTENT, Up finishes the activity and starts nothing.
		assertTrue(noUp.isFinishing());
	}

	@Test
	public void upFromTheListReturnsToTheLauncher() {
		Activity rss = openFromLauncher();
		shadowOf(rss).clickMenuItem(android.R.id.home);
		// Up from the list starts HomeActivity and finishes the list.
		assertEquals(HomeActivity.class.getName(), shadowOf(rss).getNextStartedActivity().getComponent().getClassName());
		assertTrue(rss.isFinishing());
	}
}
