// Stand-in for Google Mobile Ads interstitials (InterstitialAd, InterstitialAdLoadCallback): a load
// answers "no fill" on the main thread unless a test set MobileAds.testFill.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds

class InterstitialAd private constructor() {

    fun show(activity: Activity) {
        // A served ad would cover the screen until dismissed; nothing is drawn here.
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            // adUnitId and request are never read, whereas the library sends both to the ad
            // server.
            MobileAds.answer({ InterstitialAd() }, callback::onAdLoaded, callback::onAdFailedToLoad)
        }
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}
