/*
 * Holds the ad state shared by AdLoadRunnable and the ad listeners: the AdMob objects, the request
 * reused for reloads, the native ads loaded so far and the log tag. The lateinit fields stay unset
 * until AdLoadRunnable assigns them.
 */
package app.player.ads

import android.util.DisplayMetrics
import android.util.Log
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import kotlinx.android.synthetic.main.activity_main.*

class AdManager(val mainActivity: MainActivity) {
    //AdMob
    lateinit var admobBanner: AdView
    lateinit var admobInterstitial: InterstitialAd
    lateinit var adLoader: AdLoader
    lateinit var adRequest: AdRequest
    // Filled one ad at a time by NativeAdLoadedListener.
    val nativeAds = arrayListOf<UnifiedNativeAd>()
    val tag = "ZDNPLX_ADS"

    // Builds an anchored adaptive banner size for the current orientation from the holder width in
    // dp.
    fun getAdSize(): AdSize {
        val defaultDisplay = mainActivity.windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        defaultDisplay.getMetrics(outMetrics)
        val density: Float = outMetrics.density
        var adWidthPixels: Float = mainActivity.ad_holder.width.toFloat()
        // The width is 0 before ad_holder is laid out, so the full screen width is used instead.
        if (adWidthPixels == 0.0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        // Pixels to dp, truncated: 1080 px at density 2.75 gives 392.
        val adWidth: Int = (adWidthPixels / density).toInt()
        Log.d(tag, "adMob banner adWidth=$adWidth density=$density adWidthPixels=$adWidthPixels")
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mainActivity, adWidth)
    }

}
