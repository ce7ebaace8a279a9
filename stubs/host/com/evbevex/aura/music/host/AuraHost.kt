// Stand-in for the device side of the app under Robolectric, used by the start and the tests: songs
// generated as WAV files and entered in the media-store stand-in, the media permission, PlaybackService
// reachable through bindService, and the lyrics server that LyricsRepository is pointed at.
package com.evbevex.aura.music.host

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.MediaStore.Audio.Genres
import android.provider.MediaStore.Audio.Media
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import androidx.work.testing.WorkManagerTestInitHelper
import com.evbevex.aura.music.lyrics.LyricsRepository
import com.evbevex.aura.music.playback.PlaybackService
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object AuraHost {

    /**
     * One generated song: a quiet sine tone of [toneHz] lasting [seconds]. Its [lyrics] lines are
     * served by the lyrics server, synced over the song (.lrc) when [synced], else plain (.txt).
     */
    data class Track(
        val title: String,
        val artist: String,
        val album: String,
        val genre: String,
        val seconds: Int,
        val toneHz: Int,
        val lyrics: List<String> = emptyList(),
        val synced: Boolean = true,
    )

    const val SAMPLE_RATE = 8000

    val tracks = listOf(
        Track(
            "Amber Lights", "Nora Vale", "Harbour Nights", "Pop", 185, 440,
            listOf("Amber lights along the bay", "Carry every word I say", "Hold the night a little longer", "Till the morning finds its way"),
        ),
        Track(
            "Slow River", "The Quiet Pines", "Northern Fields", "Folk", 212, 330,
            listOf("Slow river, take me home", "Past the fields I used to roam", "Every bend a quiet song", "Slow river, carry on"),
            synced = false,
        ),
        Track(
            "Neon Run", "Kilo Static", "Circuit Bloom", "Electronic", 143, 523,
            listOf("Count the lights and start to run", "Wires humming, everyone", "Neon falling with the rain", "Never stopping, never the same"),
        ),
        Track("Paper Moon Drive", "Nora Vale", "Harbour Nights", "Pop", 96, 392),
        Track("Winter Signal", "June Harlow", "Static Hearts", "Rock", 64, 294),
    )

    private val ART_URI: Uri = Uri.parse("content://media/external/audio/albumart")
    private val defaultLyricsUrls = LyricsRepository.lrclibBaseUrl to LyricsRepository.lyricsOvhBaseUrl
    private var service: ServiceController<PlaybackService>? = null

    /** The service that [setUp] created and bound. */
    val playbackService: PlaybackService get() = service!!.get()

    private var lyricsServer: LyricsServer? = null

    /**
     * The whole host part: the store filled with [list], permission, service binding, lyrics server,
     * and WorkManager, which a device starts through androidx.startup and Robolectric does not.
     * Each test has a new Application in one JVM, so the view-model factory cached with the last one goes.
     */
    fun setUp(list: List<Track> = tracks): List<Uri> {
        val app = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        dropViewModelFactory()
        registerMediaStore()
        val uris = addTracks(app, list)
        grantMediaPermission(app)
        bindPlaybackService(app)
        startLyricsServer(writeLyrics(RuntimeEnvironment.getTempDirectory().createIfNotExists("lyrics").toFile(), list))
        return uris
    }

    fun tearDown() {
        service?.destroy()
        service = null
        lyricsServer?.stop()
        lyricsServer = null
        LyricsRepository.lrclibBaseUrl = defaultLyricsUrls.first
        LyricsRepository.lyricsOvhBaseUrl = defaultLyricsUrls.second
        dropViewModelFactory()
    }

    private fun dropViewModelFactory() =
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)

    fun registerMediaStore(): MediaStoreProvider =
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)

    /** Album ids are derived from the album name, so repeated calls keep one id per album. */
    fun albumId(album: String): Long = album.hashCode().toLong() and 0xffffffffL

    /** Writes each track as Music/<album>/<artist> - <title>.wav plus the album's cover.png and enters them in the store. */
    fun addTracks(context: Context, list: List<Track>): List<Uri> {
        val resolver = context.contentResolver
        val music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
        val now = System.currentTimeMillis() / 1000
        return list.mapIndexed { i, t ->
            val file = File(music, "${t.album}/${t.artist} - ${t.title}.wav")
            writeWav(file, t.seconds, t.toneHz)
            val cover = File(file.parentFile, "cover.png")
            writeCover(cover, Color.HSBtoRGB((albumId(t.album) % 360) / 360f, 0.5f, 0.8f))
            resolver.insert(ART_URI, ContentValues().apply {
                put(Media.ALBUM_ID, albumId(t.album))
                put(Media.DATA, cover.path)
            })
            val uri = resolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(Media.TITLE, t.title)
                put(Media.ARTIST, t.artist)
                put(Media.ALBUM, t.album)
                put(Media.ALBUM_ID, albumId(t.album))
                put(Media.DURATION, t.seconds * 1000L)
                put(Media.DATE_ADDED, now - i * 86_400L)
                put(Media.MIME_TYPE, "audio/x-wav")
                put(Media.IS_MUSIC, 1)
                put(Media.RELATIVE_PATH, "${Environment.DIRECTORY_MUSIC}/${t.album}/")
                put(Media.DATA, file.path)
                put(Media.DISPLAY_NAME, file.name)
                put(Media.SIZE, file.length())
            })!!
            // Genre rows are entered by hand here, whereas a device's store takes a song's genre
            // from the tags its media scanner reads in the file.
            resolver.insert(
                Genres.Members.getContentUri("external", genreId(resolver, t.genre)),
                ContentValues().apply { put(Genres.Members.AUDIO_ID, ContentUris.parseId(uri)) },
            )
            uri
        }
    }

    private fun genreId(resolver: ContentResolver, name: String): Long =
        resolver.query(Genres.EXTERNAL_CONTENT_URI, arrayOf(Genres._ID), "${Genres.NAME} = ?", arrayOf(name), null)
            ?.use { if (it.moveToFirst()) it.getLong(0) else null }
            ?: ContentUris.parseId(resolver.insert(Genres.EXTERNAL_CONTENT_URI, ContentValues().apply { put(Genres.NAME, name) })!!)

    /** Mono 16-bit PCM WAV; a whole number of tone cycles per second, so one second is repeated. */
    fun writeWav(file: File, seconds: Int, toneHz: Int) {
        file.parentFile?.mkdirs()
        val bytes = seconds * SAMPLE_RATE * 2
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + bytes).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(bytes)
        val second = ByteBuffer.allocate(SAMPLE_RATE * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (n in 0 until SAMPLE_RATE) second.putShort((sin(2 * PI * toneHz * n / SAMPLE_RATE) * 3000).toInt().toShort())
        file.outputStream().buffered().use { out ->
            out.write(header.array())
            repeat(seconds) { out.write(second.array()) }
        }
    }

    private fun writeCover(file: File, rgb: Int) {
        val image = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, 96, 96, IntArray(96 * 96) { rgb }, 0, 96)
        ImageIO.write(image, "png", file)
    }

    /** Writes "<artist> - <title>.lrc" (lines spread over the song, with a length tag) or ".txt" into [dir]. */
    fun writeLyrics(dir: File, list: List<Track>): File {
        dir.mkdirs()
        for (t in list.filter { it.lyrics.isNotEmpty() }) {
            val name = "${t.artist} - ${t.title}"
            if (!t.synced) {
                File(dir, "$name.txt").writeText(t.lyrics.joinToString("\n"))
                continue
            }
            val step = t.seconds * 1000L / (t.lyrics.size + 1)
            val lines = t.lyrics.mapIndexed { i, line ->
                val ms = step * (i + 1)
                String.format(Locale.ROOT, "[%02d:%02d.%02d]%s", ms / 60_000, ms / 1000 % 60, ms % 1000 / 10, line)
            }
            val tags = listOf("[ar:${t.artist}]", "[ti:${t.title}]", String.format(Locale.ROOT, "[length: %d:%02d]", t.seconds / 60, t.seconds % 60))
            File(dir, "$name.lrc").writeText((tags + lines).joinToString("\n"))
        }
        return dir
    }

    fun startLyricsServer(dir: File): LyricsServer {
        return LyricsServer(dir).also {
            lyricsServer = it
            LyricsRepository.lrclibBaseUrl = it.baseUrl
            LyricsRepository.lyricsOvhBaseUrl = it.baseUrl
        }
    }

    fun grantMediaPermission(app: Application) {
        // Both permissions are granted at once with no prompt, whereas on a device these are
        // runtime permissions the user must allow, each applying only on some API levels.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /**
     * Robolectric creates no service on bindService: the service is created here and its binder is
     * registered for the session interface intent that MediaController and MediaBrowser bind with.
     */
    fun bindPlaybackService(app: Application): PlaybackService {
        val controller = Robolectric.buildService(PlaybackService::class.java).create()
        val component = ComponentName(app, PlaybackService::class.java)
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, controller.get().onBind(intent))
        service = controller
        return controller.get()
    }
}
