/*
 * Holds one version number, 0 by default.
 */
package com.dalratia.video.gson

data class ResVersion(
        var version: Int = 0
)
