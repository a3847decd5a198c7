package com.solrivia.mobile.ads

/** Collects what an ad request says of the device. */
interface DeviceDataService {
    suspend fun getDeviceData(): DeviceData

    /** Returns the screen width and height in dp. */
    fun getScreenVirtualWidthAndHeight(): Pair<Int, Int>
}

/** Device data sent with an ad request; width and height are in pixels. */
data class DeviceData(
    val density: Float,
    val width: Int,
    val height: Int,
    val devMake: String,
    val devModel: String,
    val hwv: String,
    val os: String,
    val osv: String,
    val language: String,
    val ua: String,
    val carrier: String?,
    val network: String?,
    val connectionType: Int?,
    val ifa: String?,
    val isTrackingDisabled: Boolean,
    val mediationUID: String?,
    val mediationSource: String?,
    val appSetId: String?,
    val appSetIdScope: Int?,
)

/** The ID that Play services hands out once the user has opted out of ad personalisation. */
private const val ZERO_AD_ID = "00000000-0000-0000-0000-000000000000"

/** Returns the ad ID, or null for a null or empty ID and for the all-zero ID. */
internal fun realAdIdOrNull(id: String?): String? =
    id?.takeIf { it.isNotEmpty() && it != ZERO_AD_ID }
