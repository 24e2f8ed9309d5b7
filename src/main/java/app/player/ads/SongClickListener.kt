package app.player.ads

import android.view.View
import com.downloader.PRDownloader
import com.prof.rssparser.Article

/*OnClickListener  SONG
 *Download the song, or ask to delete it when it is already downloaded*/
internal class SongClickListener(private val viewHolder: ArticleAdapter.ViewHolder, private val song: Article, private val songKey: String) : View.OnClickListener {
    override fun onClick(v: View) {
        viewHolder.adapter.activity.run {
            // The song is made current first, so the delete dialog and download act on it.
            article = song
            // A downloaded song opens the delete dialog instead of downloading again.
            if (DownloadFiles.isExists(viewHolder.adapter.downloadDir, songKey)) {
                showDeleteDialog()
            } else {
                // Songs whose audio is null are ignored and nothing is downloaded.
                song.audio?.let { uri ->
                    with(viewHolder.adapter) {
                        val request = PRDownloader.download(uri, downloadDir, DownloadFiles.getFileName(songKey)).build()
                        request.setOnStartOrResumeListener(DownloadStartListener(viewHolder.itemView))
                        request.setOnPauseListener(DownloadPauseListener)
                        request.setOnCancelListener(DownloadCancelListener)
                        request.start(DownloadCompleteListener(this, songKey, viewHolder.itemView))
                    }
                }
            }
        }
    }
}
