/*
 * Robolectric tests for getting the feed. A first start downloads it, lists it and keeps it as
 * en_rss in filesDir, and a later start lists that cache at once. An offline start uses the cache
 * or alerts and closes, and a broken or failed feed shows why. Search and the drawer's queries and
 * links run on an already listed app.
 */
package app.player.ads

import android.content.Intent
import android.net.ConnectivityManager
import androidx.appcompat.app.AlertDialog
import com.zdn35.music.songs.audio.spamusicandrelaxmusicsparelaxation.R
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Start, offline start, a broken feed, search and the drawer. */
@RunWith(RobolectricTestRunner::class)
class FeedTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The cache file; tests seed, break or block it before the activity starts.
     */
    private val feed = File(app.filesDir, "en_rss")
    /**
     * All six titles, in feed order.
     */
    private val titles = listOf("Ocean Waves", "Forest Rain", "Deep Breathing", "Night Sky", "Golden Hour", "Calm Mind")

    // A snackbar that is still shown when a test ends stays current in the Snackbar manager, which
    // outlives the test, and the next test's snackbar can be lost behind it: let it time out and close.
    @After
    fun closeSnackbar() = idleFor(4000)

    /**
     * Robolectric's connectivity shadow then reports no active network, which the app takes as
     * offline.
     */
    private fun goOffline() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    @Test
    fun startDownloadsAndListsTheFeedThenListsTheCacheAtOnce() {
        val activity = startApp().get()
        // The list appears only after the download and parse finish, so the test waits for the
        // adapter.
        waitUntil { activity.recycler_view.adapter != null }
        assertEquals(titles, activity.listed())
        assertEquals(android.view.View.GONE, activity.progressBar.visibility)
        assertTrue(feed.readText().contains("<title>Calm Mind</title>"))

        // The cache now exists, so the second start lists without waiting.
        val again = startApp().get()
        assertEquals(titles, again.listed())
    }

    @Test
    fun offlineWithoutCacheAlertsAndCloses() {
        goOffline()
        val activity = startApp().get()
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        // The first text in the dialog's view tree is its title.
        assertEquals(activity.getString(R.string.alert_title), texts(alert.window!!.decorView).first())
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { activity.isFinishing }
    }

    @Test
    fun offlineWithCacheListsItAndSaysOffline() {
        // Seeds the cache with the feed file from the test data.
        File("stubs/feed/rss.xml").copyTo(feed)
        goOffline()
        val activity = startApp().get()
        waitUntil { texts(activity.window.decorView).contains(activity.getString(R.string.snack_offline)) }
        assertEquals(titles, activity.listed())
    }

    @Test
    fun brokenFeedShowsItsErrorInASnackbar() {
        // The unclosed channel makes the pull parser throw, so ArticlesViewModel sets errorMessage
        // and never articles, and the adapter stays null.
        feed.writeText("<rss><channel></rss>")
        val activity = startApp().get()
        waitUntil { texts(activity.window.decorView).any { it.startsWith("expected: /channel read: rss") } }
        assertNull(activity.recycler_view.adapter)
    }

    @Test
    fun failedFeedDownloadWithoutCacheSaysWhy() {
        // A directory at en_rss.part makes the feed download fail, and the message names that
        // path.
        File(app.filesDir, "en_rss.part").mkdirs()
        val activity = startApp().get()
        waitUntil { texts(activity.window.decorView).any { it.contains("en_rss.part") } }
        assertEquals(android.view.View.GONE, activity.progressBar.visibility)
    }

    @Test
    fun searchFiltersOnTitleOrCategory() {
        val activity = listedApp().get()
        // Matching ignores case: "rain" hits only the title Forest Rain, and "meditation" hits
        // only the categories of Deep Breathing and Calm Mind.
        activity.searchView.setQuery("rain", false)
        assertEquals(listOf("Forest Rain"), activity.listed())
        activity.searchView.setQuery("meditation", false)
        assertEquals(listOf("Deep Breathing", "Calm Mind"), activity.listed())
        // An empty query lists everything again.
        activity.searchView.setQuery("", false)
        assertEquals(titles, activity.listed())
    }

    @Test
    fun drawerRunsItsQueriesAndOpensLinks() {
        val activity = listedApp().get()
        val menu = activity.nav_view.menu
        // nav_app5 narrows the list to two rows, and nav_app1 brings back all six.
        menu.performIdentifierAction(R.id.nav_app5, 0)
        assertEquals(listOf("Ocean Waves", "Forest Rain"), activity.listed())
        menu.performIdentifierAction(R.id.nav_app1, 0)
        assertEquals(titles, activity.listed())

        // Share wraps its text in a chooser, rate opens the store page for this package, privacy
        // opens the privacy_link string, and all-apps starts an ACTION_VIEW.
        menu.performIdentifierAction(R.id.nav_share, 0)
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=" + activity.packageName))
        menu.performIdentifierAction(R.id.nav_rate, 0)
        assertEquals("market://details?id=" + activity.packageName, shadowOf(activity).nextStartedActivity.dataString)
        menu.performIdentifierAction(R.id.nav_privacy, 0)
        assertEquals(activity.getString(R.string.privacy_link), shadowOf(activity).nextStartedActivity.dataString)
        menu.performIdentifierAction(R.id.nav_all_apps, 0)
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
    }
}
