/*
 * Countdown for the sleep timer. On each tick it writes the remaining time into the timer dialog's
 * countdown view. When it ends, it stops playback if the player is prepared, then calls
 * finishAffinity, which closes the activity and those below it in its task.
 */
package app.player.ads

import android.os.CountDownTimer
import android.util.Log
import com.afollestad.materialdialogs.customview.getCustomView
import com.zdn35.music.songs.audio.spamusicandrelaxmusicsparelaxation.R

internal class SleepTimer(private val host: SleepTimerHost, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onFinish() {
        host.activity.run {
            if (playerService.isPrepared) {
                playerService.stopPlayer()
            }
            Log.d(playerService.logTag, "finishAffinity")
            finishAffinity()
        }
    }

    override fun onTick(millisUntilFinished: Long) {
        with(host.activity) {
            timerView = timerDialog.getCustomView().findViewById(R.id.countdown_time)
            // 125000 ms gives 125 s, split into 2 minutes and 5 seconds, each passed to
            // formatTwoDigits.
            timerView.text = (millisUntilFinished / 1000).let { seconds -> (seconds / 60).let { "${formatTwoDigits(it)}:${formatTwoDigits(seconds - 60 * it)}"
            } }
        }
    }
}
