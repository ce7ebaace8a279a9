/*
 * Counts ads watched toward a required total; watched and unlocked just mirror current and
 * hasTemporaryPremium.
 */
package com.evbevex.aura.music.iap

data class AdUnlockProgress(
    val current: Int,
    val required: Int,
    val hasTemporaryPremium: Boolean
) {
    val watched get() = current
    val unlocked get() = hasTemporaryPremium
}
