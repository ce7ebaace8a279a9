/*
 * Runs the app end to end under Robolectric with native graphics. AuraHost.setUp prepares the
 * host, MainActivity is taken through its lifecycle, and the test waits until the song list has
 * rows, then prints them. Next it connects a MediaController to PlaybackService, registers a
 * listener and taps the first row. When playback starts, the listener prints the player's state
 * and posts a screenshot of the decor view. idleUntil advances the main looper's clock alongside
 * real time, so work on background threads can finish between checks. The finally block destroys
 * the activity and tears the host down whatever the outcome.
 */
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.recyclerview.widget.RecyclerView
import com.evbevex.aura.music.MainActivity
import com.evbevex.aura.music.R
import com.evbevex.aura.music.databinding.ItemSongBinding
import com.evbevex.aura.music.host.AuraHost
import com.evbevex.aura.music.playback.PlaybackService
import java.io.File
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the host's part (songs in the media store, permission, service binding, lyrics server),
 * then the main screen as a user sees it - the song list, a tap on the first song, a screenshot.
 * Run with `mvn test -Dtest=StartMain`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartMain {

    /** Runs the main looper in [stepMs] steps of its clock, with real pauses so background work runs too. */
    private fun idleUntil(timeoutMs: Long, stepMs: Long = 50, done: () -> Boolean): Boolean {
        // The wait is bounded by wall-clock time, not looper time, because the awaited work also
        // runs on real threads.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Each step runs the main-looper tasks that fall due within the next stepMs of
            // simulated time; done() is then checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            if (done()) return true
            Thread.sleep(50)
        }
        // A last check after the deadline lets a condition met during the final sleep still count.
        return done()
    }

    private fun screenshot(decor: View) {
        // The decor view must already be laid out; the bitmap takes its current size.
        val shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(shot))
        // The path is relative, so it resolves against the working directory.
        val png = File("target/start/main.png").absoluteFile
        png.parentFile.mkdirs()
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $png")
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        AuraHost.setUp()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            val main = activity.get()
            val list = main.findViewById<RecyclerView>(R.id.recyclerSongs)
            // Both adapter items and attached children are required, because itemCount can be
            // positive before the list has been laid out.
            idleUntil(20_000) { (list.adapter?.itemCount ?: 0) > 0 && list.childCount > 0 }
            val count = list.adapter?.itemCount ?: 0
            assertTrue("No songs shown in the main list", count > 0 && list.childCount > 0)

            println("Songs shown ($count):")
            for (i in 0 until list.childCount) {
                val row = ItemSongBinding.bind(list.getChildAt(i))
                println("  ${row.txtTitle.text} - ${row.txtArtist.text} (${row.txtDuration.text})")
            }
            // A condition that never holds turns this into a fixed one-second wait that keeps the
            // main looper running while images load.
            idleUntil(1_000) { false } // album art loads

            val token = SessionToken(app, ComponentName(app, PlaybackService::class.java))
            val future = MediaController.Builder(app, token).buildAsync()
            // get() is called only after isDone, so it does not block the main looper.
            idleUntil(10_000) { future.isDone }
            val player = future.get()
            // Robolectric's audio output takes a song within a second or so, so the state is read
            // and the screen taken at the moment playing begins.
            var started = false
            player.addListener(object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    // started ensures the state is printed and the screen captured only once, even
                    // if playback stops and starts again.
                    if (!isPlaying || started) return
                    started = true
                    println("Playing: ${player.mediaMetadata.title} at ${player.currentPosition} ms of ${player.duration} ms")
                    // Posted, so the screen first takes the updates already queued for it.
                    main.window.decorView.post {
                        println("Shown: ${main.findViewById<TextView>(R.id.txtSongTitle).text}")
                        screenshot(main.window.decorView)
                    }
                }
            })
            println("Tap: ${ItemSongBinding.bind(list.getChildAt(0)).txtTitle.text}")
            list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            // Steps of 10 ms catch the start of playback close to when it happens.
            assertTrue("Nothing started playing", idleUntil(10_000, stepMs = 10) { started })
            // Runs the posted screenshot task before the player is released.
            shadowOf(Looper.getMainLooper()).idle()
            player.release()
        } finally {
            // This runs even after a failed assertion, so the host is torn down in every case.
            activity.pause().stop().destroy()
            AuraHost.tearDown()
        }
    }
}
