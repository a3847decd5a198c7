/*
 * Checks what the Android device data service reports under Robolectric shadows. Carrier and
 * network come from the telephony shadow, and connection type comes from the connectivity shadow,
 * gated by ACCESS_NETWORK_STATE. Unavailable identifiers come back null, and screen size is read
 * in dp. Each test reads device data through runBlocking. Only the first test makes a
 * SolriviaMobileInternal, so session reports land in its in-memory ad service log.
 */
package com.solrivia.mobile.ads

import android.Manifest
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.telephony.TelephonyManager
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.SdkPlugin
import com.solrivia.mobile.SolriviaMobileInternal
import com.solrivia.stubs.StubAdService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class AndroidDeviceDataServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
    private val service = AndroidDeviceDataService(app, SdkPlugin("mediator"))

    private fun setNetwork(type: Int) = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, type, 0, true, NetworkInfo.State.CONNECTED))

    private fun deviceData() = runBlocking { service.getDeviceData() }

    // The only test to make a SolriviaMobileInternal: reports are once per process.
    @Test
    fun collectsDeviceDataAndReportsEachUnavailableIdOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        // Operator "310260" is expected back as carrier "310-260", the first three digits split
        // from the rest.
        telephony.setNetworkOperator("310260")
        telephony.setNetworkOperatorName("Example Mobile")
        setNetwork(ConnectivityManager.TYPE_MOBILE)
        val adService = StubAdService()
        SolriviaMobileInternal(adService)
        // A stale IFA is set so the test can check that reading device data clears it when no ad
        // ID is available.
        InitParamsHolder.setIfa("stale-ifa")

        val data = deviceData()
        // Second read checks that each unavailable ID is reported once, not once per read.
        deviceData()
        // Reports are launched on the main dispatcher; idling the looper lets them reach logLines
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("310-260", data.carrier)
        assertEquals("Example Mobile", data.network)
        // TYPE_MOBILE is expected as connection type 3; the next test expects 2 for TYPE_WIFI.
        assertEquals(3, data.connectionType)
        assertNull(data.ifa)
        assertNull(InitParamsHolder.ifa)
        assertTrue(data.isTrackingDisabled)
        assertEquals("mediator", data.mediationSource)
        val reported = adService.logLines.filter { "device-id-unavailable" in it }
        // Two reports over two reads: gaid first, then app_set_id.
        assertEquals(2, reported.size)
        assertTrue("identifier=gaid" in reported[0] && "identifier=app_set_id" in reported[1])
        val config = app.resources.configuration
        assertEquals(Pair(config.screenWidthDp, config.screenHeightDp), service.getScreenVirtualWidthAndHeight())
    }

    @Test
    fun connectionTypeNeedsPermission() {
        setNetwork(ConnectivityManager.TYPE_WIFI)
        // Without the permission the connection type is null even though a network is active.
        assertNull(deviceData().connectionType)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        assertEquals(2, deviceData().connectionType)
    }

    @Test
    fun carrierNeedsMoreThanThreeDigits() {
        telephony.setNetworkOperator("310")
        // A three-digit operator string is expected to give no carrier.
        assertNull(deviceData().carrier)
    }
}
