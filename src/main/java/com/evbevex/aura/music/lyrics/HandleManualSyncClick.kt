package com.evbevex.aura.music.lyrics

import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.evbevex.aura.music.R

/**
 * Checks run in order: expired trial, then premium, then availability, then lines.
 */
internal suspend fun handleManualSyncClick(activity: LyricsActivity, btnManual: Button, btnSave: Button) {
    // Paywall: if trial has expired, show the paywall directly.
    if (activity.trialManager.isExpired()) {
        activity.showPaywallDialog()
        return
    }

    // Premium gate: must have active premium (trial or purchased) for manual sync.
    if (!activity.trialManager.isPremiumActive()) {
        // The toast appears only if the dialog invokes the callback.
        activity.adManager.showExtensionLockDialog {
            Toast.makeText(activity, "24 Hours Premium Unlocked!", Toast.LENGTH_LONG).show()
        }
        return
    }
    if (!activity.manualSyncAvailable) return
    // With no lines, the click opens a search instead, so manual mode never turns on for empty
    // lyrics.
    if (activity.lines.isEmpty()) {
        // Provide Google search link for the user to copy/paste lyrics.
        activity.awaitingGoogleLyricsCopy = true
        activity.openLyricsGoogleSearch()
        return
    }
    // Each click flips the mode, and the label, save button and status follow it.
    activity.manualSyncMode = !activity.manualSyncMode
    btnManual.text = activity.getString(if (activity.manualSyncMode) R.string.lyrics_sync_mode else R.string.lyrics_manual_sync)
    btnSave.visibility = if (activity.manualSyncMode) View.VISIBLE else View.GONE
    activity.findViewById<TextView>(R.id.txtLyricsStatus).text = btnManual.text
}
