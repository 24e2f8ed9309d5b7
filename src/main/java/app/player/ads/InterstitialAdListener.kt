/*
 * Logs each interstitial lifecycle event under the manager's tag. When the interstitial closes, it
 * preloads the next one for non-premium users with the shared adRequest, then resumes the player
 * service's playback. A failed load is only logged here and is not retried.
 */
package app.player.ads

import android.util.Log
import com.google.android.gms.ads.AdListener

internal class InterstitialAdListener(private val manager: AdManager) : AdListener() {

    override fun onAdLoaded() { Log.d(manager.tag, "admobInterstitial loaded!") }

    override fun onAdClicked() { Log.d(manager.tag, "admobInterstitial onAdClicked!") }

    override fun onAdLeftApplication() { Log.d(manager.tag, "admobInterstitial onAdLeftApplication!") }

    override fun onAdOpened() { Log.d(manager.tag, "ZDNPLX_MEDIA admobInterstitial onAdOpened!") }

    override fun onAdClosed() {
        Log.d(manager.tag, "ZDNPLX_MEDIA admobInterstitial onAdClosed!")
        // Reloading right after a close keeps an interstitial ready for the next time one is
        // shown.
        if (!manager.mainActivity.isPremium()) manager.admobInterstitial.loadAd(manager.adRequest)
        // Resume playback that was interrupted by the interstitial
        manager.mainActivity.playerService.resumePlayer()
    }

    override fun onAdFailedToLoad(errorCode: Int) { Log.d(manager.tag, "admobInterstitial onAdFailedToLoad, errorCode =  $errorCode") }
}
