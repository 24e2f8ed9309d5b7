/*
 * Robolectric tests for favourites and downloads, each on a fresh listed activity, checking both
 * the buttons and what is kept. Favourites are keys in a string set under FAVORITES_SET in the
 * default preferences. Downloads are files in dirPath named by the key, such as ocean-waves, so
 * both survive a new activity.
 */
package app.player.ads

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.zdn35.music.songs.audio.spamusicandrelaxmusicsparelaxation.R
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.item_article.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Favourites and downloads, from the player and from a row. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1500dp")
class DownloadsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity.
     */
    private val activity = listedApp().get()

    /**
     * Runs a drawer item's query, then returns the titles now listed.
     */
    private fun LauncherActivity.listed(query: Int): List<String?> {
        nav_view.menu.performIdentifierAction(query, 0)
        return listed()
    }

    @Test
    fun favouritesToggleFromPlayerAndRowAndAreKept() {
        activity.tap("Ocean Waves")
        activity.button_favorite.performClick()
        activity.onBackPressed()
        // The lambda picks the view inside the row to tap; without it the row itself is tapped and
        // the player opens.
        activity.tap("Calm Mind") { it.row_favorite }
        // Two taps on Forest Rain add it and then remove it, leaving Ocean and Calm.
        activity.tap("Forest Rain") { it.row_favorite }
        activity.tap("Forest Rain") { it.row_favorite }
        val kept = activity.getSharedPreferences(activity.packageName + "_preferences", Context.MODE_PRIVATE)
        assertEquals(setOf("ocean-waves", "calm-mind"), kept.getStringSet("FAVORITES_SET", null))
        assertEquals(listOf("Ocean Waves", "Calm Mind"), activity.listed(R.id.nav_app2))

        val restarted = listedApp().get()
        assertEquals(listOf("Ocean Waves", "Calm Mind"), restarted.listed(R.id.nav_app2))
    }

    @Test
    fun downloadsFromRowAndPlayerThenAsksBeforeDeleting() {
        val forest = File(activity.dirPath, "forest-rain")
        activity.tap("Forest Rain") { it.row_download }
        // The download does not finish within the tap, so the test polls for the file.
        waitUntil { forest.exists() }
        activity.tap("Ocean Waves")
        activity.button_download.performClick()
        assertEquals(View.VISIBLE, activity.button_progressbar.visibility)
        waitUntil { activity.button_progressbar.visibility == View.GONE }
        assertEquals(R.drawable.media_tick, shadowOf(activity.button_download.background).createdFromResId)
        // The saved file must match the served file byte for byte.
        assertEquals(File("stubs/feed/ocean-waves.wav").readBytes().toList(), File(activity.dirPath, "ocean-waves").readBytes().toList())
        activity.onBackPressed()
        assertEquals(listOf("Ocean Waves", "Forest Rain"), activity.listed(R.id.nav_app4))

        activity.tap("Forest Rain")
        // Once the file is saved, the player is given the local path rather than the enclosure
        // url.
        assertEquals(DataSource.toDataSource(forest.path), shadowOf(activity.playerService.mediaPlayer).dataSource)
        activity.onBackPressed()
        // Tapping the tick of a downloaded row asks first, and only the positive button deletes
        // the file.
        activity.tap("Forest Rain") { it.row_download }
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        assertFalse(forest.exists())
    }

    @Test
    fun failedDownloadGivesTheButtonBack() {
        // A directory at ocean-waves.part blocks the download so that it fails.
        File(activity.dirPath, "ocean-waves.part").mkdirs()
        activity.tap("Ocean Waves")
        activity.button_download.performClick()
        waitUntil { activity.button_download.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.button_progressbar.visibility)
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast())
    }
}
