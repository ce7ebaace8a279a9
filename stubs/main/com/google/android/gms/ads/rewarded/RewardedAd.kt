// Stand-in for Google Mobile Ads rewarded ads (RewardedAd, RewardedAdLoadCallback, RewardItem): a load
// answers "no fill" on the main thread unless a test set MobileAds.testFill; a filled ad shows once, as a
// served one does, and grants its reward once the (instant) viewing ends, unless a test closed it early.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardItem(val type: String, val amount: Int)

class RewardedAd private constructor() {

    private var shown = false

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        // A second show of the same object fails to show, and earns nothing.
        if (shown) return
        shown = true
        if (!MobileAds.testClosedEarly) MobileAds.main.post { listener.onUserEarnedReward(RewardItem("reward", 1)) }
    }

    companion object {
        /**
         * Context, ad unit id and request go unused here, while the real SDK uses them to request
         * an ad.
         */
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            MobileAds.answer({ RewardedAd() }, callback::onAdLoaded, callback::onAdFailedToLoad)
        }
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}
