/*
 * Adapts RemoteInfoTask's callbacks to Radio84971. A fetched ShoutcastInfo is handed to
 * showTrackInfo together with the AudioItem fixed at construction, and some errors record the
 * failing URL on the radio.
 */
package com.mivorio.dev137436.app310992;

// An observer for the remote info task
final class Radio84971_ShoutcastInfoListener implements RemoteInfoTask.TrackInfoListener {
	final Radio84971 radio;
	final AudioItem item;
	
	Radio84971_ShoutcastInfoListener(Radio84971 radio, AudioItem item) {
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
		// Only a malformed page or an unreachable server marks the URL as failed; other errors
		// leave lastFailedUrl unchanged.
		if (status == RemoteInfoTask.ERROR_MALFORMED || status == RemoteInfoTask.ERROR_UNREACHABLE) {
			radio.lastFailedUrl = url;
		}
	}
}
