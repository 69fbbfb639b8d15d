/*
 * Runs RssService.parseFeed on in-memory Atom and RSS text and checks the ContentValues rows it
 * builds for storage. It also checks that DateUtils2 reads back only its own stored date form,
 * while RssService.parseFeedDate reads RSS dates that carry an offset.
 */
package com.mivorio.dev137436.app310992;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The feed reading and date rules that the RSS screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RssParsingTest {
	private static List<ContentValues> parse(String xml, boolean media) throws Exception {
		// The text is encoded as UTF-8 and the channel id is fixed at 7, which every row must
		// carry as channel_id; the media flag decides whether an enclosure becomes media_link.
		return RssService.parseFeed(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), 7L, media);
	}

	@Test
	public void readsAtomEntriesIntoTheStoredFormat() throws Exception {
		List<ContentValues> items = parse("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>F</title>"
				+ "<entry><title>A</title><id>urn:a</id><link rel=\"alternate\" href=\"http://example.com/a\"/>"
				+ "<link rel=\"enclosure\" type=\"audio/mpeg\" href=\"http://example.com/a.mp3\"/>"
				+ "<updated>2026-12-01T10:00:00Z</updated><author><name>Bo</name></author>"
				+ "<summary>S</summary><content type=\"html\">&lt;img src=\"http://example.com/i.png\"&gt;</content></entry></feed>", true);
		assertEquals(1, items.size());
		ContentValues a = items.get(0);
		assertEquals(Long.valueOf(7), a.getAsLong("channel_id"));
		assertEquals("http://example.com/a", a.getAsString("link"));
		assertEquals("urn:a", a.getAsString("guid"));
		// Atom's updated fills both pubdate and updated, moved from ISO form with a Z to the
		// stored "yyyy-MM-dd HH:mm:ss" form.
		assertEquals("2026-12-01 10:00:00", a.getAsString("pubdate"));
		assertEquals("2026-12-01 10:00:00", a.getAsString("updated"));
		assertEquals("Bo", a.getAsString("author"));
		assertEquals("http://example.com/a.mp3", a.getAsString("media_link"));
		// The thumb is the src of the img tag inside the HTML-escaped content, read after
		// unescaping.
		assertEquals("http://example.com/i.png", a.getAsString("thumb"));
	}

	@Test
	public void anUndatedItemIsMarkedAndMediaNeedsSupport() throws Exception {
		List<ContentValues> items = parse("<rss><channel><item><title>N</title><pubDate>not a date</pubDate>"
				+ "<enclosure url=\"http://example.com/n.mp3\" type=\"audio/mpeg\"/></item></channel></rss>", false);
		ContentValues n = items.get(0);
		// An unparseable pubDate sets has_date to false, omits the pubdate key entirely and leaves
		// updated as an empty string.
		assertFalse(n.getAsBoolean("has_date"));
		assertFalse(n.containsKey("pubdate"));
		// With media set to false, the audio enclosure is dropped even though the feed has one.
		assertFalse(n.containsKey("media_link"));
		assertEquals("", n.getAsString("updated"));
	}

	@Test
	public void storedDatesRoundTripAndOthersAreRejected() {
		String stored = DateUtils2.now();
		// The round trip holds only if now() carries no finer precision than format writes.
		assertEquals(stored, DateUtils2.format(DateUtils2.parseDate(stored)));
		// The RFC 822 form and the empty string give null rather than an exception.
		assertNull(DateUtils2.parseDate("Mon, 14 Dec 2026 09:30:00 +0000"));
		assertNull(DateUtils2.parseDate(""));
		// The offset is applied: 10:30 at +0100 is 09:30, which is what format writes.
		assertEquals("2026-12-14 09:30:00", DateUtils2.format(RssService.parseFeedDate("Mon, 14 Dec 2026 10:30:00 +0100")));
	}
}
