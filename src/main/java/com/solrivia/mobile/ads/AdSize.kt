/*
 * Ad slot width and height, compared by value as a data class.
 */
package com.solrivia.mobile.ads

data class AdSize(
    val width: Int,
    val height: Int,
) {
    companion object {
        val BANNER_320x50 = AdSize(320, 50)
    }
}
