/*
 * Holds one video entry's id, img, url, en and ru values.
 */
package com.dalratia.video.gson

data class VideoItem(
        var id: Int = 0,
        var img: String = "",
        var url: String = "",
        var en: String = "",
        var ru: String = ""
)
