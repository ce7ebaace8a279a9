/*
 * Rations interstitial ads through process-wide state shared by every caller. Every fifth call to
 * incrementSkipCount returns true and resets the count. canShowInterstitial then requires ten
 * minutes since the last recorded ad and fewer than six ads in the trailing hour.
 * recordInterstitialShown must follow each show, or neither limit advances.
 */
package com.evbevex.aura.music.ads

import java.util.concurrent.TimeUnit

object AdFrequencyManager {
    private const val SKIPS_REQUIRED = 5
    private const val MIN_GAP_MS = 10 * 60 * 1000L
    private const val MAX_ADS_PER_HOUR = 6

    private var skipCount = 0
    private var lastInterstitialTime = 0L
    private val adsShownInLastHour = mutableListOf<Long>()

    fun incrementSkipCount(): Boolean {
        skipCount++
        if (skipCount >= SKIPS_REQUIRED) {
            skipCount = 0
            return true
        }
        return false
    }

    fun canShowInterstitial(): Boolean {
        val now = System.currentTimeMillis()
        // lastInterstitialTime starts at zero, so the first check passes the gap test; an ad
        // recorded at 12:00 blocks until 12:10.
        if (now - lastInterstitialTime < MIN_GAP_MS) return false
        cleanupHourlyAds(now)
        return adsShownInLastHour.size < MAX_ADS_PER_HOUR
    }

    fun recordInterstitialShown() {
        val now = System.currentTimeMillis()
        lastInterstitialTime = now
        adsShownInLastHour.add(now)
    }

    private fun cleanupHourlyAds(currentTime: Long) {
        val oneHourAgo = currentTime - TimeUnit.HOURS.toMillis(1)
        // Timestamps older than one hour are pruned first, so the size is the count within the
        // trailing hour.
        adsShownInLastHour.removeIf { it < oneHourAgo }
    }
}
