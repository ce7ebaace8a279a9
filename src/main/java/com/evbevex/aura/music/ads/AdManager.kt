/*
 * Wraps Google Mobile Ads for one activity: a banner, interstitials and rewarded ads. The banner,
 * interstitial and extension-dialog entry points first ask TrialManager whether premium is active,
 * inside coroutines on the main dispatcher. A loaded interstitial is kept in a field and shown
 * only when AdFrequencyManager allows it, and another load follows each show. Rewarded ads drive
 * the extension flow: each earned reward is recorded with TrialManager, and the dialog reappears
 * with the new progress until it reports unlocked. The load methods should run ahead of the show
 * methods. Otherwise showInterstitialIfReady does nothing and showRewardedAd only shows a toast.
 */
package com.evbevex.aura.music.ads

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.evbevex.aura.music.iap.AdUnlockProgress
import com.evbevex.aura.music.iap.TrialManager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AdManager(private val activity: Activity) {

    companion object {
        private const val TAG = "AdManager"
        private const val BANNER_ID = "ca-app-pub-0000000000000000/0000000001"
        private const val INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000002"
        private const val REWARDED_ID = "ca-app-pub-0000000000000000/0000000003"
    }

    /**
     * Holds at most one loaded ad, which is null until a load succeeds and reset to null when a
     * load fails.
     */
    private var interstitialAd: InterstitialAd? = null
    private var rewardedAd: RewardedAd? = null
    private val trialManager = TrialManager(activity)
    /**
     * Uses the main dispatcher, so view and dialog work after TrialManager calls runs on the UI
     * thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    init {
        MobileAds.initialize(activity) {}
    }

    fun loadBanner(container: FrameLayout) {
        scope.launch {
            val isPremium = trialManager.isPremiumActive()

            if (isPremium) {
                // Premium users get a hidden container, so no empty banner space remains.
                container.visibility = View.GONE
                return@launch
            }

            val adView = AdView(activity)
            adView.adUnitId = BANNER_ID
            adView.setAdSize(AdSize.BANNER)
            
            // Clearing first keeps a single AdView when loadBanner is called repeatedly on the
            // same container.
            container.removeAllViews()
            container.addView(adView)
            container.visibility = View.VISIBLE

            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        }
    }

    fun loadInterstitial() {
        scope.launch {
            val isPremium = trialManager.isPremiumActive()
            if (isPremium) return@launch

            val adRequest = AdRequest.Builder()
                .build()

            InterstitialAd.load(activity, INTERSTITIAL_ID, adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    interstitialAd = null
                }
            })
        }
    }

    fun showInterstitialIfReady() {
        scope.launch {
            val isPremium = trialManager.isPremiumActive()
            if (isPremium) return@launch

            // Needs both a loaded ad and the frequency limits to pass; otherwise nothing is shown
            // and no new load starts.
            if (interstitialAd != null && AdFrequencyManager.canShowInterstitial()) {
                interstitialAd?.show(activity)
                AdFrequencyManager.recordInterstitialShown()
                loadInterstitial()
            }
        }
    }

    /**
     * Starts the load with no premium check; the ad arrives later through the callback, so an
     * immediate show still finds null.
     */
    fun loadRewardedAd() {
        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(activity, REWARDED_ID, adRequest, object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                rewardedAd = ad
            }
            override fun onAdFailedToLoad(error: LoadAdError) {
                rewardedAd = null
            }
        })
    }

    fun showRewardedAd(onRewardEarned: () -> Unit) {
        if (rewardedAd != null) {
            // A rewarded ad object shows only once, so it is dropped and a fresh ad is loaded, also
            // when the user closes this one before earning the reward.
            rewardedAd?.show(activity) { 
                onRewardEarned()
            }
            rewardedAd = null
            loadRewardedAd()
        } else {
            // With no ad ready, the user sees a toast and a new load starts, so a later tap can
            // succeed.
            Log.d(TAG, "Rewarded ad not ready")
            Toast.makeText(activity, "Ad is loading, please try again in a moment.", Toast.LENGTH_SHORT).show()
            loadRewardedAd()
        }
    }

    /**
     * Shows the extension lock dialog with ad unlock progress.
     * Handles the sequential ad flow: watch ad → progress update → repeat.
     */
    fun showExtensionLockDialog(onUnlocked: () -> Unit) {
        scope.launch {
            val progress = trialManager.getAdUnlockProgress()
            // When TrialManager already reports the unlock, onUnlocked runs with no dialog.
            if (progress.unlocked) {
                onUnlocked()
            } else {
                showExtensionAdFlow(progress, onUnlocked)
            }
        }
    }

    /**
     * Shows the ad extension dialog with current progress.
     * Shows itself again after each watched ad until unlocked.
     */
    fun showExtensionAdFlow(progress: AdUnlockProgress, onUnlocked: () -> Unit) {
        val watched = progress.watched
        val required = progress.required
        // With required 3 and watched 1, remaining is 2, giving "Watch 2 more ads" and a button
        // reading "Watch Ad (1/3)". coerceAtLeast keeps the value at 0 if watched ever exceeds
        // required.
        val remaining = (required - watched).coerceAtLeast(0)

        val title = if (remaining == 0) "Premium Active" else "Unlock 24 Hours of Premium"
        val message = when {
            remaining <= 0 -> "You already have premium access. Enjoy 24 hours ad-free!"
            remaining == 1 -> "Watch 1 more ad to unlock 24 hours of premium, ad-free listening!"
            else -> "Watch $remaining more ads to unlock 24 hours of premium, ad-free listening!"
        }
        val buttonText = if (remaining == 0) "OK" else "Watch Ad ($watched/$required)"

        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(buttonText) { _, _ ->
                if (remaining == 0) {
                    // Reached only when remaining is 0, where the dialog is just a confirmation.
                    onUnlocked()
                } else {
                    // If no rewarded ad is loaded, showRewardedAd only shows a toast. The dialog
                    // is then already dismissed, so the user must reopen the flow.
                    showRewardedAd {
                        scope.launch {
                            // Each earned reward adds one watch. The loop ends when TrialManager
                            // reports unlocked, or when the user picks "Maybe Later" or cancels,
                            // which just dismisses the dialog.
                            val newProgress = trialManager.recordAdWatched()
                            if (newProgress.unlocked) {
                                Toast.makeText(activity, "24 Hours Premium Unlocked!", Toast.LENGTH_LONG).show()
                                onUnlocked()
                            } else {
                                // Show the dialog again with the updated progress
                                showExtensionAdFlow(newProgress, onUnlocked)
                            }
                        }
                    }
                }
            }
            .setNegativeButton("Maybe Later", null)
            .setCancelable(true)
            .show()
    }
}
