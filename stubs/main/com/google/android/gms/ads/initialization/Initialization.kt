// Stand-in for the Google Mobile Ads initialization types (OnInitializationCompleteListener,
// InitializationStatus) that MobileAds.initialize hands to its caller.
package com.google.android.gms.ads.initialization

/**
 * This type has no members, unlike the library's, which offers getAdapterStatusMap with each
 * adapter's state.
 */
interface InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
