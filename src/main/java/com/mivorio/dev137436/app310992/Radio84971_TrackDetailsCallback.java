/*
 * Receives the result of a track details lookup for one AudioItem and fills Radio84971's track
 * info fields from it. Title and description come from the item; artist, album and year come from
 * the details. It then refreshes the radio's track info and opens the info dialog.
 */
package com.mivorio.dev137436.app310992;

/**
 * {@link TrackInfoCallback} implementation
 */
final class Radio84971_TrackDetailsCallback implements TrackInfoCallback {
	final Radio84971 radio;
	final AudioItem item;
	
	Radio84971_TrackDetailsCallback(Radio84971 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/*
	 * Handle track info response
	 */
	@Override
	public final void onTrackInfo(TrackDetails trackDetails) {
		// The wait dialog is dismissed before the info dialog opens. Null details blank the artist,
		// album and year rather than keeping earlier values.
		radio.removeDialog(Radio84971.DIALOG_TRACKINFO_WAIT);
		radio.resetTrackInfo();

		radio.trackInfoTitle = item.title;
		if (trackDetails != null) {
			radio.trackInfoArtist = trackDetails.artist;
			radio.trackInfoAlbum = trackDetails.album;
			radio.trackInfoYear = trackDetails.year;
		} else {
			radio.trackInfoArtist 	= "";
			radio.trackInfoAlbum	= "";
			radio.trackInfoYear		= "";
		}
		// This path carries no stream status, so the Shoutcast field is always cleared.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();

		radio.showingTrackInfo = true;

		// Fields are set before the dialog is prepared so it shows the new values.
		radio.prepareTrackInfoDialog();
		radio.showDialog(Radio84971.DIALOG_TRACKINFO);
	}
}
