/*
 * Hosts LauncherActivity under Robolectric and gives tests helpers to drive it. startApp supplies
 * what Android would otherwise provide and builds the activity. waitUntil and idleFor advance the
 * paused main looper so that callbacks posted by download threads and ad stubs run. listed, tap
 * and texts read the recycler list or act on it.
 */
package app.player.ads

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.prof.rssparser.Article
import com.prof.rssparser.sample.kotlin.PlayerService
import com.squareup.picasso.PicassoProvider
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/**
 * The README's start example (mvn test -Dtest=StartExample, with the feed server on): the launcher
 * activity hosted by Robolectric, printing the rows that its list shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = startApp().get()
        // This waits up to ten seconds for an adapter, and the 100 ms of looper time after it runs
        // whatever was posted meanwhile.
        waitUntil { activity.recycler_view.adapter != null }
        idleFor(100)
        println(activity.title)
        texts(activity.recycler_view).forEach { println("  $it") }
    }
}

/**
 * The host's part, which Android does and Robolectric leaves to its host: Picasso's provider, the
 * PlayerService that bindService reaches, and media that every data source plays (a minute long).
 */
fun startApp(): ActivityController<LauncherActivity> {
    // These steps come before buildActivity, because setup() takes the activity through create,
    // start and resume at once.
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    // Every source reports a 60000 ms duration and a preparation delay of 0 ms.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.setupService(PlayerService::class.java)
    // Binding to PlayerService's component now yields this already created instance's binder
    // instead of starting another service.
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlayerService::class.java), service.onBind(Intent()))
    return Robolectric.buildActivity(LauncherActivity::class.java).setup()
}

// Runs the main looper until the condition holds, while the downloads' threads work.
fun waitUntil(condition: () -> Boolean) {
    // This polls every 10 ms of wall time, for at most 10000 ms. idle() runs only tasks already
    // due, so the sleep gives worker threads time to post more.
    val end = System.currentTimeMillis() + 10000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

// Starts the app and waits for its list, then for the native ads that come half a second later.
fun listedApp(): ActivityController<LauncherActivity> = startApp().also {
    waitUntil { it.get().recycler_view.adapter != null }
    // One second of looper time is double the ads' delay, so their posted callbacks have run.
    idleFor(1000)
}

// The titles of the listed rows, in order.
fun LauncherActivity.listed() = adapter.articles.filterIsInstance<Article>().map { it.title }

/**
 * This advances the looper clock by millis and runs every task due by then, so idleFor(0) runs
 * only what is due now.
 */
fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

// Taps a view of the title's row (the row itself by default); an interstitial that opens is closed.
fun LauncherActivity.tap(title: String, view: (View) -> View = { it }) {
    idleFor(100)
    // Positions count every entry of articles, ads included. An unknown title gives -1, and a row
    // not laid out has no holder, and either way the !! throws.
    val position = adapter.articles.indexOfFirst { it is Article && it.title == title }
    view(recycler_view.findViewHolderForAdapterPosition(position)!!.itemView).performClick()
    idleFor(0)
    (ShadowDialog.getLatestDialog() as? android.app.AlertDialog)?.takeIf { it.isShowing }?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
    idleFor(0)
}

// The texts of the shown TextViews under a view, in order.
fun texts(view: View): List<String> = when {
    // A hidden or gone view drops its whole subtree.
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
