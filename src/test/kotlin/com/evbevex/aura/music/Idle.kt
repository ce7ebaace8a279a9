/*
 * Lets tests wait on asynchronous app state by alternating short looper runs with real sleeps
 * until a condition holds or the timeout passes.
 */
package com.evbevex.aura.music

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the paused main looper in 50 ms steps, giving background work real time too, until [done] holds. */
fun idleUntil(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return true
        Thread.sleep(20)
    }
    // One last check after the deadline, so a condition met during the final sleep still counts.
    return done()
}
