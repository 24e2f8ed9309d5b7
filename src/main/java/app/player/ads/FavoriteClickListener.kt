/*
 * On click, sets this row's song as the activity's current article, then calls addRemoveFavorites
 * with null.
 */
package app.player.ads

import android.view.View
import com.prof.rssparser.Article

internal class FavoriteClickListener(private val viewHolder: ArticleAdapter.ViewHolder, private val song: Article) : View.OnClickListener {
    override fun onClick(v: View) = with(viewHolder.adapter.activity) {
            article = song
            addRemoveFavorites(null)
    }
}
