/*
 * Plain mutable holder that ArticlesViewModel fills field by field as tags are read.
 */
package com.prof.rssparser

/**
 * One feed item; audio is the url of its enclosure.
 */
class Article {
    var guid: String? = null
    var title: String? = null
    var category: String? = null
    var image: String? = null
    var audio: String? = null
}
