/*
 * Refreshes the time labels, seek bar and buffering display, then reposts seekUpdater on the
 * activity's handler one second later. The UI update runs only while the service is bound. Before
 * the player is prepared, both labels show 00:00.
 */
package app.player.ads

import kotlinx.android.synthetic.main.activity_main.*

internal class ProgressUpdater(private val activity: MainActivity) : Runnable {
    override fun run() {
        activity.apply {
            if (isServiceBound) {
                // The values 0 and -1 stand in while the player is unprepared, and msToString
                // turns both into "00:00".
                val (duration, currentTime) = if (playerService.isPrepared) {playerService.mediaPlayer.duration to playerService.mediaPlayer.currentPosition} else 0 to -1
                total_time.text = duration.toLong().msToString()
                current_time.text = currentTime.toLong().msToString()
                with(seekingBar_progress) {
                    // Works in whole seconds: 90500 of 180000 ms gives 90/180*100 = 50; when
                    // unprepared, 0.0/0 is NaN and toInt gives 0.
                    progress = (((currentTime / 1000).toDouble() / (duration / 1000)) * 100).toInt()
                }
                updateBufferingUi()
            }
            // seekUpdater must be non-null here, and this line runs even when the service is not
            // bound.
            handler.postDelayed(seekUpdater!!, 1000)
        }
    }
}

/**
 * Milliseconds as minutes and seconds, e.g. 125000 gives "02:05"; -1 gives "00:00".
 */
fun Long.msToString() = "%02d:%02d".format(this / 60000, this / 1000 % 60)
