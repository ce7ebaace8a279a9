package com.evbevex.aura.music.iap

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate keeps one DataStore per process for the "iap_prefs" file, which all TrialManager
 * instances share.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "iap_prefs")

/**
 * TrialManager — Manages trial periods, extension periods,
 * temporary premium (ad-unlock), and permanent premium status.
 *
 * Supports three major modes:
 * 1. 10-day free trial
 * 2. 5-day extension (after trial expires)
 * 3. Ad-watched temporary premium: 5 ads → 24h premium
 */
class TrialManager(private val context: Context) {

    // ── DataStore Keys ──────────────────────────────────────

    companion object {
        private val FIRST_LAUNCH_DATE   = longPreferencesKey("first_launch_date")
        private val IS_PREMIUM_USER     = booleanPreferencesKey("is_premium_user")
        private val TEMPORARY_PREMIUM_EXPIRY = longPreferencesKey("temp_premium_expiry")
        private val ADS_WATCHED_COUNT   = intPreferencesKey("ads_watched_count")

        /** 10-day primary trial */
        const val TRIAL_DAYS = 10

        /** 5-day extension after trial expires */
        const val EXTENSION_DAYS = 5

        /** Total = 15 days before any payment is required */
        const val TOTAL_DAYS = TRIAL_DAYS + EXTENSION_DAYS

        /** 5 ad-watches unlock 24h premium */
        const val ADS_REQUIRED_PER_UNLOCK = 5

        /** Temporary premium duration in hours */
        const val AD_UNLOCK_HOURS = 24

        /** Placeholder — replace with actual PayPal checkout URL */
        const val PAYPAL_PAYMENT_URL = "YOUR_PAYPAL_PAYMENT_URL"
    }

    // ── Trial Phase ─────────────────────────────────────────

    enum class TrialPhase {
        TRIAL,        // Within initial 10-day trial
        EXTENSION,    // Within 5-day extension window
        EXPIRED       // Payment required (after 15 days)
    }

    // ── Initialize ──────────────────────────────────────────

    /**
     * Called on first app launch to record trial start date.
     * Idempotent — will not overwrite an existing value.
     */
    suspend fun initializeTrial() {
        // The date is only written when absent, so later launches keep the original start date.
        val prefs = context.dataStore.data.first()
        if (prefs[FIRST_LAUNCH_DATE] == null) {
            context.dataStore.edit { preferences ->
                preferences[FIRST_LAUNCH_DATE] = System.currentTimeMillis()
            }
        }
    }

    // ── Computed Properties ─────────────────────────────────

    /** Days elapsed since the user first launched the app */
    private suspend fun daysSinceLaunch(): Int {
        val prefs = context.dataStore.data.first()
        // With no stored launch date the difference is 0, which gives day 0 and the full trial.
        val firstLaunch = prefs[FIRST_LAUNCH_DATE] ?: System.currentTimeMillis()
        // A clock set earlier than the stored date gives a negative difference. That yields zero
        // or negative days, which stay in TRIAL.
        val diffMillis = System.currentTimeMillis() - firstLaunch
        return TimeUnit.MILLISECONDS.toDays(diffMillis).toInt()
    }

    /** Current trial phase based on time elapsed since launch */
    suspend fun getTrialPhase(): TrialPhase {
        val prefs = context.dataStore.data.first()

        // Permanent premium always returns TRIAL phase (unlimited)
        if (prefs[IS_PREMIUM_USER] == true) {
            // Permanent premium is reported as TRIAL, so every phase-based check treats paid users
            // as having full access.
            return TrialPhase.TRIAL
        }

        // Check temporary premium (ad-watched unlock)
        val tempExpiry = prefs[TEMPORARY_PREMIUM_EXPIRY] ?: 0L
        // The expiry defaults to 0 when it was never set, so this strict comparison is false and
        // the launch-date check runs.
        if (System.currentTimeMillis() < tempExpiry) {
            return TrialPhase.TRIAL
        }

        // Calculate based on days since launch
        val days = daysSinceLaunch()
        return when {
            // toDays truncates, so 10 full days and 23 hours still count as day 10 and stay TRIAL.
            // Days 11 to 15 are EXTENSION and day 16 onward is EXPIRED.
            days <= TRIAL_DAYS       -> TrialPhase.TRIAL
            days <= TOTAL_DAYS       -> TrialPhase.EXTENSION
            else                     -> TrialPhase.EXPIRED
        }
    }

    /** True if the user has active premium access (trial or paid) */
    suspend fun isPremiumActive(): Boolean {
        return getTrialPhase() == TrialPhase.TRIAL
    }

    /** True if user is still in the 10-day trial */
    suspend fun isInTrial(): Boolean {
        // This is identical to isPremiumActive, so it is also true for paid users and during
        // ad-unlocked premium.
        return getTrialPhase() == TrialPhase.TRIAL
    }

    /** True if user is in the 5-day extension */
    suspend fun isInExtension(): Boolean {
        return getTrialPhase() == TrialPhase.EXTENSION
    }

    /** True if all free access has expired */
    suspend fun isExpired(): Boolean {
        return getTrialPhase() == TrialPhase.EXPIRED
    }

    /** Remaining trial days (0 when trial is over) */
    suspend fun remainingTrialDays(): Int {
        val days = daysSinceLaunch()
        // Day 0 gives 10 and day 12 gives 0.
        return (TRIAL_DAYS - days).coerceAtLeast(0)
    }

    /** Remaining extension days */
    suspend fun remainingExtensionDays(): Int {
        val days = daysSinceLaunch()
        // Day 12 gives 15 - 12 = 3. Day 3 gives 12, which is clamped to 5, so the full extension
        // shows during the trial.
        return (TOTAL_DAYS - days).coerceIn(0, EXTENSION_DAYS)
    }

    // ── Premium Status ──────────────────────────────────────

    /**
     * Set permanent premium status.
     */
    suspend fun setPremiumStatus(active: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[IS_PREMIUM_USER] = active
            // Turning premium off leaves the ad count and any temporary expiry untouched.
            if (active) {
                // Mark ad-watch progress as complete
                preferences[ADS_WATCHED_COUNT] = ADS_REQUIRED_PER_UNLOCK
            }
        }
    }

    /**
     * Grant temporary premium for a specific number of hours.
     * Called when user completes 5 ad-watches.
     */
    suspend fun grantTemporaryPremium(hours: Int) {
        context.dataStore.edit { preferences ->
            val expiry = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(hours.toLong())
            // Each grant sets the expiry from now and replaces any earlier expiry rather than
            // extending it.
            preferences[TEMPORARY_PREMIUM_EXPIRY] = expiry
            preferences[ADS_WATCHED_COUNT] = ADS_REQUIRED_PER_UNLOCK // Mark progress as complete
        }
    }

    /**
     * Get ad unlock progress — how many ads the user has watched.
     */
    suspend fun getAdUnlockProgress(): AdUnlockProgress {
        val prefs = context.dataStore.data.first()

        // If temporary premium is active, progress is irrelevant
        val tempExpiry = prefs[TEMPORARY_PREMIUM_EXPIRY] ?: 0L
        val hasTemporary = System.currentTimeMillis() < tempExpiry

        // While temporary premium is active, the progress is reported as full regardless of the
        // stored count.
        return AdUnlockProgress(
            current = if (hasTemporary) ADS_REQUIRED_PER_UNLOCK else (prefs[ADS_WATCHED_COUNT] ?: 0),
            required = ADS_REQUIRED_PER_UNLOCK,
            hasTemporaryPremium = hasTemporary
        )
    }

    /**
     * Record that the user watched one complete rewarded ad.
     * When count reaches [ADS_REQUIRED_PER_UNLOCK], grants 24h temporary premium.
     */
    suspend fun recordAdWatched(): AdUnlockProgress {
        val prefs = context.dataStore.data.first()

        // If already premium, don't count but report full progress
        val tempExpiry = prefs[TEMPORARY_PREMIUM_EXPIRY] ?: 0L
        // While temporary premium is running, extra watches are not counted.
        if (System.currentTimeMillis() < tempExpiry) {
            return AdUnlockProgress(
                current = ADS_REQUIRED_PER_UNLOCK,
                required = ADS_REQUIRED_PER_UNLOCK,
                hasTemporaryPremium = true
            )
        }

        val newCount = (prefs[ADS_WATCHED_COUNT] ?: 0) + 1

        // When the fifth watch is reached, the count is written by grantTemporaryPremium rather
        // than by the edit below.
        return if (newCount >= ADS_REQUIRED_PER_UNLOCK) {
            // Target reached — grant 24h premium
            grantTemporaryPremium(AD_UNLOCK_HOURS)
            AdUnlockProgress(
                current = ADS_REQUIRED_PER_UNLOCK,
                required = ADS_REQUIRED_PER_UNLOCK,
                hasTemporaryPremium = true
            )
        } else {
            // Increment but stay below target
            context.dataStore.edit { preferences ->
                preferences[ADS_WATCHED_COUNT] = newCount
            }
            AdUnlockProgress(
                current = newCount,
                required = ADS_REQUIRED_PER_UNLOCK,
                hasTemporaryPremium = false
            )
        }
    }

    /**
     * Flow of remaining trial days — useful for UI reactivity.
     */
    val remainingTrialDaysFlow: Flow<Int>
        get() = context.dataStore.data.map { prefs ->
            val firstLaunch = prefs[FIRST_LAUNCH_DATE] ?: System.currentTimeMillis()
            val diffMillis = System.currentTimeMillis() - firstLaunch
            // The map only reruns when the preferences emit. The value does not change just
            // because time passes.
            val days = TimeUnit.MILLISECONDS.toDays(diffMillis).toInt()
            (TRIAL_DAYS - days).coerceAtLeast(0)
        }
}
