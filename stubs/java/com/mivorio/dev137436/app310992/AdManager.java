package com.mivorio.dev137436.app310992;

/**
 * Stand-in for the ad service's ad kinds (see AdHelper): no ads are shown.
 */
public final class AdManager {
	private AdManager() {}

	public enum AdType {
		BANNER
	}
}
