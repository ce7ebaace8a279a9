/*
 * Shared helpers for the Robolectric UI tests. They cover short looper idles, opening the main
 * screen once its song list has loaded, reaching song rows and their popup menus, and reading or
 * filling the latest AlertDialog. They also provide a media controller on the playback service and
 * a way to move the trial start date back. Most helpers end with uiIdle, so the next assertion
 * sees the UI after its posted work has run.
 */
package com.evbevex.aura.music

import android.content.ComponentName
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.evbevex.aura.music.host.AuraHost
import com.evbevex.aura.music.iap.dataStore
import com.evbevex.aura.music.playback.PlaybackService
import com.evbevex.aura.music.ui.SongAdapter
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/**
 * Runs 200 ms of main-looper time, enough for posted UI work such as layout and list diffs.
 */
fun uiIdle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

/**
 * Waits until the adapter holds count songs, which defaults to every host track, then idles once
 * more so the rows are laid out.
 */
fun openMain(count: Int = AuraHost.tracks.size): ActivityController<MainActivity> {
    return Robolectric.buildActivity(MainActivity::class.java).setup()
        .also { c -> idleUntil { c.get().songAdapter.itemCount == count }; uiIdle() }
}

val MainActivity.shownTitles get() = songAdapter.currentList.map { it.title }

fun MainActivity.expectTitles(titles: List<String>) {
    // Waits up to 5 s, then asserts anyway, so a mismatch fails with both lists shown.
    idleUntil(5_000) { shownTitles == titles }
    assertEquals(titles, shownTitles)
}

fun MainActivity.songRow(i: Int): View {
    // Scrolling first makes the RecyclerView bind a holder at i; a position that is not laid out
    // throws on the !!.
    binding.recyclerSongs.scrollToPosition(i)
    uiIdle()
    return binding.recyclerSongs.findViewHolderForAdapterPosition(i)!!.itemView
}

fun MainActivity.rowMenu(row: Int, action: Int) {
    (binding.recyclerSongs.getChildViewHolder(songRow(row)) as SongAdapter.Holder).binding.btnMore.performClick()
    val popup = ShadowPopupMenu.getLatestPopupMenu()
    shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(action))
    uiIdle()
}

fun lastDialog() = ShadowDialog.getLatestDialog() as AlertDialog

val AlertDialog.labels get() = (0 until listView.adapter.count).map { listView.adapter.getItem(it).toString() }

fun AlertDialog.choose(i: Int) {
    // Builds a fresh row view for item i and passes it to performItemClick, which reaches the
    // dialog's item listener the way a tap would.
    listView.performItemClick(listView.adapter.getView(i, null, listView), i, 0)
    uiIdle()
}

fun AlertDialog.textViews(): List<TextView> {
    // Depth-first walk of the view tree, collecting TextViews, including EditTexts, in layout
    // order.
    fun walk(v: View): List<TextView> = if (v is ViewGroup) (0 until v.childCount).flatMap { walk(v.getChildAt(it)) } else listOfNotNull(v as? TextView)
    return walk(window!!.decorView)
}

fun AlertDialog.fillIn(vararg values: String) {
    // Pairs EditTexts with values in tree order; zip stops at the shorter list, so extra fields or
    // values are ignored. The positive button then submits.
    textViews().filterIsInstance<EditText>().zip(values).forEach { (field, value) -> field.setText(value) }
    getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    uiIdle()
}

/** A controller of the test's own on the playback service. */
fun connectController(): MediaController {
    val app = RuntimeEnvironment.getApplication()
    val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
    // The session connects on the main looper, so the looper must run until the future completes.
    idleUntil { future.isDone }
    return future.get()
}

fun trialStartedDaysAgo(days: Long) = runBlocking {
    // Moves the stored first launch back by whole days of 86_400_000 ms each; for example, 12 days
    // sets it 1_036_800_000 ms before now.
    RuntimeEnvironment.getApplication().dataStore.edit { it[longPreferencesKey("first_launch_date")] = System.currentTimeMillis() - days * 86_400_000L }
}
