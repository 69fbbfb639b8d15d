/*
 * Drives Radio84971 from launcher entry 1 against a live AudioService, and checks that the screen,
 * the player and the saved preferences stay in step. setUp asserts that the launcher intent
 * targets Radio84971 and builds the activity to its resumed state. It keeps the controller, which
 * the rotation test needs in order to recreate the activity. The row, text and click helpers all
 * read from the radio field, so any test that builds a new activity must reassign that field. The
 * assertions tie rows 0, 1 and 2 to Harbour FM, Valley Jazz and Night Talk.
 */
package com.mivorio.dev137436.app310992;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * The radio screen run from the launcher, playing through the app's AudioService, with the
 * stations' servers answered by the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
	/**
	 * Handed to AppHost.contextMenu together with a row; the waits below expect the Track info
	 * dialog to follow.
	 */
	private static final int TRACK_INFO = 6;
	/**
	 * Dialog id used with showDialog and getDialogById after the activity is recreated.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Kept so the same activity can be recreated; after recreate() the radio field must be read
	 * from it again.
	 */
	private ActivityController<Radio84971> controller;
	private Radio84971 radio;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		Intent open = AppHost.launch(1);
		assertEquals(Radio84971.class.getName(), open.getComponent().getClassName());
		controller = Robolectric.buildActivity(Radio84971.class, open).setup();
		radio = controller.get();
		AppHost.pump();
	}

	private View row(int index) {
		// findViewHolderForAdapterPosition gives null for a row that is not laid out, so an index
		// past the bound rows ends in a NullPointerException here.
		return ((RecyclerView) radio.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
	}

	private String text(int id) {
		return ((TextView) radio.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		radio.findViewById(id).performClick();
		AppHost.pump();
	}

	@Test
	public void tappingAStationPlaysItAndTheControlsFollowThePlayer() {
		// Night Talk is the last station, so seeing it shows the list is bound before any row is
		// tapped.
		assertTrue(AppHost.texts(radio).contains("Night Talk"));
		row(1).performClick();
		AppHost.pump();
		AudioService player = AppHost.service(AudioService.class);
		assertTrue(player.isPlaying());
		assertEquals("Valley Jazz", text(R.id.track_title));
		assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
		// The clock runs three seconds, but playback may start a little after the tap, so the
		// elapsed label can read 0:02 or 0:03.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(text(R.id.time_current).matches("0:0[23]"));

		// The shared text is "Listening to", the station title and its stream URL, separated by
		// spaces.
		shadowOf(radio).clickMenuItem(R.id.share);
		assertEquals("Listening to Valley Jazz http://radio2.example.com/stream",
				shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		click(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
		click(R.id.next);
		// While paused, next moves from station 1 to 2 and prev moves back to 1.
		assertEquals(2, player.trackIndex);
		click(R.id.prev);
		assertEquals(1, player.trackIndex);
		click(R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, player.getState());
		// Stopping clears the title to an empty string rather than leaving the last station shown.
		assertEquals("", text(R.id.track_title));

		// Stopped, next only moves the current station: the list marks it, and play plays it.
		click(R.id.next);
		// Starting from index 1, the first next gives 2 and the second wraps to 0; the bold row 0
		// confirms the wrap.
		click(R.id.next);
		assertTrue(isMarked(0));
		assertFalse(isMarked(1));
		click(R.id.play);
		assertEquals(0, player.trackIndex);
		assertEquals("Harbour FM", text(R.id.track_title));
	}

	/**
	 * Only a plain BOLD style counts as marked; bold italic is a different style value and counts
	 * as unmarked.
	 */
	private boolean isMarked(int index) {
		return ((TextView) row(index).findViewById(R.id.track_item_title)).getTypefaceStyle() == Typeface.BOLD;
	}

	@Test
	public void shuffleTogglesAndRepeatCyclesWithToastsAndAreSaved() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// The next start of the app, with a new player, keeps the saved choice.
		AppHost.service(AudioService.class).setPlaylist(null);
		// A second activity is built from the same launcher intent after the playlist was set to
		// null, so the shuffle mode checked next must come from the saved choice.
		radio = Robolectric.buildActivity(Radio84971.class, AppHost.launch(1)).setup().get();
		AppHost.pump();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, AppHost.service(AudioService.class).getShuffleMode());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		// The preferences file is named after AudioActivity, not Radio84971; the "" default makes
		// a missing key fail the check.
		assertEquals("SEQUENTIAL", radio.getSharedPreferences("com.mivorio.dev137436.app310992.AudioActivity", 0).getString("PLAYLIST_MODE", ""));

		// Repeat cycles from off to one track, to all tracks, and back to off, so three taps end
		// where they began and OFF is saved.
		String[] expected = { "Repeating the current track", "Repeating all tracks", "Repeat is off" };
		for (String toast : expected) {
			click(R.id.indicator_repeat);
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
		}
		assertEquals("OFF", radio.getSharedPreferences("com.mivorio.dev137436.app310992.AudioActivity", 0).getString("REPEAT_MODE", ""));
	}

	/**
	 * Also requires the "Track info" text, so a dialog shown earlier, such as one for a failed
	 * fetch, is not taken for the result.
	 */
	private List<String> waitForTrackInfo() {
		AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Track info"));
		return AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	@Test
	public void trackInfoShowsTheServersStatusAndSurvivesRotation() {
		AppHost.contextMenu(radio, row(0), TRACK_INFO, -1);
		List<String> texts = waitForTrackInfo();
		assertTrue(texts.toString(), texts.contains("Harbour FM\n\nHarbour Song - The Band"));
		// The status is the text right after the "Station" label; if the label is missing, indexOf
		// gives -1, the first text is read, and the next check fails.
		String status = texts.get(texts.indexOf("Station") + 1);
		assertTrue(status, status.contains("On air") && status.contains("Listeners: 12 (9 unique)") && status.contains("Bitrate: 128 kbit/s"));

		// recreate() runs the configuration-change path, as a rotation does, and destroys the old
		// activity.
		controller.recreate();
		radio = controller.get();
		AppHost.pump();
		// Android shows a managed dialog again after the activity is recreated; Robolectric's
		// showDialog keeps no such state, so that part is done here. The recreated activity fills
		// the dialog from what it restored.
		assertTrue(radio.showingTrackInfo);
		radio.showDialog(TRACK_INFO_DIALOG);
		Dialog restored = shadowOf(radio).getDialogById(TRACK_INFO_DIALOG);
		assertTrue(restored.isShowing());
		assertTrue(AppHost.texts(restored.getWindow().getDecorView()).contains("Harbour FM\n\nHarbour Song - The Band"));
	}

	@Test
	public void aServerThatCannotBeReachedGivesTheStationsOwnDataNextTime() {
		AppHost.contextMenu(radio, row(2), TRACK_INFO, -1);
		// A non-null lastFailedUrl shows the fetch for row 2 failed; the dialog showing at that
		// moment must not be the track info one.
		AppHost.waitUntil(() -> radio.lastFailedUrl != null);
		assertFalse(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Track info"));
		ShadowDialog.getLatestDialog().cancel();
		AppHost.pump();

		AppHost.contextMenu(radio, row(2), TRACK_INFO, -1);
		List<String> texts = waitForTrackInfo();
		// After the failure, the second request fills the dialog from the station's own name and
		// description, with no Station section.
		assertTrue(texts.contains("Night Talk"));
		assertTrue(texts.contains("Talk through the night."));
		assertFalse(texts.contains("Station"));
	}

	@Test
	public void aMalformedStatusPageIsNoStatus() {
		try {
			// A page with no comma-separated fields is rejected with IllegalArgumentException.
			ShoutcastInfo.parse("<html><body>Not a status page</body></html>");
			throw new AssertionError("parsed");
		} catch (IllegalArgumentException expected) {
		}
		try {
			// A non-numeric second field is rejected too.
			ShoutcastInfo.parse("1,x,3,4,5,6,song");
			throw new AssertionError("parsed");
		} catch (IllegalArgumentException expected) {
		}
		// The first six fields are numbers, and everything after the sixth comma is the
		// description, commas included; status 0 is accepted.
		ShoutcastInfo info = ShoutcastInfo.parse("0,0,1,2,3,64,A, B and C");
		assertEquals(0, info.status);
		assertEquals("A, B and C", info.getDescription());
	}
}
