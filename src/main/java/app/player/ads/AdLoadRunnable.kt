/*
 * Initializes AdMob and, for non-premium users, starts loading a banner, an interstitial and a
 * batch of native ads. It runs inside manager.run, so the assignments to adRequest, admobBanner,
 * admobInterstitial and adLoader fill the AdManager's lateinit fields, which the listeners read
 * later. adRequest is set for every user, but the ad objects are created only when the user is not
 * premium. Any code that reads those fields must therefore run after this and for non-premium
 * users only.
 */
package app.player.ads

import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.NativeAdOptions
import com.zdn35.music.songs.audio.spamusicandrelaxmusicsparelaxation.R
import kotlinx.android.synthetic.main.activity_main.*

internal class AdLoadRunnable(private val manager: AdManager) : Runnable {

    override fun run() = manager.run {
        //AdMob
        MobileAds.initialize(mainActivity, EmptyInitListener)
        // Kept on the manager so that InterstitialAdListener can reuse it when it reloads after a
        // close; it registers fixed test device IDs, one literal and the rest from string
        // resources.
        adRequest = AdRequest.Builder().apply {
            addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
            addTestDevice(mainActivity.getString(R.string.test_device_huawei))
            addTestDevice(mainActivity.getString(R.string.test_device_huawei2))
            addTestDevice(mainActivity.getString(R.string.test_device_galaxy_s6))
            addTestDevice(mainActivity.getString(R.string.test_huawei_p40_light_e))
        }.build()

        if (!mainActivity.isPremium()) {
            // The view is added to ad_holder before getAdSize runs; getAdSize falls back to the
            // screen width if the holder has not been laid out yet.
            admobBanner = AdView(mainActivity).also { adView ->
                mainActivity.ad_holder.addView(adView)
                with(adView) {
                    adUnitId = mainActivity.getString(R.string.banner_ad_unit_id)
                    adSize = manager.getAdSize()
                    adListener = BannerAdListener(manager)
                    loadAd(adRequest)
                }
            }
            admobInterstitial = InterstitialAd(mainActivity).also { ad ->
                with(ad) {
                    adUnitId = mainActivity.getString(R.string.interstitial_ad_unit_id)
                    adListener = InterstitialAdListener(manager)
                    loadAd(adRequest)
                }
            }
            // Each loaded native ad goes to NativeAdLoadedListener and each failure to
            // NativeAdFailedListener, with the AdChoices icon placed bottom right.
            adLoader = AdLoader.Builder(mainActivity, mainActivity.getString(R.string.native_ad_unit_id)).forUnifiedNativeAd(NativeAdLoadedListener(manager)).withAdListener(NativeAdFailedListener(manager)).withNativeAdOptions(NativeAdOptions.Builder().setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_RIGHT).build()).build()
            // Asks for as many native ads as R.integer.native_ads_number gives, using a request
            // built here rather than the shared adRequest.
            if (!mainActivity.isPremium()) adLoader.loadAds(AdRequest.Builder().apply {
                addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                addTestDevice(mainActivity.getString(R.string.test_device_huawei))
                addTestDevice(mainActivity.getString(R.string.test_device_huawei2))
                addTestDevice(mainActivity.getString(R.string.test_device_galaxy_s6))
            }.build(), mainActivity.resources.getInteger(R.integer.native_ads_number))
        }
    }
}
