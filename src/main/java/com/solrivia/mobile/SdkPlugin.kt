package com.solrivia.mobile

/** The plug-in that the SDK runs under, such as a mediation adapter. */
class SdkPlugin(
    private val mediationSource: String?,
) {
    fun getMediationSource(): String? = mediationSource
}
