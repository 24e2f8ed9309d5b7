/*
 * Appends each loaded native ad to nativeAds. It calls insertAdsInListItems only when the loader
 * reports that it is no longer loading.
 */
package app.player.ads

import android.util.Log
import com.google.android.gms.ads.formats.UnifiedNativeAd

internal class NativeAdLoadedListener(private val manager: AdManager) : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
    override fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd) = manager.run {
        nativeAds.add(ad)
        Log.d(tag, "adMob native ads loaded")
        if (!adLoader.isLoading) {
            mainActivity.insertAdsInListItems()
        }
    }
}
