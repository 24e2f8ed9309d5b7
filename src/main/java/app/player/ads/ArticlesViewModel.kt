/*
 * Parses an RSS string with the platform pull parser into Article objects. It publishes either the
 * list through articles or the parser's message through errorMessage.
 */
package app.player.ads

import android.util.Xml
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.prof.rssparser.Article
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * A parsed feed; MainActivity inserts native ads into its articles.
 */
class ArticlesState(val articles: MutableList<Article>)

class ArticlesViewModel : ViewModel() {
    val articles = MutableLiveData<ArticlesState>()
    val errorMessage = MutableLiveData<String?>()

    // Reads the items of an RSS 2.0 document; one that does not parse sets errorMessage instead.
    fun parseRssFromRemote(xml: String) {
        try {
            val parser = Xml.newPullParser()
            parser.setInput(xml.reader())
            val items = mutableListOf<Article>()
            var item: Article? = null
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Only start tags act here; nextText reads an element's text and leaves the parser
                // on its end tag.
                if (parser.eventType != XmlPullParser.START_TAG) continue
                when (parser.name) {
                    "item" -> item = Article().also { items.add(it) }
                    "guid" -> item?.guid = parser.nextText()
                    "title" -> item?.title = parser.nextText()
                    "category" -> item?.category = parser.nextText()
                    "image" -> item?.image = parser.nextText()
                    "enclosure" -> item?.audio = parser.getAttributeValue(null, "url")
                }
            }
            // Assigning value needs the main thread, so parseRssFromRemote must be called there.
            articles.value = ArticlesState(items)
        } catch (e: XmlPullParserException) {
            errorMessage.value = e.message
        }
    }
}
