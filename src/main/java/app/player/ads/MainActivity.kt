/*
 * Runs the main screen of an audio player built over an RSS feed. It loads the feed from a cached
 * file or downloads it, lists the articles, and drives a bound PlayerService through play, pause,
 * next, previous, repeat, seeking and a sleep timer. Articles flow from the view model's LiveData
 * into a freshly built ArticleAdapter. That adapter may be filtered by a fixed category and by
 * search queries, which the navigation drawer also submits. Shared fields such as
 * pressedItemPosition, isLastPosition, article and the premium flags tie list navigation, button
 * images and ad insertion together. onCreate must run first, since it sets up the preferences,
 * service binding, receiver and progress updater that onDestroy tears down.
 */
package app.player.ads

import android.app.SearchManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.codemybrainsout.ratingdialog.RatingDialog
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.prof.rssparser.Article
import com.prof.rssparser.sample.kotlin.PlayerService
import com.squareup.picasso.Picasso
import com.zdn35.music.songs.audio.spamusicandrelaxmusicsparelaxation.R
import kotlinx.android.synthetic.main.activity_main.*

import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Abstract base for the screen. A subclass supplies content through initContent, which onCreate
 * calls after preferences, the download directory and the downloader are ready but before the list
 * observers are attached.
 */
@Suppress("ControlFlowWithEmptyBody", "BooleanMethodIsAlwaysInverted", "LoggingSimilarMessage")
abstract class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, SearchView.OnQueryTextListener {

    /**
     * Created lazily on first access and scoped to this activity. Its articles and errorMessage
     * LiveData feed the list and the snackbar.
     */
    val viewModel by viewModels<ArticlesViewModel>()
    /**
     * Replaced by a new instance each time the article state arrives or a query changes, so
     * methods must read it fresh rather than keep a reference. ::adapter.isInitialized guards
     * callers that may run before the first list arrives.
     */
    lateinit var adapter: ArticleAdapter
    /**
     * The article currently loaded in the player. playBtn, showText, addRemoveFavorites,
     * downloadDeleteFile, showDeleteDialog and updateButtonStates read it and throw if
     * playArticleAt or another setter has not assigned it yet.
     */
    lateinit var article: Article
    /**
     * Assigned only when the service connection is established. Methods that call it without
     * checking isServiceBound throw if the binding has not completed.
     */
    lateinit var playerService: PlayerService
    /**
     * True while the player view replaces the list. showArticleList clears it, and onBackPressed
     * uses it to return to the list before closing the app.
     */
    var isPlayerShown = false

    /**
     * Built during construction with the activity itself. Its nativeAds list is what
     * insertAdsInListItems cycles through.
     */
    var adsController = AdManager(this)
    /**
     * Handler() binds to the looper of the thread that creates the activity. It runs the progress
     * updater, and onDestroy removes that callback from it.
     */
    var handler = Handler()

    // Set when the next/previous search reaches the end of the list
    var isLastPosition = false

    /**
     * When true, playArticleAt only pauses the audio and leaves the article, title, image and
     * buttons unchanged.
     */
    var isPressedArticleLocked = false

    /**
     * Directory from DownloadFiles. The cached feed, downloaded audio files and every existence
     * check use it.
     */
    lateinit var dirPath: String

    //*** Flags for premium entry
    private val premiumForeverKey = "premiumForever"
    private val premiumSubscriptionKey = "premiumSubscription"
    /**
     * Loaded from preferences in onCreate. If either flag is true, isPremium returns true without
     * looking at the deadline.
     */
    var isPremiumForever = false
    var isPremiumSubscription = false

    //*** Store names
    private val storeGoogle = "google"
    /**
     * Compared with R.string.storeName. Only the google store gets the rating dialog and the
     * all-apps and privacy drawer entries, while the huawei store hides the premium menu action.
     */
    private val storeHuawei = "huawei"

    /**
     * Name of the file in dirPath that the feed is downloaded to and that parseCachedRss reads.
     */
    private val rssFileName = "en_rss"

    /**
     * Set once the cached feed has been handed to the view model. After that, a download
     * completion or error is ignored, so the feed is not parsed twice and the list is not replaced
     * by an error.
     */
    var isRssCached = false

    /**
     * Passed to the player on every createPlayer call and toggled by setRepeatOn. onCreate starts
     * it from the same bool resource that hides the repeat button.
     */
    private var isRepeatOn = false
    /**
     * Set by playerConnection and cleared on disconnect and in onDestroy. updateBufferingUi and
     * the seek bar check it before touching the service.
     */
    var isServiceBound = false

    /**
     * Created and first posted in onCreate. onDestroy relies on it being non-null when it removes
     * it from handler.
     */
    var seekUpdater: Runnable? = null

    /**
     * Null means no sleep timer is running. showTimerDialog uses that to choose between the
     * duration list and the cancel dialog; the cancel button and onDestroy cancel it.
     */
    private var timer: CountDownTimer? = null
    /**
     * Built once in onCreate and reused. It is shown instead of the duration list while a timer
     * runs.
     */
    lateinit var timerDialog: MaterialDialog
    lateinit var timerView: TextView

    /**
     * True while the web view shows the article's html text in place of the image. showText,
     * playArticleAt and onBackPressed switch it.
     */
    var isTextMode = false

    //*** SharedPreferences
    lateinit var pref: SharedPreferences

    //*** Actions for premium buttons
    var premium: PremiumHelper? = null

    /**
     * NO_POSITION means no item is pressed; nextBtn does nothing in that state.
     */
    var pressedItemPosition = RecyclerView.NO_POSITION

    /**
     * Copied from pressedItemPosition whenever next or previous plays a new item. In this class it
     * is only logged.
     */
    var previousPressedPosition = RecyclerView.NO_POSITION

    companion object {
        //*** TAG for logs
        private const val TAG = "ZDNPLX_MAIN"
    }

    /**
     * Assigned in onCreateOptionsMenu, so submitSearch throws if a drawer item is chosen before
     * the options menu exists.
     */
    lateinit var searchView: SearchView
    /**
     * Keys are guid, then title, then "undefined", the same names used for downloads and text
     * files. Every change is written back to preferences.
     */
    var favorites: MutableSet<String> = mutableSetOf()

    /**
     * Called once from onCreate, before the LiveData observers are attached.
     */
    abstract fun initContent()

    /**
     * Sets the theme before super.onCreate so the no-action-bar style applies to the window. It
     * then wires preferences, downloader, service binding, list, drawer, observers, receiver and
     * feed loading, in that order.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        premium = PremiumHelper(this)

        // Read first because isPremium, used later in this method for the drawer, depends on the
        // flags loaded here.
        pref = getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE)
        isPremiumForever = pref.getBoolean(premiumForeverKey, false)
        isPremiumSubscription = pref.getBoolean(premiumSubscriptionKey, false)
        // Work on a copy: the set returned by SharedPreferences must not be modified
        favorites = pref.getStringSet("FAVORITES_SET", mutableSetOf())!!.toMutableSet()

        dirPath = DownloadFiles.getDirName(this)

        // Must be initialized before the feed download further down and before any audio download
        // in downloadDeleteFile.
        PRDownloader.initialize(applicationContext, PRDownloaderConfig.newBuilder()
                .setDatabaseEnabled(true)
                .build())

        initContent()

        // Ad loading is deferred by 500 ms through AdLoadRunnable instead of running inside
        // onCreate.
        Handler().postDelayed(AdLoadRunnable(adsController), 500L)

        // Bind player service
        Intent(this, PlayerService::class.java).also { intent ->
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE)
        }


        // Countdown timer
        timerDialog = MaterialDialog(this).apply {
            // While a timer runs, this dialog is the way to stop it. Cancelling also resets the
            // timer button image and clears timer, so the next tap shows the duration list again.
            title(R.string.timer_dialog_title)
            customView(R.layout.dialog_countdown)
            negativeButton(R.string.timer_dialog_negative) {
                timer?.cancel()
                this@MainActivity.button_timer.background = this@MainActivity.getDrawable(R.drawable.media_timer)
                timer = null
            }
        }


        // RecyclerView
        recycler_view.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recycler_view.itemAnimator = androidx.recyclerview.widget.DefaultItemAnimator()
        // Tells RecyclerView that its own size does not change with adapter contents, so content
        // updates do not resize the view.
        recycler_view.setHasFixedSize(true)

        // Divider
        recycler_view.addItemDecoration(
                DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        )


        // Toolbar
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)


        // Drawer for navigation panel
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        // Links the drawer to the toolbar's navigation icon. syncState draws the icon for the
        // drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()

        // Navigation drawer item clicks
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)


        // *** Observe articles from the view model and send them to the adapter ***
        viewModel.articles.observe(this, { articleState ->
            if (articleState != null) {
                // A non-empty mainFilter keeps only Article items whose category contains it,
                // ignoring case; all other item types are dropped.
                adapter = if (getString(R.string.mainFilter).isNotEmpty()) {
                    // Example: with a mainFilter of "sleep", an article with category "Deep Sleep"
                    // is kept. One with a null category is dropped, because null is compared as an
                    // empty string.
                    ArticleAdapter(articleState.articles.filter {
                        it is Article && (it.category ?: "").contains(getString(R.string.mainFilter), true)
                    } as MutableList<Any>, this)
                } else {
                    // Without a filter, the state's list is passed as is; the cast does not copy
                    // it.
                    ArticleAdapter(articleState.articles as MutableList<Any>, this)
                }
                recycler_view.adapter = adapter
                adapter.notifyDataSetChanged()
                // The loading spinner is hidden as soon as any article state arrives.
                progressBar.visibility = View.GONE
            }
        })

        viewModel.errorMessage.observe(this, { errorMessage ->
            errorMessage?.let {
                Snackbar.make(root_layout, errorMessage, Snackbar.LENGTH_LONG).show()
                // Clearing the value keeps the same message from showing again when a new observer
                // receives the last value, for example after the activity is recreated.
                viewModel.errorMessage.value = null          // clear error message after show
            }
        })


        // Handle repeat button
        isRepeatOn = resources.getBoolean(R.bool.hideSeekingBarAndRepeatBtn)
        // When this resource hides the seek bar and repeat button, repeat is also switched on by
        // the assignment just above.
        if (resources.getBoolean(R.bool.hideSeekingBarAndRepeatBtn)) {
            seek_holder.visibility = View.INVISIBLE
            button_repeat.visibility = View.GONE
        } else {
            seek_holder.visibility = View.VISIBLE
            button_repeat.visibility = View.VISIBLE
        }


        // *** Set listener for seek_holder progress bar
        seekingBar_progress.setOnSeekBarChangeListener(seekBarListener )

        // Start the progress updater
        seekUpdater = ProgressUpdater(this)
        // The first run comes one second after creation. The runnable is kept in seekUpdater so
        // onDestroy can remove it.
        handler.postDelayed(seekUpdater!!, 1000)


        // Broadcast receiver
        registerReceiver(playerActionReceiver, IntentFilter("com.rss.player.PLAYER_ACTION_INFORMATION").apply {
            priority = 5
        })

        // Show rate dialog
        showRateDialog(4)

        // Check if rss cached
        if (DownloadFiles.isExists(dirPath, rssFileName))
            // A feed cached by an earlier run is shown first, whether or not the network is
            // available.
            parseCachedRss()


        // Download rss content from given link in strings and save to dirPath as rssFileName
        if (isNetworkConnected()) {
            // The fresh feed is written to the same path as the cache. It is parsed now only if no
            // cache was parsed at start; otherwise the list already on screen stays.
            val rssUrl = getString(R.string.rss_url)
            PRDownloader.download(rssUrl , dirPath , rssFileName).build().start(object :
                OnDownloadListener {
                override fun onDownloadComplete() {
                    Log.d(TAG, "onDownloadComplete: rss file cached")
                    // Parse cached rss file
                    if (!isRssCached)
                        parseCachedRss()
                }

                override fun onError(error: Error?) {
                    // Without a cached file nothing is listed, so the error is shown instead
                    if (!isRssCached) {
                        progressBar.visibility = View.GONE
                        // A null message is skipped by the errorMessage observer, leaving only the
                        // hidden spinner.
                        viewModel.errorMessage.value = error?.message
                    }
                }
            })

        } else {
            // No internet connection and no cached rss file: tell the user and close the app
            if (!DownloadFiles.isExists(dirPath , rssFileName)) {
                // setCancelable(false) means the dialog can only be left through the button, which
                // finishes the activity.
                AlertDialog.Builder(this)
                        .setMessage(R.string.alert_message)
                        .setTitle(R.string.alert_title)
                        .setCancelable(false)
                        .setPositiveButton(R.string.alert_positive) { _, _ ->
                            finish()
                        }
                        .create()
                        .show()
            }
            Log.d(TAG, "no Inernet")
        }

        // Both run whatever the network state. showOfflineMessage shows its snackbar only when
        // offline, and showArticleList makes the list visible before anything plays.
        showOfflineMessage()
        showArticleList()

        // *** Setup navigation drawer
        val navigationView: NavigationView = findViewById(R.id.nav_view)
        val navMenu = navigationView.menu
        if (getString(R.string.storeName) != storeGoogle) {
            navMenu.findItem(R.id.nav_all_apps).isVisible = false
            navMenu.findItem(R.id.nav_privacy).isVisible = false
        }
        // isPremium is also true during the free period before the deadline, so the remove-ads
        // entry is hidden then too.
        if (isPremium()) {
            navMenu.findItem(R.id.nav_remove_ads).isVisible = false
        }
    }


    /**
     * The binder is cast to PlayerService.PlayerBinder, so a different binder type would throw
     * here.
     */
    private val playerConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as PlayerService.PlayerBinder
            playerService = binder.getService()
            isServiceBound = true
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            isServiceBound = false
        }
    }


    private val seekBarListener = object :
        SeekBar.OnSeekBarChangeListener {
        // Nothing happens while the thumb is dragged; the position is applied only when the touch
        // ends.
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            if (isServiceBound) {
                var totalDuration = 0
                if (playerService.isInitialized)
                    totalDuration = playerService.mediaPlayer.duration
                // Progress is a percentage of the track length in whole seconds, cut to a whole
                // second. Example: progress 50 with a duration of 185500 ms gives 185500/1000 =
                // 185, half of that is 92.5, cut to 92, so the seek is to 92000 ms. Before the
                // player is initialized the duration stays 0 and no seek is made.
                val currentDuration = (seekBar.progress.toDouble() / 100 * (totalDuration / 1000)).toInt() * 1000
                if (playerService.isInitialized)
                    playerService.mediaPlayer.seekTo(currentDuration)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)

        // Get the SearchView and set the searchable configuration
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val menuItem = menu.findItem(R.id.search)
        searchView = menuItem.actionView as SearchView

        // Binds the search view to this activity's searchable configuration. Text changes come
        // back through onQueryTextChange, registered on the next line.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))

        searchView.setOnQueryTextListener(this)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The premium action is hidden only for the huawei store; every other store shows it.
        val removeAdsItem = menu.findItem(R.id.action_premium)
        if (getString(R.string.storeName) == storeHuawei) {
            removeAdsItem.isVisible = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_premium -> premium?.buyPremium()
        }

        // Returns the default result so that items not handled here, such as the drawer toggle,
        // keep their normal handling.
        return super.onOptionsItemSelected(item)
    }


    /**
     * Every text change rebuilds the adapter from the latest article state. Ads are stripped, the
     * main filter is applied, then the query filter, and the pressed position is reset because the
     * indexes no longer match.
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        Log.d(TAG, "newText = $newText")

        viewModel.articles.observe(this, { articleState ->
            if (articleState != null) {

                // Remove previously inserted ads from the list
                var articles = articleState.articles as MutableList<Any>
                // The cast does not copy, so ad items are removed from the state's own list as
                // well.
                articles.removeAll { it is UnifiedNativeAd }

                // Preprocess articles depending on filter constant in strings.xml
                if (getString(R.string.mainFilter).isNotEmpty()) {
                    // Filters articleState.articles again; the ads were just removed from that
                    // same list, so none come back here.
                    articles = articleState.articles.filter {
                        it is Article && (it.category ?: "").contains(getString(R.string.mainFilter), true)
                    } as MutableList<Any>
                }

                // Two drawer labels act as special queries: one shows only downloaded files and
                // one only favorites, both keyed by guid, then title, then "undefined".
                val filteredArticles = if (TextUtils.isEmpty(newText)) {
                    // Clear filter
                    articles
                } else if (newText.equals(getString(R.string.drawer_app4), false)) {
                    // Filter only downloaded files
                    articles.filter { it is Article && DownloadFiles.isExists(dirPath , it.guid ?: it.title ?: "undefined") } as MutableList<Any>
                } else if (newText.equals(getString(R.string.drawer_app2), false)) {
                    // Filter only favorites
                    articles.filter { it is Article && favorites.contains(it.guid ?: it.title ?: "undefined") } as MutableList<Any>
                } else {
                    // The two drawer labels above must match exactly, including case. Any other
                    // text keeps articles whose category or title contains it, ignoring case. For
                    // example, "rain" keeps a title "Rain Sounds" or a category "Rainforest".
                    articles.filter { a ->
                        a is Article && ((a.category ?: "").contains(newText!!, true) || a.title!!.contains(newText, true))
                    } as MutableList<Any>
                }

                // Create adapter with filtered items
                adapter = ArticleAdapter(filteredArticles, this)
                // Positions from the old list do not fit the new one. nextBtn does nothing until
                // an item is pressed again.
                pressedItemPosition = RecyclerView.NO_POSITION
                recycler_view.adapter = adapter
                adapter.notifyDataSetChanged()
                showArticleList()
            }
        })


        logPressedPositions()

        // Ads are interleaved again into whatever adapter is current when this line runs; premium
        // users get no ads.
        insertAdsInListItems()
        return true
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        Log.d(TAG, "query = $query")
        // Returning false leaves submit handling to the search view; filtering already happens on
        // each text change.
        return false
    }


    /**
     * Entries 1 to 7 become searches: entry 1 clears the filter, entries 2 and 4 trigger the
     * favorites and downloaded filters in onQueryTextChange, and the rest search for a tag string.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_app1 -> submitSearch("")
            R.id.nav_app2 -> submitSearch(getString(R.string.drawer_app2))
            R.id.nav_app3 -> submitSearch(getString(R.string.premium_tag))
            R.id.nav_app4 -> submitSearch(getString(R.string.drawer_app4))
            R.id.nav_app5 -> submitSearch(getString(R.string.nav5_tag))
            R.id.nav_app6 -> submitSearch(getString(R.string.nav6_tag))
            R.id.nav_app7 -> submitSearch(getString(R.string.nav7_tag))
            R.id.nav_remove_ads -> {
                premium?.buyPremium()
            }
            R.id.nav_share -> {
                // The text is the share message, a blank line, then the app link with this package
                // name appended. It is null only if premium is null.
                val shareText = premium?.let {
                    it.activity.getString(R.string.share_text) + " \n\n" +
                            it.activity.getString(R.string.http_app_link) + it.activity.packageName
                }
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, shareText)
                    type = "text/plain"
                }
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_chooser_text)))

            }
            R.id.nav_rate -> {
                val i = Intent(Intent.ACTION_VIEW).apply {
                    // The rate link is the market link with this package name appended.
                    data = Uri.parse(premium?.let {
                        it.activity.getString(R.string.market_rate_link) + it.activity.packageName
                    })
                }
                startActivity(i)
            }

            R.id.nav_all_apps -> {
                val i = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(getString(R.string.market_all_apps_link))
                }
                startActivity(i)
            }

            R.id.nav_privacy -> {
                val i = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(getString(R.string.privacy_link))
                }
                startActivity(i)
            }
        }

        // Every selection, handled or not, closes the drawer and is reported as handled.
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    @Suppress("UNUSED_PARAMETER")
    fun nextBtn(view: View?) {
        // Marks the change as user-driven for the adapter and the service before moving. At the
        // end of the list, pressedItemPosition still moves to the last index, but nothing plays
        // and the forward button is hidden. Example: with 5 items, pressed position 2 and an ad at
        // 3, playback moves to 4.
        adapter.isUserScrolling = true
        playerService.isTrackChanged = false
        if (pressedItemPosition != RecyclerView.NO_POSITION) {
            val newPosition = getNextPosition(pressedItemPosition)
            pressedItemPosition = newPosition
            if (!isLastPosition) {
                previousPressedPosition = pressedItemPosition       // To prevent ArticleAdapter rebind bug
                Log.d(TAG, "nextBtn newPosition=$pressedItemPosition")
                playArticleAt(pressedItemPosition)
                button_backward.visibility = View.VISIBLE

            } else {
                button_forward.visibility = View.INVISIBLE
            }
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun previousBtn(view: View?) {
        // Unlike nextBtn, this also runs with NO_POSITION. getPreviousPosition(-1) returns 0 and
        // flags the end, so only the backward button is hidden and nothing plays.
        adapter.isUserScrolling = true
        playerService.isTrackChanged = false
        if (adapter.articles.size > 0) {
            val newPosition = getPreviousPosition(pressedItemPosition)
            pressedItemPosition = newPosition
            if (!isLastPosition) {
                previousPressedPosition = pressedItemPosition
                Log.d(TAG, "previousBtn newPosition=$pressedItemPosition")
                playArticleAt(pressedItemPosition)
                button_forward.visibility = View.VISIBLE
            } else {
                button_backward.visibility = View.INVISIBLE
            }
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun playBtn(view: View?) {
        Log.d(TAG, "playBtn")
        logPressedPositions()
        // The resume branch starts the service with the shown title and calls createPlayer for the
        // current article. That needs article to be set, otherwise the lateinit access throws.
        if (playerService.isPlaying) {
            playerService.pausePlayer()
            button_play.background = resources.getDrawable(R.drawable.media_play, null)
        } else {
            playerService.startPlayerWithTitle(track_title.text.toString())
            playerService.createPlayer(article, dirPath, isRepeatOn)
            button_play.background = resources.getDrawable(R.drawable.media_pause, null)
            updateBufferingUi()
        }
    }

    fun setRepeatOn(v: View) {
        Log.d(TAG, "setRepeatOn")
        if (isRepeatOn) {
            isRepeatOn = false
            button_repeat.background = getDrawable(R.drawable.media_repeat)
        } else {
            isRepeatOn = true
            button_repeat.background = getDrawable(R.drawable.media_repeat_on)
        }
        // The flag is kept on the service for later players and applied at once to an initialized
        // player through isLooping.
        playerService.isRepeat = isRepeatOn
        if (playerService.isInitialized) {
            playerService.mediaPlayer.isLooping = isRepeatOn
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun showText(view: View?) {
        // The html file is looked up in assets/text under the same guid, title or "undefined"
        // name.
        if (isTextMode) {
            isTextMode = false
            task_image.visibility = View.VISIBLE
            webview_id.visibility = View.GONE
        } else {
            isTextMode = true
            task_image.visibility = View.GONE
            webview_id.visibility = View.VISIBLE
            val name = article.guid ?: article.title ?: "undefined"
            webview_id.loadUrl("file:///android_asset/text/$name.html")
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun showTimerDialog(view: View?) {
        // Indexes 0 to 4 pick fixed durations, and any other index leaves time at 0. The timer
        // ticks every 1000 and reports through SleepTimerHost.
        if (timer == null) {
            MaterialDialog(this).show {
                title(R.string.timer_dialog_title)
                listItemsSingleChoice(R.array.timer_dialog_array) { _, index, text ->
                    Log.d(TAG, "Selected item $text at index $index")
                    var time = 0L
                    when (index) {
                        0 -> time = 300000L
                        1 -> time = 900000L
                        2 -> time = 1800000L
                        3 -> time = 2700000L
                        4 -> time = 3600000L
                    }
                    timer = SleepTimer(SleepTimerHost(this@MainActivity), time, 1000L)
                    timer?.start()
                }
            }
        } else {
            timerDialog.show()
        }
        // The pressed image is set whether the list or the cancel dialog is shown; only the cancel
        // button resets it.
        button_timer.background = getDrawable(R.drawable.media_timer_pressed)
    }

    fun addRemoveFavorites(view: View?) {
        Log.d(TAG, "addRemoveFavorites")
        val name = article.guid ?: article.title ?: "undefined"
        // The key is guid, then title, then "undefined", the same key the favorites filter in
        // onQueryTextChange uses.
        if (favorites.contains(name)) {
            Toast.makeText(this, "File was removed from Favorites", Toast.LENGTH_SHORT).show()
            favorites.remove(name)
            button_favorite.background = getDrawable(R.drawable.media_favorite)
        } else {
            Toast.makeText(this, "File was added to Favorites", Toast.LENGTH_SHORT).show()
            favorites.add(name)
            button_favorite.background = getDrawable(R.drawable.media_favorite_fill)
        }
        // Store a copy so the preferences notice the change
        pref.edit().putStringSet("FAVORITES_SET", favorites.toMutableSet()).apply()
        // Redraws the list so the items reflect the new favorite state.
        adapter.notifyDataSetChanged()
    }

    fun downloadDeleteFile(v: View) {
        Log.d(TAG, "downloadDeleteFile")
        val name = article.guid ?: article.title ?: "undefined"
        // An existing file opens the delete dialog; otherwise the file is downloaded from
        // audio. A null audio means nothing happens.
        if (DownloadFiles.isExists(dirPath, name)) {
            showDeleteDialog()
        } else {
            // The file is saved in dirPath under DownloadFiles.getFileName(name). On completion
            // the button shows a tick and the list is redrawn; on error the button returns with
            // its previous image.
            val url = article.audio
            if (url != null) {
                PRDownloader.download(url, dirPath, DownloadFiles.getFileName(name)).build()
                        .setOnStartOrResumeListener {
                            button_progressbar.visibility = View.VISIBLE
                            button_download.visibility = View.GONE
                        }
                        .setOnPauseListener { }
                        .setOnProgressListener { }
                        .start(object : OnDownloadListener {
                            override fun onDownloadComplete() {
                                Log.d(TAG, "onDownloadComplete fileName = $name")
                                button_progressbar.visibility = View.GONE
                                button_download.background = getDrawable(R.drawable.media_tick)
                                button_download.visibility = View.VISIBLE
                                adapter.notifyDataSetChanged()
                            }

                            override fun onError(error: Error?) {
                                Log.d(TAG, "onError fileName = $name: ${error?.message}")
                                Toast.makeText(this@MainActivity, "Download failed", Toast.LENGTH_SHORT).show()
                                button_progressbar.visibility = View.GONE
                                button_download.visibility = View.VISIBLE
                            }
                        })
            }
        }
    }

    /**
     * Pads to two digits: 7 gives "07" and 12 gives "12".
     */
    fun formatTwoDigits(value: Long) = if (value >= 10) "$value" else "0$value"

    /**
     * Moves forward and skips ads and locked articles by recursion. At or past the last index, or
     * with a negative position, it returns the last index and sets isLastPosition, even if that
     * item is an ad or locked. Example: with 6 items, position 1, and items 2 and 3 locked, it
     * recurses from 2 to 3 to 4 and returns 4.
     */
    private fun getNextPosition(position: Int): Int {
        val nextPosition = if (position >= 0 && position < adapter.articles.size - 1) {
            isLastPosition = false
            position + 1
        } else {
            isLastPosition = true
            adapter.articles.size - 1
        }

        Log.d(TAG, "getNextPosition nextPosition=$nextPosition")
        val item = adapter.articles[nextPosition]
        return if (item !is UnifiedNativeAd && !isArticleLocked(item as Article)) {
            nextPosition
        } else if (isLastPosition) {
            // The end of the list is reached; the caller hides the next button
            nextPosition
        } else {
            getNextPosition(nextPosition)
        }
    }

    /**
     * Moves backward and skips ads and locked articles by recursion. It returns 0 with
     * isLastPosition set when the position is 0, negative or beyond the list. It also does so when
     * all earlier items are skipped, since the recursion then ends at 0. Example: from position 3,
     * with an ad at 2 and a playable item at 1, it returns 1.
     */
    private fun getPreviousPosition(position: Int): Int {
        if (position > 0 && position <= adapter.articles.size - 1) {
            isLastPosition = false
            val previousPosition = position - 1
            Log.d(TAG, "getPreviousPosition position=$position and nextPosition=$previousPosition")
            val item = adapter.articles[previousPosition]
            return if (item !is UnifiedNativeAd && !isArticleLocked(item as Article)) {
                previousPosition
            } else {
                getPreviousPosition(previousPosition)
            }
        }
        isLastPosition = true
        return 0
    }

    /**
     * Needs an adapter, at least one loaded ad and no premium. Positions are counted in the list
     * that already holds the inserted ads. Example with first 3, offset 5 and 12 items: ads go in
     * at 3 (13 items) and at 8 (14 items), then 13 is not below 13 and the loop stops. With only
     * one ad loaded, the same ad object fills every slot.
     */
    fun insertAdsInListItems() {
        if (::adapter.isInitialized) {
            Log.d(TAG, "insertAdsInListItems b mainActivity.adapter.articles = ${adapter.articles.size}")
            if (adsController.nativeAds.size > 0 && !isPremium()) {
                val offset = resources.getInteger(R.integer.native_ads_offset)
                var position = resources.getInteger(R.integer.native_ads_first)
                var i = 0
                // Insert the loaded ads one after another every offset items, starting over when all are used
                while (position < adapter.articles.size - 1) {
                    val ad = adsController.nativeAds[i]
                    adapter.articles.add(position, ad)
                    position += offset
                    i++
                    if (i >= adsController.nativeAds.size) {
                        i = 0
                    }
                }
                adapter.notifyDataSetChanged()
                Log.d(TAG, "insertAdsInListItems a mainActivity.adapter.articles = ${adapter.articles.size}")
            }
        }
    }

    // Premium articles are locked while premium is not active
    fun isArticleLocked(article: Article): Boolean {
        // The tag may appear anywhere in the category, in any case. An article with a null
        // category is never locked.
        val category = article.category
        if (category != null) {
            if (category.contains(getString(R.string.premium_tag), true) && !isPremium()) {
                return true
            }
        }
        return false
    }

    /**
     * activeNetworkInfo is null when there is no active network, which counts as offline.
     */
    fun isNetworkConnected(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    // Premium is bought, or the free premium period from R.string.deadline is not over yet
    fun isPremium(): Boolean {
        // The deadline is parsed as midnight at the start of that local day. From that moment on,
        // including the rest of the deadline day, Date().after is true and ads show. An unparsable
        // string falls back to a date in 1990 (Calendar MONTH 1 is February), which is already
        // past, so ads show.
        if (!isPremiumForever && !isPremiumSubscription) {
            val premiumDateString = getString(R.string.deadline)
            Log.d(TAG, "Today date is ${Date()}")
            val format = SimpleDateFormat("yyyy-MM-dd")
            val premiumDate: Date = try {
                val date: Date = format.parse(premiumDateString)
                Log.d(TAG, "premiumDate from TEXT = $date")
                date
            } catch (e: ParseException) {
                val cal = Calendar.getInstance()
                cal.set(Calendar.YEAR, 1990)
                cal.set(Calendar.MONTH, 1)
                cal.set(Calendar.DAY_OF_MONTH, 1)
                val date = cal.time
                Log.d(TAG, "premiumDate ParseException  = $date")
                e.printStackTrace()
                date
            }
            val hideAds = if (Date().after(premiumDate)) {
                Log.d(TAG, "Today is AFTER premiumDate. SHOW ADS")
                false
            } else {
                Log.d(TAG, "Today is BEFORE premiumDate. HIDE ADS")
                true
            }
            if (!hideAds) {
                return false
            }
        }
        return true
    }

    /**
     * Reads the whole file on the calling thread and passes the text to the view model.
     * isRssCached is set only after that call returns.
     */
    private fun parseCachedRss() {
        val file = File(dirPath, rssFileName)
        Log.d(TAG, "file_url = $file")
        viewModel.parseRssFromRemote(file.readText())
        isRssCached = true
    }

    // Logs the current and the previous pressed positions
    private fun logPressedPositions() {
        Log.d(TAG, "nextBtn pressedItemPosition = $pressedItemPosition")
        Log.d(TAG, "nextBtn previousPressedItemPosition = $previousPressedPosition")
    }

    private val playerActionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A finished track and the next action both go through nextBtn, so the same skipping
            // of ads and locked items applies. Pause, play and stop only refresh the play button
            // image.
            when (intent.action) {
                "com.rss.player.PLAYER_ACTION_INFORMATION" -> {
                    val action = intent.getStringExtra("action")
                    Log.d(TAG, "playerActionReceiver action=$action")
                    when (action) {
                        "PLAYER_ACTION_TRACK_FINISHED" -> nextBtn(null)
                        "PLAYER_ACTION_NEXT" -> nextBtn(null)
                        "PLAYER_ACTION_PREVIOUS" -> previousBtn(null)
                        "PLAYER_ACTION_PAUSE" -> updatePlayButton()
                        "PLAYER_ACTION_PLAY" -> updatePlayButton()
                        "PLAYER_ACTION_STOP" -> updatePlayButton()
                    }
                }
            }
        }
    }

    /**
     * Expects a valid index into adapter.articles. For an Article it pauses the current audio and,
     * unless the pressed article is locked, swaps the article, restarts the player and updates
     * title, image and buttons. For an ad item it only redraws and scrolls. It scrolls to
     * pressedItemPosition, which nextBtn and previousBtn pass as position.
     */
    fun playArticleAt(position: Int) {
        Log.d(TAG, "playNextPrevious isPressedArticleLocked=$isPressedArticleLocked")
        logPressedPositions()

        val item = adapter.articles[position]
        if (item is Article) {
            playerService.pauseAudio()
            if (!isPressedArticleLocked) {
                article = item
                val name = article.guid ?: article.title ?: "undefined"

                // Play audio
                playerService.startPlayerWithTitle(item.title!!)
                playerService.createPlayer(item, dirPath, isRepeatOn)

                // Change title
                track_title.text = item.title!!
                // Show image
                Picasso.get().load(item.image).placeholder(R.drawable.placeholder)
                        .resize(1500, 1500)
                        .into(task_image)

                button_play.background = resources.getDrawable(R.drawable.media_pause, null)
                updateButtonStates()

                Log.d(TAG, "isTextMode = $isTextMode")
                if (isTextMode) {
                    // Get all files from assets/text folder (name + ".html" for example: Anger.html)
                    // Check if exist file for "article name". If not hide text button otherwise show it.
                    val fileNames = assets.list("text")
                    // If the new article has no html text, text mode ends and the image returns.
                    if (fileNames!!.contains("$name.html")) {
                        webview_id.loadUrl("file:///android_asset/text/$name.html")
                    } else {
                        task_image.visibility = View.VISIBLE
                        webview_id.visibility = View.GONE
                        isTextMode = false
                    }
                }
            }
            // Runs even when locked, so the buffering indicator matches the paused player.
            updateBufferingUi()
            adapter.isUserScrolling = false
        }
        adapter.notifyDataSetChanged()
        // Scroll to position even if user scroll to other position
        recycler_view.scrollToPosition(pressedItemPosition)
    }

    // Save to SharedPreferences bought app state and turn hide ads
    fun savePremiumStatus(key: String, value: Boolean) {
        Log.d(TAG, "savePremiumStatus")
        // A missing key reads as false. Work happens only when the value differs from the stored
        // one, but the value is stored either way. Session 0 gives the rating dialog a cancel
        // button instead of "later".
        val isChanged = value != pref.getBoolean(key, false)
        if (isChanged) {
            showRateDialog(0)

            if (::adapter.isInitialized) {
                // Delete ads from adapter
                Log.d(adapter.TAG, "removeNativeAds")
                adapter.articles.removeAll { it is UnifiedNativeAd }
                // Update recyclerView
                adapter.notifyDataSetChanged()
            }

            ad_holder.visibility = View.GONE
        }
        pref.edit().putBoolean(key, value).apply()
    }

    /**
     * Does nothing outside the google store. The threshold is 4, and feedback written in the form
     * is sent through an e-mail chooser with the app name in the subject.
     */
    fun showRateDialog(session: Int) {
        if (getString(R.string.storeName) == storeGoogle) {
            val builder = RatingDialog.Builder(this)
            builder.threshold(4.0f)
            builder.title(getString(R.string.new_rate_title))
            builder.formTitle(getString(R.string.new_rate_form_title))
            builder.formHint(getString(R.string.new_rate_form_hint))
            builder.formCancelText(getString(android.R.string.cancel))
            builder.formSubmitText(getString(android.R.string.ok))
            builder.negativeButtonText(getString(R.string.new_rate_button_never))
            builder.ratingBarColor(R.color.gold)
            builder.ratingBarBackgroundColor(R.color.grey_400)
            // Send the feedback by e-mail
            builder.onRatingBarFormSumbit { feedback ->
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.data = Uri.parse("mailto:" + getString(R.string.new_rate_email_address))
                intent.putExtra(Intent.EXTRA_SUBJECT,
                        getString(R.string.new_rate_email_subject) + " - " + getString(R.string.app_name))
                intent.putExtra(Intent.EXTRA_TEXT, feedback)
                startActivity(Intent.createChooser(intent, getString(R.string.new_rate_email_chooser)))
            }
            if (session > 0) {
                builder.session(session)
                builder.positiveButtonText(getString(R.string.new_rate_button_later))
            } else {
                builder.positiveButtonText(getString(android.R.string.cancel))
            }
            RatingDialog(this, builder).show()
        }
    }

    fun showOfflineMessage() {
        if (!isNetworkConnected()) {
            Snackbar.make(root_layout, getString(R.string.snack_offline), Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * Hides the player and task views, shows the list and lets the ad holder size to its content.
     * onBackPressed and onQueryTextChange use it to leave the player view.
     */
    fun showArticleList() {
        if (::adapter.isInitialized) {
            adapter.notifyDataSetChanged()
        }
        task_holder.visibility = View.INVISIBLE
        player_holder.visibility = View.INVISIBLE
        recycler_view.visibility = View.VISIBLE
        isPlayerShown = false
        ad_holder.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        ad_holder.requestLayout()
    }

    // Puts the query into the search view and hides the keyboard
    fun submitSearch(query: String) {
        // Submitting with true also fires onQueryTextChange, which does the filtering. An empty
        // query collapses the search view.
        searchView.setQuery(query, true)
        searchView.isIconified = query.isEmpty()
        val currentFocus = currentFocus
        if (currentFocus != null) {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            inputMethodManager?.hideSoftInputFromWindow(currentFocus.windowToken, 0)
        }
    }

    /**
     * Uses the guid, title or "undefined" name. The text button is visible only when assets/text
     * holds a matching html file.
     */
    private fun updateButtonStates() {
        val name = article.guid ?: article.title ?: "undefined"

        // Change favorite button image
        if (favorites.contains(name)) {
            button_favorite.background = getDrawable(R.drawable.media_favorite_fill)
        } else {
            button_favorite.background = getDrawable(R.drawable.media_favorite)
        }

        // Change download button image
        if (DownloadFiles.isExists(dirPath, name)) {
            button_download.background = getDrawable(R.drawable.media_tick)
        } else {
            button_download.background = getDrawable(R.drawable.media_download_alpha)
        }

        // Hide text button if text file does not exist
        val fileNames = assets.list("text")
        button_text.visibility = if (fileNames!!.contains("$name.html")) View.VISIBLE else View.GONE
    }


    /**
     * Called for the pause, play and stop broadcasts; it reads the service state and does not
     * change it.
     */
    private fun updatePlayButton() {
        // Update button image according to current player status
        if (playerService.isPlaying) {
            button_play.background = resources.getDrawable(R.drawable.media_pause, null)
        } else {
            button_play.background = resources.getDrawable(R.drawable.media_play, null)
        }
    }

    /**
     * Does nothing until the service is bound. The seek bar also shows when isLastPosition is set,
     * so it is not left waiting on the buffering indicator at the end of the list.
     */
    fun updateBufferingUi() {
        if (isServiceBound) {
            // Show the seek bar when the player is prepared or the list end is reached, else the buffering progress
            if (playerService.isInitialized || isLastPosition) {
                seekingBar_progress.visibility = View.VISIBLE
                progress_buffering.visibility = View.INVISIBLE
            } else {
                seekingBar_progress.visibility = View.INVISIBLE
                progress_buffering.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Back closes layers in order: first the drawer, then text mode, then the player view, and
     * only then the activity.
     */
    override fun onBackPressed() {
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            // If drawer is open -> close the drawer
            drawerLayout.closeDrawer(GravityCompat.START)
        } else if (isTextMode) {
            // If text mode is showed -> close text and show image
            isTextMode = false
            task_image.visibility = View.VISIBLE
            webview_id.visibility = View.GONE
        } else if (isPlayerShown) {
            showArticleList()
        } else {
            // If all cases processed -> close app
            super.onBackPressed()
        }
    }

    /**
     * stopPlayer runs only while bound, but unbindService and the receiver removal run every time.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
        if (isServiceBound) {
            playerService.stopPlayer()
        }
        unbindService(playerConnection)
        isServiceBound = false
        unregisterReceiver(playerActionReceiver)
        // The progress updater reposts itself and the sleep timer ticks until they are stopped.
        handler.removeCallbacks(seekUpdater!!)
        timer?.cancel()
    }


    /**
     * After confirmation, deletes the current article's file and resets the download button. The
     * negative button only closes the dialog.
     */
    fun showDeleteDialog() {
        val name = article.guid ?: article.title ?: "undefined"
        MaterialDialog(this).show {
            title(R.string.delete_dialog_title)
            message(R.string.delete_dialog_message)
            positiveButton {
                File(dirPath, DownloadFiles.getFileName(name)).delete()

                this@MainActivity.button_download.background = this@MainActivity.getDrawable(R.drawable.media_download_alpha)
                adapter.notifyDataSetChanged()          // Recolor corresponding downloaded item text
            }
            negativeButton { }
        }
    }



}
