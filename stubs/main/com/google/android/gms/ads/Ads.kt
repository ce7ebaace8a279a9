// Stand-in for the Google Mobile Ads client (com.google.android.gms.ads: MobileAds, AdView, AdRequest,
// AdSize, LoadAdError, OnUserEarnedRewardListener), whose served library needs Google's ad
// servers. Only the members the app calls. No ad server here: every load answers "no fill" unless a
// test sets MobileAds.testFill.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.rewarded.RewardItem

object MobileAds {
    /** Set only by a test's own call: loads then answer with an ad instead of "no fill". */
    @JvmStatic
    var testFill = false

    /** Set only by a test's own call: the user closes a shown rewarded ad before its reward is earned. */
    @JvmStatic
    var testClosedEarly = false

    internal val main = Handler(Looper.getMainLooper())

    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        main.post { listener.onInitializationComplete(object : InitializationStatus {}) }
    }

    /** Delivers a load result on the main thread, as the service does: an ad, or error code 3 "No fill". */
    internal fun <T> answer(ad: () -> T, loaded: (T) -> Unit, failed: (LoadAdError) -> Unit) {
        main.post { if (testFill) loaded(ad()) else failed(LoadAdError(3, "No fill")) }
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize private constructor() {
    companion object {
        @JvmField
        val BANNER = AdSize()
    }
}

class LoadAdError(val code: Int, val message: String)

/** A banner slot: an empty frame, since no banner is ever served here. */
class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""

    /**
     * The size is dropped, whereas the library sizes the banner to it.
     */
    fun setAdSize(size: AdSize) {}

    /**
     * Nothing is loaded or reported, whereas the library loads a banner and reports through the
     * view's AdListener.
     */
    fun loadAd(request: AdRequest) {
        // No ad server: the slot stays empty, as on "no fill".
    }
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}
