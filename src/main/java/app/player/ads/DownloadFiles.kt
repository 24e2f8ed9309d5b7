/*
 * Keeps downloads in the app's private files directory. ArticleAdapter and PlayerService check a
 * key's file through isExists, which uses the same file-name rule.
 */
package app.player.ads

import android.content.Context
import java.io.File

/**
 * Where the feed cache and the downloaded tracks are kept, and under which file names.
 */
object DownloadFiles {
    fun getDirName(context: Context): String = context.filesDir.path

    // A key such as a guid URL becomes a file name: all but letters, digits, '.', '_' and '-' turn into '_'.
    fun getFileName(name: String) = name.replace(Regex("[^A-Za-z0-9._-]"), "_")

    fun isExists(dir: String, name: String) = File(dir, getFileName(name)).exists()
}
