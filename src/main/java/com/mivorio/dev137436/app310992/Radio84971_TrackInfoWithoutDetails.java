/*
 * A Runnable that shows Radio84971's track info dialog using only the AudioItem's own title and
 * description, with artist, album, year and Shoutcast left empty. It runs the same sequence as the
 * details callback.
 */
package com.mivorio.dev137436.app310992;

// Show the track info without remote details
final class Radio84971_TrackInfoWithoutDetails implements Runnable {
	final Radio84971 radio;
	final AudioItem item;
	
	Radio84971_TrackInfoWithoutDetails(Radio84971 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same result as a null details response: the fields are filled before the dialog is
		// prepared.
		radio.removeDialog(Radio84971.DIALOG_TRACKINFO_WAIT);
		radio.resetTrackInfo();			
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(Radio84971.DIALOG_TRACKINFO);
	}
}
