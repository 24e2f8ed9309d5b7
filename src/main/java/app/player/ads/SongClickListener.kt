package app.player.ads

import android.view.View

/*OnClickListener  SONG
 *Download the song, or ask to delete it when it is already downloaded*/
internal class SongClickListener(private val viewHolder: SongAdapter.ViewHolder, private val song: b.i.a.a, private val songKey: String) : View.OnClickListener {
    override fun onClick(v: View) {
        viewHolder.adapter.activity.run {
            // The song is made current first, so the delete dialog and download act on it.
            setCurrentArticle(song)
            // A downloaded song opens the delete dialog instead of downloading again.
            if (viewHolder.adapter.downloadDir.containsFile(songKey)) {
                showDeleteDialog()
            } else {
                // Songs whose m is null are ignored and nothing is downloaded.
                song.m?.let { uri ->
                    with(viewHolder.adapter) {
                        val request = b.e.l.a(b.e.l.d(uri, downloadDir, songKey.toFileName()))
                        request.n = DownloadStartListener(viewHolder.itemView)
                        request.o = DownloadPauseListener
                        request.l = DownloadCancelListener
                        request.d(DownloadCompleteListener(this, songKey, viewHolder.itemView))
                    }
                }
            }
        }
    }
}
