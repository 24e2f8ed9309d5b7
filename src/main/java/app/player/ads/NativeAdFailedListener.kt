/*
 * Logs native-ad clicks and load failures. After a failure, once the loader is no longer loading
 * any of the batch, the activity inserts whatever native ads did load into its list items.
 */
package app.player.ads

import android.util.Log
import com.google.android.gms.ads.AdListener

internal class NativeAdFailedListener(private val manager: AdManager) : AdListener() {
    override fun onAdClicked() { Log.e(manager.tag, "The native ad onAdClicked") }

    override fun onAdFailedToLoad(errorCode: Int) {
        Log.e(manager.tag, "The previous native ad failed to load. Error code = $errorCode. Attempting to load another.")
        manager.run {
            if (!adLoader.isLoading) {
                mainActivity.insertAdsInListItems()
            }
        }
    }
}
