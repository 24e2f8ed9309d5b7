/*
 * Predicate that is true only for UnifiedNativeAd instances.
 */
package app.player.ads

import com.google.android.gms.ads.formats.UnifiedNativeAd

internal object NativeAdFilter : Function1<Any, Boolean> {
    override operator fun invoke(item: Any): Boolean = item is UnifiedNativeAd
}
