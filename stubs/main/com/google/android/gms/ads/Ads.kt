// Stand-in for the Google Mobile Ads client (com.google.android.gms.ads: MobileAds, AdView, AdRequest,
// AdSize, LoadAdError, VideoOptions, OnUserEarnedRewardListener), whose served library needs Google's ad
// servers. Only the members the app calls. No ad server here: every load answers "no fill" unless a
// test sets MobileAds.testFill.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    /** Set only by a test's own call: loads then answer with an ad instead of "no fill". */
    @JvmStatic
    var testFill = false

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

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)
    }
}

class LoadAdError(val code: Int, val message: String)

class VideoOptions private constructor(val startMuted: Boolean) {
    class Builder {
        private var startMuted = true
        fun setStartMuted(muted: Boolean) = apply { startMuted = muted }
        fun build() = VideoOptions(startMuted)
    }
}

/** A banner slot: an empty frame, since no banner is ever served here. */
class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    private var adSize: AdSize? = null

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    fun loadAd(request: AdRequest) {
        // No ad server: the slot stays empty, as on "no fill".
    }
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: com.google.android.gms.ads.rewarded.RewardItem)
}
