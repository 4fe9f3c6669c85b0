/*
 * Holds imgPrefix and videoPrefix strings with an array of VideoItem entries.
 */
package com.dalratia.video.gson

data class VideoItems(
        var imgPrefix: String = "",
        var videoPrefix: String = "",
        var items: Array<VideoItem> = emptyArray()
)
