// Stand-in for org.vosk.android.StorageService (from vosk-android, which is not served): unpacks a
// speech model shipped in the app's assets and opens it with org.vosk.Model (com.alphacephei:vosk).
package org.vosk.android

import android.content.Context
import android.content.res.AssetManager
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import org.vosk.Model

object StorageService {

    fun interface Callback<R> {
        fun onComplete(result: R)
    }

    /**
     * Copies the asset folder [sourcePath] into filesDir/[targetPath] on a background thread, then
     * hands the opened model to [completeCallback] on the main thread. A missing asset folder or a
     * model that fails to open goes to [errorCallback] instead.
     */
    @JvmStatic
    fun unpack(
        context: Context,
        sourcePath: String,
        targetPath: String,
        completeCallback: Callback<Model>,
        errorCallback: Callback<IOException>,
    ) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                // Unlike vosk-android, which unpacks under the external files folder and skips the
                // copy when the model's uuid matches, this stub copies into filesDir on every
                // call.
                val target = File(context.filesDir, targetPath)
                if (!copyAssets(context.assets, sourcePath, target)) {
                    throw IOException("No model in assets/$sourcePath")
                }
                val model = Model(target.absolutePath)
                main.post { completeCallback.onComplete(model) }
            } catch (e: IOException) {
                main.post { errorCallback.onComplete(e) }
            }
        }.start()
    }

    /** Copies an asset folder recursively; false when the folder holds nothing. */
    private fun copyAssets(assets: AssetManager, path: String, target: File): Boolean {
        val names = assets.list(path).orEmpty()
        if (names.isEmpty()) return false
        target.mkdirs()
        for (name in names) {
            val child = "$path/$name"
            val out = File(target, name)
            if (!copyAssets(assets, child, out)) {
                assets.open(child).use { input -> out.outputStream().use { input.copyTo(it) } }
            }
        }
        return true
    }
}
