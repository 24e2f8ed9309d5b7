/*
 * Binds a mixed list of Article objects and native-ad objects to RecyclerView rows, using the
 * layout resource id as the view type so onCreateViewHolder can inflate it directly. Only Article
 * rows are bound. Each gets a key from guid, then title, then "undefined", and that key sets the
 * downloaded colour and tick through DownloadFiles and the favourite heart through the activity's
 * favorites. A row tap calls open, which switches MainActivity from the list to the player and
 * plays that position.
 */
package app.player.ads

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.prof.rssparser.Article
import com.zdn35.music.songs.audio.spamusicandrelaxmusicsparelaxation.R
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.item_article.view.*

/**
 * A row per Article and a plain row per native ad; a tap on an Article row opens the player.
 */
class ArticleAdapter(val articles: MutableList<Any>, val activity: MainActivity) : RecyclerView.Adapter<ArticleAdapter.ViewHolder>() {
    val TAG = "ZDNPLX_ADAPTER"
    val downloadDir = activity.dirPath
    var isUserScrolling = false

    class ViewHolder(itemView: View, val adapter: ArticleAdapter) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount() = articles.size

    override fun getItemViewType(position: Int) = if (articles[position] is Article) R.layout.item_article else R.layout.item_native_ad

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false), this)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Ad rows stop here, and nothing in this adapter fills their layout.
        val article = articles[position] as? Article ?: return
        // This is the same key PlayerService.createPlayer builds, so a file saved for this row is
        // the one the player later finds.
        val key = article.guid ?: article.title ?: "undefined"
        val isDownloaded = DownloadFiles.isExists(downloadDir, key)
        with(holder.itemView) {
            row_title.text = article.title
            row_title.setTextColor(activity.getColor(if (isDownloaded) R.color.downloaded else android.R.color.black))
            row_favorite.background = activity.getDrawable(if (activity.favorites.contains(key)) R.drawable.media_favorite_fill else R.drawable.media_favorite)
            row_download.background = activity.getDrawable(if (isDownloaded) R.drawable.media_tick else R.drawable.media_download_alpha)
            // Both views are reset on every bind because a recycled holder may still show the
            // progress bar that DownloadStartListener turned on for another row.
            row_download.visibility = View.VISIBLE
            row_progress.visibility = View.GONE
            row_favorite.setOnClickListener(FavoriteClickListener(holder, article))
            row_download.setOnClickListener(SongClickListener(holder, article, key))
            // adapterPosition is read at tap time, so a list changed after binding still opens the
            // row now at that place.
            setOnClickListener { open(holder.adapterPosition, article) }
        }
    }

    // Shows the player and plays the row; a user without premium sees the interstitial first, but
    // not on a locked row, whose tap only stops the track.
    private fun open(position: Int, article: Article) = activity.run {
        pressedItemPosition = position
        previousPressedPosition = position
        isPressedArticleLocked = isArticleLocked(article)
        recycler_view.visibility = View.INVISIBLE
        task_holder.visibility = View.VISIBLE
        player_holder.visibility = View.VISIBLE
        isPlayerShown = true
        playArticleAt(position)
        // playArticleAt has already started the track, so it is paused before the interstitial
        // shows; isLoaded keeps show from running with no ad ready.
        if (!isPremium() && !isPressedArticleLocked && adsController.admobInterstitial.isLoaded) {
            playerService.pausePlayer()
            adsController.admobInterstitial.show()
        }
    }
}
