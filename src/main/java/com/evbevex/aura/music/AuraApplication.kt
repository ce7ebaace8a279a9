/*
 * Records crashes to a log file. onCreate replaces the default uncaught-exception handler for
 * every thread. Any unhandled throwable is appended to aura_crash_log.txt in internal storage,
 * logged to logcat, and then the process is killed. The previous default handler is not called.
 */
package com.evbevex.aura.music

import android.app.Application
import android.os.Build
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Installs a process-wide uncaught-exception handler that appends the crash
 * details to aura_crash_log.txt, logs the exception and then kills the process.
 */
class AuraApplication : Application() {

    companion object {
        private const val TAG = "AuraApp"
    }

    override fun onCreate() {
        super.onCreate()

        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val logFile = File(filesDir, "aura_crash_log.txt")
                // appendText keeps earlier crashes. Each entry holds a timestamp header, the
                // device line, the thread name, the trimmed stack trace and a blank separator
                // line.
                logFile.appendText(
                    buildString {
                        appendLine("==== CRASH ${timestamp()} ====")
                        appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
                        appendLine("Thread: ${thread.name}")
                        appendLine(StringWriter().also { sw ->
                            throwable.printStackTrace(PrintWriter(sw))
                        }.toString().trim())
                        appendLine()
                    }
                )
            } catch (_: Throwable) { }
            Log.e(TAG, "Uncaught exception on ${thread.name}", throwable)
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    private fun timestamp(): String {
        // Locale.US keeps the timestamp format the same on every device locale. A new formatter is
        // built on each call.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        return sdf.format(Date())
    }
}
