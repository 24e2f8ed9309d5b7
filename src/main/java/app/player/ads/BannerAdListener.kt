/*
 * Only logs banner load success and failure codes under the manager's tag; nothing retries after a
 * failure.
 */
package app.player.ads

import android.util.Log
import com.google.android.gms.ads.AdListener

internal class BannerAdListener(private val manager: AdManager) : AdListener() {
    override fun onAdLoaded() { Log.d(manager.tag, "adMob banner loaded!") }

    override fun onAdFailedToLoad(errorCode: Int) { Log.d(manager.tag, "adMob banner onAdFailedToLoad, errorCode =  $errorCode") }

}
