package com.mivorio.dev137436.app310992;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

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
 * The rules playback and the cache rest on: play order, the playlist file and the cache map.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRulesTest {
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
		assertEquals(-1, p.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(0, p.advance(Playlist.AdvanceReason.MANUAL));
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals(0, p.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(1, p.advance(Playlist.AdvanceReason.MANUAL));
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(2);
		assertEquals(0, p.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(2, p.previous());

		// Shuffled, every track plays once before the list ends.
		Playlist shuffled = list(8);
		shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		Set<Integer> played = new HashSet<Integer>();
		for (int next = shuffled.advance(Playlist.AdvanceReason.AUTOMATIC); next != -1; next = shuffled.advance(Playlist.AdvanceReason.AUTOMATIC)) {
			assertTrue(played.add(next));
		}
		assertEquals(8, played.size());
	}

	@Test
	public void aSavedPlaylistReadsBackWhole() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Playlist p = list(2);
		p.getItem(1).duration = 95;
		p.getItem(1).date = "2026-12-01 10:00:00";
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(1);
		new Playlist.PlaylistStore(p).save(context, "rt.json");
		Playlist.PlaylistStore store = new Playlist.PlaylistStore();
		store.load(context, "rt.json");
		assertTrue(System.currentTimeMillis() - store.timestamp < 60000);
		Playlist back = store.toPlaylist(context);
		assertTrue(back.isSamePlaylist(p));
		assertEquals(1, back.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
		assertTrue(back.getItem(1).isSameItem(p.getItem(1)));
		assertEquals(95, back.getItem(1).duration);
		assertEquals("2026-12-01 10:00:00", back.getItem(1).date);

		context.getFileStreamPath("rt.json").delete();
		try {
			new Playlist.PlaylistStore().load(context, "rt.json");
			throw new AssertionError("no file");
		} catch (java.io.FileNotFoundException expected) {
		}
	}

	@Test
	public void aFullCacheEvictsItsOldestUnlockedEntryAndDeletesItsFile() throws Exception {
		final List<String> deleted = new ArrayList<String>();
		AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + (success ? " deleted" : " kept")));
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		File a = new File(dir, "a.mp3");
		a.createNewFile();
		map.setPath("a", a.getPath());
		map.setPath("b", new File(dir, "b.mp3").getPath());
		map.setLocked("b", true);
		map.setState("c", CacheItem.CacheStatus.QUEUED);
		assertFalse(map.isCached("a"));
		assertTrue(map.isCached("b"));
		assertFalse(a.exists());
		assertEquals("[a deleted]", deleted.toString());
	}

	@Test
	public void mergeKeepsTheOtherMapsEntriesAndTheFileRoundTrips() throws Exception {
		AudioCacheMap loaded = new AudioCacheMap(10, null);
		loaded.setPriority("x", 100);
		loaded.setPriority("y", 200);
		AudioCacheMap live = new AudioCacheMap(10, null);
		live.setPriorityAndState("y", 300, CacheItem.CacheStatus.DOWNLOADING);
		loaded.mergeFrom(live);
		assertEquals(100, loaded.getPriority("x"));
		assertEquals(300, loaded.getPriority("y"));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		loaded.writeTo(new DataOutputStream(bytes));
		AudioCacheMap read = AudioCacheMap.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 10);
		assertEquals(100, read.getPriority("x"));
		// Nothing downloads after a restart: the download is queued again.
		assertEquals(CacheItem.CacheStatus.QUEUED, read.getState("y"));
	}
}
