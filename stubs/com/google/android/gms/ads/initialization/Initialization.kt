// Stand-in for the Google Mobile Ads SDK's initialization callback: only the members the app calls.
package com.google.android.gms.ads.initialization

/**
 * Holds no adapter statuses, unlike the SDK's.
 */
class InitializationStatus

interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
