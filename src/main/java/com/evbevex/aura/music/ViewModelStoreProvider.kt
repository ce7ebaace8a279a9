/*
 * Hands out the activity's view model store, read at call time rather than at construction.
 */
package com.evbevex.aura.music

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
