/*
 * Robolectric tests for the player screen on a listed activity, whose controller is kept so the
 * last test can destroy it. Tracks last 01:00 and stream until saved. idleFor takes milliseconds,
 * so idleFor(61000) runs past a track's end, and the sleep timer is driven the same way. Checks
 * read both the service's MediaPlayer and the drawable resource ids of the buttons.
 */
package app.player.ads

import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.view.GravityCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.getRecyclerView
import com.zdn35.music.songs.audio.spamusicandrelaxmusicsparelaxation.R
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.util.DataSource

/** The player. The list is 0 Ocean, 1 Forest, 2 ad, 3 Deep, 4 Night, 5 ad, 6 Golden (locked), 7 Calm. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1500dp")
class PlayerTest {
    /**
     * Kept so the activity can be paused, stopped and destroyed in the last test.
     */
    private val controller = listedApp()
    private val activity = controller.get()
    private val service get() = activity.playerService

    private fun title() = activity.track_title.text.toString()

    private fun id(drawable: Drawable) = shadowOf(drawable).createdFromResId

    /**
     * Opens the timer dialog, lets it show and picks its first entry, the five-minute one.
     */
    private fun startFiveMinuteTimer() {
        activity.button_timer.performClick()
        idleFor(100)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getRecyclerView().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
    }

    @Test
    fun rowTapPlaysItInThePlayer() {
        activity.tap("Ocean Waves")
        assertTrue(activity.isPlayerShown)
        assertEquals(View.VISIBLE, activity.player_holder.visibility)
        assertEquals(View.INVISIBLE, activity.recycler_view.visibility)
        assertEquals("Ocean Waves", title())
        // The track is not saved yet, so the player streams the enclosure url.
        assertEquals(DataSource.toDataSource("http://localhost:8089/ocean-waves.wav"), shadowOf(service.mediaPlayer).dataSource)
        assertTrue(service.isPlaying)
        assertEquals(R.drawable.media_favorite, id(activity.button_favorite.background))
        assertEquals(R.drawable.media_download_alpha, id(activity.button_download.background))
        // Ocean Waves has no text page, so the text button stays hidden.
        assertEquals(View.GONE, activity.button_text.visibility)
    }

    @Test
    fun lockedRowStopsTheTrackAndPlaysNothing() {
        activity.tap("Ocean Waves")
        activity.onBackPressed()
        // Golden Hour is Premium and locked for a free user, so the tap stops Ocean Waves and
        // leaves its title showing.
        activity.tap("Golden Hour")
        assertFalse(service.isPlaying)
        assertEquals("Ocean Waves", title())
    }

    @Test
    fun playButtonPausesAndPlays() {
        activity.tap("Ocean Waves")
        activity.button_play.performClick()
        assertFalse(service.isPlaying)
        assertEquals(R.drawable.media_play, id(activity.button_play.background))
        activity.button_play.performClick()
        idleFor(0)
        assertTrue(service.isPlaying)
        assertEquals(R.drawable.media_pause, id(activity.button_play.background))
    }

    @Test
    fun nextAndPreviousSkipAdsAndLockedRows() {
        // From Forest (1), forward skips the ad at 2 to Deep (3), then goes to Night (4), then
        // skips the ad at 5 and the locked Golden (6) to Calm (7).
        activity.tap("Forest Rain")
        activity.button_forward.performClick()
        assertEquals("Deep Breathing", title())
        activity.button_forward.performClick()
        activity.button_forward.performClick()
        assertEquals("Calm Mind", title())
        // Nothing follows Calm, so forward is hidden; backward skips over Golden and the ad to
        // Night, and forward shows again.
        activity.button_forward.performClick()
        assertEquals(View.INVISIBLE, activity.button_forward.visibility)
        activity.button_backward.performClick()
        assertEquals("Night Sky", title())
        assertEquals(View.VISIBLE, activity.button_forward.visibility)
    }

    @Test
    fun finishedTrackPlaysTheNextOne() {
        // Night Sky is at 4; when its minute ends, the next playable row, Calm Mind at 7, plays.
        activity.tap("Night Sky")
        idleFor(61000)
        assertEquals("Calm Mind", title())
        assertTrue(service.isPlaying)
    }

    @Test
    fun notificationActionsReachTheActivity() {
        activity.tap("Ocean Waves")
        // Each action's PendingIntent holds the service intent, and handing it to onStartCommand
        // is what the system does when the button is pressed.
        val notification = shadowOf(service).lastForegroundNotification
        fun press(label: String) {
            val action = notification.actions.first { it.title == label }
            service.onStartCommand(shadowOf(action.actionIntent).savedIntent, 0, 1)
            idleFor(0)
        }
        press("Pause")
        assertFalse(service.isPlaying)
        assertEquals(R.drawable.media_play, id(activity.button_play.background))
        press("Play")
        assertTrue(service.isPlaying)
        assertEquals(R.drawable.media_pause, id(activity.button_play.background))
        // The service only rebroadcasts Next, and the activity moves on to Forest Rain.
        press("Next")
        assertEquals("Forest Rain", title())
        // Stop resets the player, and the play button shows the play icon again.
        press("Stop")
        assertFalse(service.isPlaying)
        assertEquals(R.drawable.media_play, id(activity.button_play.background))
    }

    @Test
    fun repeatLoopsThisTrackAndTheNext() {
        activity.tap("Ocean Waves")
        activity.button_repeat.performClick()
        assertTrue(service.mediaPlayer.isLooping)
        assertEquals(R.drawable.media_repeat_on, id(activity.button_repeat.background))
        // Repeat is passed to createPlayer for the next track, so the new player keeps looping.
        activity.button_forward.performClick()
        assertTrue(service.mediaPlayer.isLooping)
        activity.button_repeat.performClick()
        assertFalse(service.mediaPlayer.isLooping)
        assertEquals(R.drawable.media_repeat, id(activity.button_repeat.background))
    }

    @Test
    fun seekBarAndTimesFollowTheTrackAndSeek() {
        activity.tap("Ocean Waves")
        // 30 s into the 60 s track is 50 percent; pausing first keeps the one-second wait from
        // moving the position.
        idleFor(30000)
        activity.button_play.performClick()
        idleFor(1000)
        assertEquals("00:30", activity.current_time.text.toString())
        assertEquals("01:00", activity.total_time.text.toString())
        assertEquals(50, activity.seekingBar_progress.progress)
        // Seeking happens on release, so the stop callback is called by hand; 25 percent of 60000
        // ms is 15000.
        activity.seekingBar_progress.progress = 25
        shadowOf(activity.seekingBar_progress).onSeekBarChangeListener.onStopTrackingTouch(activity.seekingBar_progress)
        idleFor(0)
        assertEquals(15000, service.mediaPlayer.currentPosition)
    }

    @Test
    fun textButtonShowsTheTrackPage() {
        activity.tap("Deep Breathing")
        assertEquals(View.VISIBLE, activity.button_text.visibility)
        activity.button_text.performClick()
        assertEquals(View.VISIBLE, activity.webview_id.visibility)
        assertEquals("file:///android_asset/text/deep-breath.html", shadowOf(activity.webview_id).lastLoadedUrl)
    }

    @Test
    fun sleepTimerCountsDownThenStopsPlaybackAndCloses() {
        activity.tap("Ocean Waves")
        startFiveMinuteTimer()
        // One minute into the five-minute timer the dialog shows 04:00; after the other four
        // minutes the player is reset and the activity finishes.
        idleFor(60000)
        activity.button_timer.performClick()
        assertTrue(activity.timerDialog.isShowing)
        assertEquals("04:00", activity.timerView.text.toString())
        idleFor(240000)
        assertFalse(service.isPrepared)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun timerDialogButtonCancelsTheTimer() {
        startFiveMinuteTimer()
        activity.button_timer.performClick()
        // Cancelling from the dialog restores the plain timer icon, and 400 s, past the five
        // minutes, does not close the app.
        activity.timerDialog.getActionButton(WhichButton.NEGATIVE).performClick()
        assertEquals(R.drawable.media_timer, id(activity.button_timer.background))
        idleFor(400000)
        assertFalse(activity.isFinishing)
    }

    @Test
    // Robolectric draws nothing, so the drawer's closing slide does not run: it is closed by hand.
    fun backClosesDrawerThenTextThenPlayerThenTheApp() {
        activity.tap("Deep Breathing")
        activity.button_text.performClick()
        activity.drawer_layout.openDrawer(GravityCompat.START, false)
        // With the drawer open, back only closes it, so text mode stays.
        activity.onBackPressed()
        assertTrue(activity.isTextMode)
        activity.drawer_layout.closeDrawer(GravityCompat.START, false)
        // Back from the text shows the task image again with the player still up.
        activity.onBackPressed()
        assertEquals(View.VISIBLE, activity.task_image.visibility)
        assertTrue(activity.isPlayerShown)
        // Back from the player returns to the list without finishing; the next back finishes.
        activity.onBackPressed()
        assertEquals(View.VISIBLE, activity.recycler_view.visibility)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun destroyStopsThePlayerAndLetsGoOfServiceAndReceiver() {
        activity.tap("Ocean Waves")
        // Destroying the activity stops the player, unbinds the one service connection and
        // unregisters the player broadcast receiver.
        controller.pause().stop().destroy()
        assertFalse(service.isPrepared)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        assertEquals(1, app.unboundServiceConnections.size)
        assertTrue(app.registeredReceivers.none { it.intentFilter.hasAction("com.rss.player.PLAYER_ACTION_INFORMATION") })
    }
}
