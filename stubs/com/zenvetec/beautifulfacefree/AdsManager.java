package com.zenvetec.beautifulfacefree;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the ad service, which is not rebuilt here. It shows no ads: the screens start and
 * stop it as they would the real one, and no banner view is made.
 */
public class AdsManager {

	public static void startAds(Activity activity) {
	}

	public static View startAdsInView(Activity activity) {
		return null;
	}

	public static void stopAdsInView(Activity activity, View view) {
	}

	public static void stopAds(Activity activity) {
	}
}
