// Stand-in for the Google Mobile Ads SDK, which is not rebuilt here: only the members the app
// calls. Every load succeeds and is reported on the main thread; the banner and the interstitial
// show a plain "Ad" placeholder.
package com.google.android.gms.ads

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

private val mainThread = Handler(Looper.getMainLooper())

object MobileAds {
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        mainThread.post { listener.onInitializationComplete(InitializationStatus()) }
    }
}

class AdRequest private constructor() {
    class Builder {
        fun addTestDevice(deviceId: String) = this
        fun build() = AdRequest()
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        /**
         * The height is always 50 here, while the SDK works out an adaptive height for the screen.
         */
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdOpened() {}
    open fun onAdClicked() {}
    open fun onAdLeftApplication() {}
    open fun onAdClosed() {}
}

/**
 * A TextView here, whereas the SDK's AdView is a ViewGroup holding the loaded ad.
 */
class AdView(context: Context) : TextView(context) {
    var adUnitId: String? = null
    var adSize: AdSize? = null
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
        text = "Ad"
        setBackgroundColor(Color.YELLOW)
        mainThread.post { adListener?.onAdLoaded() }
    }
}

class InterstitialAd(private val context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        mainThread.post {
            isLoaded = true
            adListener?.onAdLoaded()
        }
    }

    // A dialog in place of the ad; closing it closes the ad.
    fun show() {
        if (!isLoaded) return
        isLoaded = false
        AlertDialog.Builder(context).setMessage("Ad").setPositiveButton("Close", null)
                .setOnDismissListener { adListener?.onAdClosed() }.show()
        adListener?.onAdOpened()
    }
}

class AdLoader private constructor(private val listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener) {
    var isLoading = false
        private set

    // Hands over count plain ads, one at a time; it is loading until the last one.
    fun loadAds(request: AdRequest, count: Int) {
        isLoading = true
        for (i in 1..count) mainThread.post {
            isLoading = i < count
            listener.onUnifiedNativeAdLoaded(UnifiedNativeAd())
        }
    }

    class Builder(context: Context, adUnitId: String) {
        private lateinit var listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener

        fun forUnifiedNativeAd(listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener) = apply { this.listener = listener }
        /**
         * The listener is dropped, whereas the SDK reports failures and clicks to it.
         */
        fun withAdListener(listener: AdListener) = this
        fun withNativeAdOptions(options: NativeAdOptions) = this
        fun build() = AdLoader(listener)
    }
}
