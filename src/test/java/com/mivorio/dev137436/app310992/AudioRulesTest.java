/*
 * Checks the plain rules under playback and caching without a running service. Playlist.advance
 * and previous pick the next index from the repeat and shuffle modes. AudioCacheMap keeps a
 * bounded set of entries, evicts the oldest unlocked one and survives a write and read through
 * data streams. The cache test puts a real file in the Robolectric cache directory, so the
 * eviction callback can be checked against the file system.
 */
package com.mivorio.dev137436.app310992;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The rules playback and the cache rest on: play order and the cache map.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRulesTest {
	/**
	 * Builds a playlist of size tracks that differ only by index, so every assertion is about
	 * positions; titles fill the descriptions array too and every type is file.
	 */
	private static Playlist list(int size) {
		String[] files = new String[size];
		String[] titles = new String[size];
		String[] types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "http://example.com/" + i + ".mp3";
			titles[i] = "T" + i;
			types[i] = "file";
		}
		return new Playlist.PlaylistBuilder("id", "Title").withTracks(files, titles, titles, types).build();
	}

	@Test
	public void repeatAndShuffleDecideTheNextTrack() {
		Playlist p = list(3);
		p.setCurrentIndex(2);
		// From index 2 of three tracks, a manual advance wraps to 0 under the builder's own repeat
		// mode.
		assertEquals(0, p.advance(Playlist.AdvanceReason.MANUAL));
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps the index only for automatic advances; the manual advance after it still
		// moves from 0 to 1.
		assertEquals(0, p.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(1, p.advance(Playlist.AdvanceReason.MANUAL));
		p.setCurrentIndex(0);
		// previous from index 0 wraps back to the last index, 2.
		assertEquals(2, p.previous());

		// Shuffled, every track plays once before the list ends.
		Playlist shuffled = list(8);
		shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		Set<Integer> played = new HashSet<Integer>();
		// advance returns -1 once the shuffled order is used up, which ends the loop; add
		// returning false would mean a track came twice.
		for (int next = shuffled.advance(Playlist.AdvanceReason.AUTOMATIC); next != -1; next = shuffled.advance(Playlist.AdvanceReason.AUTOMATIC)) {
			assertTrue(played.add(next));
		}
		assertEquals(8, played.size());
	}

	@Test
	public void aFullCacheEvictsItsOldestUnlockedEntryAndDeletesItsFile() throws Exception {
		final List<String> deleted = new ArrayList<String>();
		// Capacity 2, so a third entry forces an eviction; the listener records each removed uri
		// with whether its file was deleted.
		AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + (success ? " deleted" : " kept")));
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		File a = new File(dir, "a.mp3");
		// Only a's file exists on disk, so its deletion can succeed and the existence check below
		// means something.
		a.createNewFile();
		map.setPath("a", a.getPath());
		map.setPath("b", new File(dir, "b.mp3").getPath());
		// Locking b keeps it in the map, so when c arrives a is the oldest entry that can go.
		map.setLocked("b", true);
		map.setState("c", CacheItem.CacheStatus.QUEUED);
		assertFalse(map.isCached("a"));
		assertTrue(map.isCached("b"));
		assertFalse(a.exists());
		// Exactly one callback fired, for a, reporting success.
		assertEquals("[a deleted]", deleted.toString());
	}

	@Test
	public void aDownloadUnderWayWhenSavedIsQueuedAgainWhenRead() throws Exception {
		AudioCacheMap saved = new AudioCacheMap(10, null);
		// Priority must come back unchanged after writeTo and readFrom; the state is the part that
		// changes.
		saved.setPriorityAndState("y", 300, CacheItem.CacheStatus.DOWNLOADING);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		saved.writeTo(new DataOutputStream(bytes));
		AudioCacheMap read = AudioCacheMap.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 10);
		assertEquals(300, read.getPriority("y"));
		// Nothing downloads after a restart: the download is queued again.
		assertEquals(CacheItem.CacheStatus.QUEUED, read.getState("y"));
	}
}
