/*
 * Shared stateless no-op for the download library's cancel callback.
 */
package app.player.ads

import com.downloader.OnCancelListener

/**
 * Nothing cancels a row's download, so nothing is done here.
 */
internal object DownloadCancelListener : OnCancelListener {
    override fun onCancel() = Unit
}
