/*
 * Builds one RemoteViews for the widget layout and pushes it to every placed instance. The system
 * calls onUpdate, which fills in the idle strings, the play icon and the logo. updateAllWidgets
 * does the same with live data and returns at once when no widget is placed. Each build reattaches
 * the three button PendingIntents and decodes the art again, because updateAppWidget replaces the
 * widget's whole view state.
 */
package com.evbevex.aura.music.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.RemoteViews
import com.evbevex.aura.music.R
import com.evbevex.aura.music.playback.PlaybackService

/**
 * Home-screen widget: title, artist, album art and play state, with previous / play-pause / next
 * buttons that send [PlaybackService.ACTION_WIDGET_COMMAND] to the service.
 */
class AuraWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // No track is known here, so the widget starts with the resource strings, the play icon
        // and the logo.
        val views = buildViews(context, context.getString(R.string.widget_title), context.getString(R.string.widget_subtitle), false, null)
        appWidgetIds.forEach { appWidgetManager.updateAppWidget(it, views) }
    }

    companion object {
        /** Refreshes every placed widget with the given track and state. */
        fun updateAllWidgets(context: Context, title: String, subtitle: String, isPlaying: Boolean, art: Uri?) {
            val manager = AppWidgetManager.getInstance(context)
            // This ComponentName limits the ids to widgets served by this provider.
            val ids = manager.getAppWidgetIds(ComponentName(context, AuraWidgetProvider::class.java))
            if (ids.isEmpty()) return
            val views = buildViews(context, title, subtitle, isPlaying, art)
            ids.forEach { manager.updateAppWidget(it, views) }
        }

        private fun buildViews(context: Context, title: String, subtitle: String, isPlaying: Boolean, art: Uri?): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_aura)
            views.setTextViewText(R.id.widgetTitle, title)
            views.setTextViewText(R.id.widgetArtist, subtitle)
            // The button shows the action a tap would take: pause while playing, play otherwise.
            views.setImageViewResource(R.id.widgetBtnPlayPause, if (isPlaying) R.drawable.ic_pause_white else R.drawable.ic_play_white)
            val bitmap = art?.let { loadArt(context, it) }
            // A null art uri and a failed decode both fall back to the logo.
            if (bitmap != null) views.setImageViewBitmap(R.id.widgetAlbumArt, bitmap)
            else views.setImageViewResource(R.id.widgetAlbumArt, R.drawable.aura_logo)
            // Distinct request codes keep the three PendingIntents apart; extras do not count when
            // intents are matched, so with one code FLAG_UPDATE_CURRENT would leave all buttons
            // carrying the last command.
            views.setOnClickPendingIntent(R.id.widgetBtnPrev, commandIntent(context, PlaybackService.COMMAND_PREV, 1))
            views.setOnClickPendingIntent(R.id.widgetBtnPlayPause, commandIntent(context, PlaybackService.COMMAND_PLAY_PAUSE, 2))
            views.setOnClickPendingIntent(R.id.widgetBtnNext, commandIntent(context, PlaybackService.COMMAND_NEXT, 3))
            return views
        }

        /** The widget host cannot read the media store itself, so the art travels as a small bitmap. */
        private fun loadArt(context: Context, uri: Uri): Bitmap? = runCatching {
            // Any exception, including a decode error, yields null through runCatching, as does a
            // missing stream.
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                ?.let { if (it.width > 300 || it.height > 300) Bitmap.createScaledBitmap(it, 300, 300, true) else it }
        }.getOrNull()

        private fun commandIntent(context: Context, command: String, requestCode: Int): PendingIntent {
            val intent = Intent(context, PlaybackService::class.java)
                .setAction(PlaybackService.ACTION_WIDGET_COMMAND)
                .putExtra(PlaybackService.EXTRA_WIDGET_COMMAND, command)
            // Android 12 and later require a mutability flag on every PendingIntent.
            return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
    }
}
