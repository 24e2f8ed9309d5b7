/*
 * Keeps one MediaPlayer, which createPlayer releases and rebuilds for each track, with flags for
 * whether it exists, is prepared and is held paused. startPlayerWithTitle puts the service in the
 * foreground with a notification whose five buttons are PendingIntents back to this service.
 * onStartCommand applies play, pause or stop itself and rebroadcasts every action, previous and
 * next included, for the activity to act on; track completion goes out through the same broadcast.
 * Preparation is asynchronous, so the controls check isPrepared before touching the player.
 */
package com.prof.rssparser.sample.kotlin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.Binder
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import app.player.ads.DownloadFiles
import com.prof.rssparser.Article
import com.zdn35.music.songs.audio.spamusicandrelaxmusicsparelaxation.R
import java.io.File

/**
 * Plays one track at a time in the foreground. The notification's actions come back here and go
 * on to the activity as the "com.rss.player.PLAYER_ACTION_INFORMATION" broadcast, as does the end
 * of a track.
 */
class PlayerService : Service() {
    /**
     * lateinit, so reading it before the first createPlayer throws; this is why isInitialized
     * guards release and reset.
     */
    lateinit var mediaPlayer: MediaPlayer
    // mediaPlayer is set; isPrepared: its track is ready to play
    var isInitialized = false
    var isPrepared = false
    /**
     * Outlives tracks: the prepared callback reads it, so a track loaded while paused gets ready
     * but does not start.
     */
    var isPaused = false
    var isRepeat = false
    var isTrackChanged = false
    val isPlaying get() = isPrepared && mediaPlayer.isPlaying
    val logTag = "ZDNPLX_MEDIA"
    val notificationId = 1
    private var title = ""
    private val actions = listOf("Previous" to "PLAYER_ACTION_PREVIOUS", "Play" to "PLAYER_ACTION_PLAY",
            "Pause" to "PLAYER_ACTION_PAUSE", "Next" to "PLAYER_ACTION_NEXT", "Stop" to "PLAYER_ACTION_STOP")

    inner class PlayerBinder : Binder() {
        fun getService() = this@PlayerService
    }

    override fun onBind(intent: Intent): IBinder = PlayerBinder()

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(logTag, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Intents without an action are ignored, and START_NOT_STICKY means a killed service is
        // not recreated.
        val action = intent?.action ?: return START_NOT_STICKY
        when (action) {
            "PLAYER_ACTION_PLAY" -> resumePlayer()
            "PLAYER_ACTION_PAUSE" -> pausePlayer()
            "PLAYER_ACTION_STOP" -> stopPlayer()
        }
        sendAction(action)
        return START_NOT_STICKY
    }

    private fun sendAction(action: String) = sendBroadcast(Intent("com.rss.player.PLAYER_ACTION_INFORMATION").putExtra("action", action))

    fun buildNotification(): Notification = NotificationCompat.Builder(this, logTag)
            .setSmallIcon(R.drawable.media_play)
            .setContentTitle(title)
            .apply {
                actions.forEachIndexed { i, (label, action) ->
                    val intent = Intent(this@PlayerService, PlayerService::class.java).setAction(action)
                    addAction(0, label, PendingIntent.getService(this@PlayerService, i, intent, PendingIntent.FLAG_IMMUTABLE))
                }
            }
            .build()

    fun startPlayerWithTitle(title: String) {
        this.title = title
        isPaused = false
        startForeground(notificationId, buildNotification())
    }

    // Plays the downloaded file when there is one, else streams the enclosure; a paused player
    // is left paused when the track is ready.
    fun createPlayer(article: Article, dirPath: String, isRepeat: Boolean) {
        if (isInitialized) mediaPlayer.release()
        isPrepared = false
        this.isRepeat = isRepeat
        val name = article.guid ?: article.title ?: "undefined"
        mediaPlayer = MediaPlayer().apply {
            // A saved file under the same key wins over article.audio. For example, a guid of
            // ocean-waves is looked for as the file ocean-waves in dirPath.
            setDataSource(if (DownloadFiles.isExists(dirPath, name)) File(dirPath, DownloadFiles.getFileName(name)).path else article.audio)
            isLooping = isRepeat
            setOnPreparedListener {
                isPrepared = true
                if (!isPaused) it.start()
            }
            // The end is only announced here, and the activity picks what plays next. A looping
            // player does not report completion, so repeat never reaches this listener.
            setOnCompletionListener { sendAction("PLAYER_ACTION_TRACK_FINISHED") }
            prepareAsync()
        }
        isInitialized = true
    }

    // Playback, foreground state and notification resume only for a prepared player; isPaused is
    // cleared last so it matches the player.
    fun resumePlayer() {
        if (isPrepared) {
            Log.d(logTag, "resumeCommand MediaPlayer")
            mediaPlayer.start()
            startForeground(notificationId, buildNotification())
            isPaused = false
        }
    }

    fun pausePlayer() {
        // A player still preparing is not playing, so this only sets isPaused, and the prepared
        // callback then keeps it from starting.
        pauseAudio()
        isPaused = true
        // DETACH leaves the notification showing with its Play button while the service leaves the
        // foreground.
        stopForeground(STOP_FOREGROUND_DETACH)
    }

    fun pauseAudio() {
        if (isPlaying) mediaPlayer.pause()
    }

    fun stopPlayer() {
        // reset keeps the object, so a later createPlayer can still release it. Setting isPrepared
        // to false blocks resume until a new track is ready.
        if (isInitialized) mediaPlayer.reset()
        isPrepared = false
        stopForeground(STOP_FOREGROUND_REMOVE)
    }
}
