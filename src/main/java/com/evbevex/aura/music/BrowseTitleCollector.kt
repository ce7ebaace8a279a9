/*
 * Shows each emitted browse title in the title view and hides the view when the title is null, so
 * it takes no layout space. An empty string still leaves the view visible, with blank text.
 */
package com.evbevex.aura.music

import android.view.View
import kotlinx.coroutines.flow.FlowCollector

class BrowseTitleCollector(private val activity: MainActivity) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        activity.binding.txtBrowseTitle.text = value ?: ""
        activity.binding.txtBrowseTitle.visibility = if (value != null) View.VISIBLE else View.GONE
    }
}
