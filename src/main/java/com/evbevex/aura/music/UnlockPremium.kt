/*
 * Sets premium status to true, refreshes the premium buttons and shows a long toast.
 */
package com.evbevex.aura.music

import android.widget.Toast

internal suspend fun MainActivity.unlockPremium() {
    trialManager.setPremiumStatus(true)
    updatePremiumButtons()
    Toast.makeText(this, "Premium Unlocked!", Toast.LENGTH_LONG).show()
}
