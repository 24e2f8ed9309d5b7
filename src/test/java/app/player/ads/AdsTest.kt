/*
 * Robolectric tests for what a free user and a premium user see: the banner in ad_holder,
 * native-ad rows in the list, the interstitial on a row tap, buying premium from the toolbar or
 * the drawer, and the rating dialog after repeated starts. Premium is read back as premiumForever
 * in the default preferences, and Billing.paid decides what a purchase returns.
 */
package app.player.ads

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import billing.Billing
import com.codemybrainsout.ratingdialog.RatingDialog
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.prof.rssparser.Article
import com.zdn35.music.songs.audio.spamusicandrelaxmusicsparelaxation.R
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Ads, premium and the rate dialog. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1500dp")
class AdsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A Premium-category article, used to ask isArticleLocked without taking a row from the list.
     */
    private val golden = Article().apply { category = "Premium" }

    @After
    fun unpaid() {
        // Billing's flag is shared and outlives this test instance, so it is put back after every
        // test.
        Billing.paid = false
    }

    /**
     * Indices of the native-ad rows in the adapter's mixed list.
     */
    private fun LauncherActivity.adRows() = adapter.articles.indices.filter { adapter.articles[it] is UnifiedNativeAd }

    @Test
    fun freeUserSeesBannerNativeAdsAndAnInterstitialThatResumesPlayback() {
        val activity = listedApp().get()
        assertEquals("Ad", (activity.ad_holder.getChildAt(0) as AdView).text)
        // Six articles plus two ads: index 2 comes after Ocean and Forest, and index 5 after Deep
        // and Night.
        assertEquals(listOf(2, 5), activity.adRows())

        // Row 0 is unlocked, so open pauses the track and shows the interstitial.
        activity.recycler_view.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idleFor(0)
        val interstitial = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(interstitial.isShowing)
        assertFalse(activity.playerService.isPlaying)
        // Closing the ad resumes playback, and an interstitial is loaded again for the next tap.
        interstitial.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleFor(0)
        assertTrue(activity.playerService.isPlaying)
        assertTrue(activity.adsController.admobInterstitial.isLoaded)
    }

    @Test
    fun unpaidPurchaseChangesNothingAndPremiumRowsStayLocked() {
        val activity = listedApp().get()
        // Billing.paid is false, so the callback gets false and premiumForever is never written.
        activity.toolbar.menu.performIdentifierAction(R.id.action_premium, 0)
        assertFalse(prefs().getBoolean("premiumForever", false))
        assertEquals(listOf(2, 5), activity.adRows())
        assertTrue(activity.isArticleLocked(golden))
    }

    @Test
    fun paidPurchaseRemovesAdsAndAsksForARating() {
        val activity = listedApp().get()
        // Set before the menu action so the purchase callback is told it was paid.
        Billing.paid = true
        activity.nav_view.menu.performIdentifierAction(R.id.nav_remove_ads, 0)
        assertTrue(prefs().getBoolean("premiumForever", false))
        // Ads leave the list that is already shown, not only on the next start.
        assertEquals(emptyList<Int>(), activity.adRows())
        assertEquals(android.view.View.GONE, activity.ad_holder.visibility)
        assertTrue((ShadowDialog.getLatestDialog() as RatingDialog).isShowing)
    }

    @Test
    fun premiumUserGetsNoAdsNorRemoveAdsAndNoLocks() {
        // Premium is stored before the activity starts, as after an earlier purchase.
        prefs().edit().putBoolean("premiumForever", true).commit()
        val activity = listedApp().get()
        assertEquals(0, activity.ad_holder.childCount)
        assertEquals(emptyList<Int>(), activity.adRows())
        assertFalse(activity.nav_view.menu.findItem(R.id.nav_remove_ads).isVisible)
        assertFalse(activity.isArticleLocked(golden))
    }

    @Test
    fun rateDialogComesAtTheFourthStartAndItsFormSendsAnEmail() {
        // Three starts show no dialog; the fourth is the first to show the rating dialog.
        repeat(3) { startApp() }
        assertNull(ShadowDialog.getLatestDialog())
        val activity = startApp().get()
        val dialog = ShadowDialog.getLatestDialog() as RatingDialog
        // A low rating with feedback text; submitting the form starts a chooser whose wrapped
        // intent is the email.
        dialog.ratingBarView.rating = 2f
        dialog.findViewById<EditText>(com.codemybrainsout.ratingdialog.R.id.dialog_rating_feedback)!!.setText("More rain, please")
        dialog.formSumbitTextView.performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto:feedback@example.com", email.dataString)
        assertEquals("More rain, please", email.getStringExtra(Intent.EXTRA_TEXT))
    }

    /**
     * The default preferences file, the package name plus _preferences, where premiumForever is
     * checked.
     */
    private fun prefs() = app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE)
}
