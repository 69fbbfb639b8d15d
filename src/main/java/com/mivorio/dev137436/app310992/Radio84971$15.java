package com.mivorio.dev137436.app310992;

// An observer for the remote info task
final class Radio84971$15 implements RemoteInfoTask.TrackInfoListener {
	final Radio84971 radio;
	final AudioItem item;
	
	Radio84971$15(Radio84971 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Handle shoutcast info request result
	 */
	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String url, int status) {
		// Only statuses -3 and -1 mark the URL as failed; other errors leave lastFailedUrl
		// unchanged.
		if (status == -3 || status == -1) {
			radio.lastFailedUrl = url;
		}
	}
}
