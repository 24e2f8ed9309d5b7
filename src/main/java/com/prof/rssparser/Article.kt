package com.prof.rssparser

/**
 * One feed item: e is its guid, f its title, j its category, l its image and m its enclosure url.
 */
class Article {
    var e: String? = null
    var f: String? = null
    var j: String? = null
    var l: String? = null
    var m: String? = null
}
