/*
 * Shared stateless no-op for the download library's pause callback.
 */
package app.player.ads

import com.downloader.OnPauseListener

/**
 * A paused download keeps the row's progress shown, so nothing is done here.
 */
internal object DownloadPauseListener : OnPauseListener {
    override fun onPause() = Unit
}
