package com.mivorio.dev137436.app310992;

import android.widget.Toast;

final class Radio84971$18 implements Runnable {
	final Radio84971 radio;

	Radio84971$18(Radio84971 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// Dismisses dialog 3 and reports the failure in a long toast.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
