import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/**
 * The start: the host's part (songs in the media store, permission, service binding, lyrics server),
 * then the main screen as a user sees it - the song list, a tap on the first song, a screenshot.
 * Run with `mvn test -Dtest=StartMain`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w360dp-h780dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class StartMain {

    /** Runs the main looper in 50 ms steps of its clock, giving background work real time too. */
    private fun idleUntil(timeoutMs: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(50)
        }
        return done()
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        AuraHost.setUp()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            val main = activity.get()
            val list = main.findViewById<RecyclerView>(R.id.recyclerSongs)
            idleUntil(20_000) { (list.adapter?.itemCount ?: 0) > 0 && list.childCount > 0 }
            val count = list.adapter?.itemCount ?: 0
            assertTrue("No songs shown in the main list", count > 0 && list.childCount > 0)

            println("Songs shown ($count):")
            for (i in 0 until list.childCount) {
                val row = ItemSongBinding.bind(list.getChildAt(i))
                println("  ${row.txtTitle.text} - ${row.txtArtist.text} (${row.txtDuration.text})")
            }

            list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            val token = SessionToken(app, ComponentName(app, PlaybackService::class.java))
            val future = MediaController.Builder(app, token).buildAsync()
            idleUntil(10_000) { future.isDone }
            val player = future.get()
            idleUntil(10_000) { player.isPlaying || player.playbackState == Player.STATE_ENDED }
            println("Now: ${main.findViewById<android.widget.TextView>(R.id.txtSongTitle).text}")
            println("Player: title=${player.mediaMetadata.title}, playing=${player.isPlaying}, state=${player.playbackState}, " +
                "position=${player.currentPosition} ms of ${player.duration} ms")
            player.release()

            val decor = main.window.decorView
            val shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(shot))
            val png = File("target/start/main.png").absoluteFile
            png.parentFile.mkdirs()
            png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: $png")
        } finally {
            activity.pause().stop().destroy()
            AuraHost.tearDown()
        }
    }
}
