package com.evbevex.aura.music

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ContentUris
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.evbevex.aura.music.host.AuraHost
import com.evbevex.aura.music.playback.PlaybackService
import com.evbevex.aura.music.widget.AuraWidgetProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = AuraHost.tearDown()

    @Test
    fun widgetShowsTheSongAndItsButtonsCommandTheService() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(AuraWidgetProvider::class.java, R.layout.widget_aura)
        fun text(view: Int) = widgets.getViewFor(id).findViewById<TextView>(view).text.toString()
        assertEquals(app.getString(R.string.widget_title), text(R.id.widgetTitle))
        assertEquals(app.getString(R.string.widget_subtitle), text(R.id.widgetArtist))

        AuraHost.registerMediaStore()
        val ids = AuraHost.addTracks(app, AuraHost.tracks).map(ContentUris::parseId)
        AuraHost.grantMediaPermission(app)
        val service = AuraHost.bindPlaybackService(app)
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        idleUntil { future.isDone }
        val controller = future.get()
        controller.setMediaItem(MediaItem.Builder().setMediaId(ids[3].toString()).build())
        controller.prepare()
        assertTrue(idleUntil { text(R.id.widgetTitle) == "Paper Moon Drive" })
        assertEquals("Nora Vale", text(R.id.widgetArtist))
        fun icon() = shadowOf(widgets.getViewFor(id).findViewById<ImageView>(R.id.widgetBtnPlayPause).drawable).createdFromResId

        fun click(button: Int) {
            shadowOf(app).clearStartedServices()
            widgets.getViewFor(id).findViewById<View>(button).performClick()
            val intent = shadowOf(app).nextStartedService
            service.onStartCommand(intent, 0, 2)
        }
        click(R.id.widgetBtnPlayPause)
        assertTrue(idleUntil { controller.isPlaying && icon() == R.drawable.ic_pause_white })
        click(R.id.widgetBtnPlayPause)
        assertTrue(idleUntil { !controller.isPlaying && icon() == R.drawable.ic_play_white })
        click(R.id.widgetBtnNext)
        assertTrue(idleUntil { controller.currentMediaItemIndex == 3 })
        click(R.id.widgetBtnPrev)
        assertTrue(idleUntil { controller.currentMediaItemIndex == 2 })
        assertEquals("Paper Moon Drive", text(R.id.widgetTitle))
    }
}
