/*
 * Gathers a snapshot of display, build, locale, carrier, connection and identifier data into a
 * DeviceData. getDeviceData first reads the advertising ID and then the app set ID on the IO
 * dispatcher. Each lookup has its own try block, so a failure leaves only that field null and is
 * reported through reportIdUnavailable, while cancellation is rethrown. The remaining values are
 * read directly on the calling dispatcher. A companion set shared by all instances keeps each
 * identifier failure from being logged more than once per process.
 */
package com.solrivia.mobile.ads

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.ConnectivityManager.TYPE_MOBILE_DUN
import android.net.ConnectivityManager.TYPE_MOBILE_HIPRI
import android.net.ConnectivityManager.TYPE_MOBILE_MMS
import android.net.ConnectivityManager.TYPE_MOBILE_SUPL
import android.os.Build
import android.telephony.TelephonyManager
import android.webkit.WebSettings
import com.solrivia.ktx.nullIfEmpty
import com.solrivia.mobile.SolriviaMobileInternal
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.SdkPlugin
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.appset.AppSet
import com.google.android.gms.tasks.Tasks
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidDeviceDataService(
    private val context: Context,
    private val sdkPlugin: SdkPlugin,
) : DeviceDataService {

    override suspend fun getDeviceData(): DeviceData {
        val telManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // These defaults are what get returned if the advertising-ID lookup throws, so a failure
        // reads as tracking disabled.
        var ifa: String? = null
        var isTrackingDisabled = true

        withContext(Dispatchers.IO) {
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                ifa = realAdIdOrNull(adInfo.id)
                // Tracking counts as disabled when no usable ID came back, even if
                // limit-ad-tracking is off.
                isTrackingDisabled = ifa == null || adInfo.isLimitAdTrackingEnabled
                InitParamsHolder.setIfa(ifa)
                if (ifa == null) {
                    reportIdUnavailable("gaid", detail = "limitAdTracking=${adInfo.isLimitAdTrackingEnabled}")
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not swallowed by the generic Exception
                // catch below.
                throw e
            } catch (e: Exception) {
                // Stores null so the holder agrees with the null ifa returned on this path.
                InitParamsHolder.setIfa(null)
                reportIdUnavailable("gaid", error = e)
            }
        }

        var appSetId: String? = null
        var appSetIdScope: Int? = null
        withContext(Dispatchers.IO) {
            try {
                // Tasks.await blocks the thread until the task finishes, which is why this runs on
                // Dispatchers.IO. A task failure surfaces as an exception that the catch below
                // reports.
                val appSetIdInfo = Tasks.await(AppSet.getClient(context).getAppSetIdInfo())
                appSetId = appSetIdInfo.id
                appSetIdScope = appSetIdInfo.scope
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                reportIdUnavailable("app_set_id", error = e)
            }
        }

        // If WebView cannot supply a user agent, a minimal one is built from the OS release
        // instead.
        val userAgent = try {
            WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE})"
        }

        val density = context.resources.displayMetrics.density
        val width = context.resources.displayMetrics.widthPixels
        val height = context.resources.displayMetrics.heightPixels
        val make = Build.MANUFACTURER
        val model = Build.MODEL
        val hwv = Build.HARDWARE
        val os = "android"
        val osv = Build.VERSION.RELEASE
        val language = Locale.getDefault().language
        val carrier = telManager.getMccMnc()?.nullIfEmpty()
        val network = telManager.networkOperatorName
        val connectionType = context.getConnectionType()
        val mediationSource = sdkPlugin.getMediationSource()

        // mediationUID and appSetId both carry the app set ID, so both are null when that lookup
        // failed.
        return DeviceData(
            density = density,
            width = width,
            height = height,
            devMake = make,
            devModel = model,
            hwv = hwv,
            os = os,
            osv = osv,
            language = language,
            ua = userAgent,
            carrier = carrier,
            network = network,
            connectionType = connectionType,
            ifa = ifa,
            isTrackingDisabled = isTrackingDisabled,
            mediationUID = appSetId,
            mediationSource = mediationSource,
            appSetId = appSetId,
            appSetIdScope = appSetIdScope,
        )
    }

    companion object {
        private const val AD_ID_PERMISSION = "com.google.android.gms.permission.AD_ID"
        /**
         * Synchronized because every instance shares this set, and reports can come from IO
         * threads at the same time.
         */
        private val reportedIdFailureSet = Collections.synchronizedSet(mutableSetOf<String>())

        /**
         * These are the only two codes getConnectionType returns besides null.
         */
        const val CONNECTION_TYPE_WIFI = 2
        const val CONNECTION_TYPE_CELL_UNKNOWN_G = 3
    }

    // Each identifier/error combination is reported only once per process.
    private fun reportIdUnavailable(identifier: String, error: Exception? = null, detail: String = "") {
        // Returns before the key is recorded, so a later call made once the instance exists can
        // still report.
        val internal = SolriviaMobileInternal.instance ?: return
        // The key holds the identifier and whether an error was given, so "gaid:false" (no usable
        // ID) and "gaid:true" (exception) are each reported once. add returns false for a
        // duplicate.
        if (!reportedIdFailureSet.add("$identifier:${error != null}")) return
        // Wrapped so a failure while logging never propagates into getDeviceData.
        runCatching {
            val hasAdIdPermission = context.checkCallingOrSelfPermission(AD_ID_PERMISSION) ==
                PackageManager.PERMISSION_GRANTED
            // trim drops the trailing space when detail is empty; exceptionCode is set only for
            // thrown errors.
            internal.logSessionEvent(
                eventCode = "device-id-unavailable",
                message = error?.toString(),
                log = "identifier=$identifier adIdPermission=$hasAdIdPermission $detail".trim(),
                exceptionCode = if (error != null) 70002 else null,
            )
        }
    }

    /**
     * Returns the size in dp from the configuration, not the pixel width and height used in
     * getDeviceData.
     */
    override fun getScreenVirtualWidthAndHeight(): Pair<Int, Int> {
        val config = context.resources.configuration
        return Pair(config.screenWidthDp, config.screenHeightDp)
    }

    /**
     * The first three characters are the MCC and the rest the MNC, so "310260" becomes "310-260".
     * An empty string, or one of three characters or fewer, gives null.
     */
    private fun TelephonyManager.getMccMnc(): String? {
        val number = networkOperator
        if (number.isEmpty()) return null
        return if (number.length > 3) {
            val mnc = number.substring(3)
            val mcc = number.substring(0, 3)
            "$mcc-$mnc"
        } else null
    }

    private fun Context.getConnectionType(): Int? {
        val connectivity = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Without ACCESS_NETWORK_STATE no network info is read, so the result is null.
        val activeNetworkInfo = if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            connectivity.activeNetworkInfo
        } else null

        // Every mobile subtype maps to 3, and any other connected type maps to 2. No active
        // network, or one that is not connected, gives null.
        return if (activeNetworkInfo?.isConnected == true) {
            when (activeNetworkInfo.type) {
                TYPE_MOBILE, TYPE_MOBILE_MMS, TYPE_MOBILE_HIPRI, TYPE_MOBILE_SUPL, TYPE_MOBILE_DUN ->
                    CONNECTION_TYPE_CELL_UNKNOWN_G
                else -> CONNECTION_TYPE_WIFI
            }
        } else null
    }
}
