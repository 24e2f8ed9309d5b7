/*
 * Receives the row's view when a download begins or resumes; ArticleAdapter's next bind of that
 * holder swaps the two views back.
 */
package app.player.ads

import android.view.View
import com.downloader.OnStartOrResumeListener
import kotlinx.android.synthetic.main.item_article.view.*

// The row shows its progress in place of the download button while the file downloads.
internal class DownloadStartListener(private val itemView: View) : OnStartOrResumeListener {
    override fun onStartOrResume() {
        itemView.row_progress.visibility = View.VISIBLE
        itemView.row_download.visibility = View.GONE
    }
}
