package com.solrivia.mobile

/** Keeps the IFA last read, for the SDK's init parameters. */
object InitParamsHolder {
    @Volatile
    var ifa: String? = null
        private set

    fun setIfa(ifa: String?) {
        this.ifa = ifa
    }
}
