// Stand-in for the Google Mobile Ads SDK's native ad formats: only the members the app calls.
package com.google.android.gms.ads.formats

/**
 * Has no headline or other assets, unlike the SDK's ad.
 */
class UnifiedNativeAd {
    interface OnUnifiedNativeAdLoadedListener {
        fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd)
    }
}

class NativeAdOptions private constructor() {
    companion object {
        const val ADCHOICES_BOTTOM_RIGHT = 2
    }

    class Builder {
        fun setAdChoicesPlacement(placement: Int) = this
        fun build() = NativeAdOptions()
    }
}
