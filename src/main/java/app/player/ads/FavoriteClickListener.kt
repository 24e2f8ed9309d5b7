package app.player.ads

import android.view.View

internal class FavoriteClickListener(private val viewHolder: SongAdapter.ViewHolder, private val song: b.i.a.a) : View.OnClickListener {
    override fun onClick(v: View) = with(viewHolder.adapter.activity) {
            // The song is made current beforehand because addRemoveFavorites receives only null.
            setCurrentArticle(song)
            addRemoveFavorites(null)
    }
}
