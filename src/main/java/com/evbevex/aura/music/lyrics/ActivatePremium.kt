package com.evbevex.aura.music.lyrics

import android.widget.Toast

/** Marks premium as active and confirms with a toast. */
internal suspend fun activatePremium(activity: LyricsActivity) {
    // This only stores the flag; callers decide eligibility.
    activity.trialManager.setPremiumStatus(true)
    Toast.makeText(activity, "Premium Unlocked!", Toast.LENGTH_LONG).show()
}
