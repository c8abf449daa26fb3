// Stand-in for the ironSource ad SDK, which no registry serves here: it shows no ads and only
// keeps the state that the app's calls change. Not the vendor's code.
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {

    public enum AD_UNIT { BANNER, INTERSTITIAL }

    private static boolean interstitialReady = false;

    public static void init(Activity activity, String appKey, AD_UNIT adUnit) {
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity);
    }

    public static void loadBanner(IronSourceBannerLayout banner) {
    }

    public static void loadBanner(IronSourceBannerLayout banner, String placementName) {
    }

    public static void loadInterstitial() {
        interstitialReady = true;
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    public static void showInterstitial(String placementName) {
        interstitialReady = false;
    }
}
