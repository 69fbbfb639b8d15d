/*
 * A Runnable for Radio84971 that ends a track info request which produced nothing.
 */
package com.mivorio.dev137436.app310992;

import android.widget.Toast;

final class Radio84971_TrackInfoUnavailable implements Runnable {
	final Radio84971 radio;

	Radio84971_TrackInfoUnavailable(Radio84971 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// Dismisses the wait dialog and reports the failure in a long toast.
		radio.removeDialog(Radio84971.DIALOG_TRACKINFO_WAIT);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
