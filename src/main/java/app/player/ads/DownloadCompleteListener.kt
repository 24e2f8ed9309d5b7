/*
 * On success every row is rebound, so onBindViewHolder reads the tick and colour from disk again.
 * On failure only the captured itemView is changed, undoing what DownloadStartListener showed.
 */
package app.player.ads

import android.util.Log
import android.view.View
import com.downloader.Error
import com.downloader.OnDownloadListener
import kotlinx.android.synthetic.main.item_article.view.*

// Marks the row downloaded, or gives it its download button back when the download fails.
internal class DownloadCompleteListener(private val adapter: ArticleAdapter, private val key: String, private val itemView: View) : OnDownloadListener {
    override fun onDownloadComplete() {
        Log.d(adapter.TAG, "onDownloadComplete key = $key")
        adapter.notifyDataSetChanged()
    }

    override fun onError(error: Error?) {
        Log.d(adapter.TAG, "onError key = $key: ${error?.message}")
        itemView.row_progress.visibility = View.GONE
        itemView.row_download.visibility = View.VISIBLE
    }
}
