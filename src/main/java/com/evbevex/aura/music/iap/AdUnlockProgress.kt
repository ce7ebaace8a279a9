package com.evbevex.aura.music.iap

data class AdUnlockProgress(
    val watched: Int,
    val required: Int,
    val unlocked: Boolean
)
