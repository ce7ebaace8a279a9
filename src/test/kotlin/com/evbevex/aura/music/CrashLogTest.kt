/*
 * Throws from two named worker threads and checks that the handler the application installs
 * appends one timestamped block per crash to aura_crash_log.txt in filesDir. Each block names the
 * thread and the exception, and the handler then kills the process.
 */
package com.evbevex.aura.music

import android.os.Process
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class CrashLogTest {

    @Test
    fun uncaughtExceptionsAreAppendedToTheCrashLog() {
        // Robolectric's killProcess only records the kill, so the handler the application installed can run here.
        for (n in 1..2) Thread({ throw IllegalStateException("broken $n") }, "worker-$n").apply { start(); join() }
        val log = File(RuntimeEnvironment.getApplication().filesDir, "aura_crash_log.txt").readText()
        // Exactly two headers show that the second crash was appended after the first rather than
        // replacing it.
        assertEquals(2, Regex("==== CRASH \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d ====").findAll(log).count())
        assertTrue("Thread: worker-1" in log && "IllegalStateException: broken 1" in log)
        assertTrue("Thread: worker-2" in log && "IllegalStateException: broken 2" in log)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}
