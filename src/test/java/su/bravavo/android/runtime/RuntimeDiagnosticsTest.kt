package su.bravavo.android.runtime

import android.content.Context
import android.os.SystemClock
import android.util.AtomicFile
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** RuntimeDiagnostics.append has no caller yet; the report it builds for one. */
@RunWith(RobolectricTestRunner::class)
class RuntimeDiagnosticsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun write(name: String, json: String) =
        AtomicFile(File(context.filesDir, name)).run { startWrite().also { it.write(json.toByteArray()); finishWrite(it) } }

    @Test
    fun appendReportsTheRuntimeAndProfileFilesWithoutFreeText() {
        assertEquals("reason=manual\nversion=1.1.15\nruntimeDetails=unavailable\n", RuntimeDiagnostics.append(context, "reason=manual\n"))
        val now = SystemClock.elapsedRealtime()
        write("secray_runtime_v2.json", """{"status":"connected","phase":"Free text","latency":87,"latencyUpdatedMs":$now,"updated":$now}""")
        write("rowray-profile-info.json", """{"insecure":true,"profileId":"p","selectedCountry":"de"}""")
        assertEquals(
            "reason=manual\nversion=1.1.15\nruntimeStatus=connected\nruntimePhase=unknown\nruntimeAgeSeconds=0\n" +
                "httpsResponseMs=87\nlatencyMetric=https_warm_3_median\nlatencyScope=client_to_internet_via_vpn_not_server_rtt\n" +
                "probeAgeSeconds=0\ntlsVerificationDisabled=true\ncountryMode=auto\nsessionCountry=unknown\n" +
                "countrySelection=verified_https_before_tun_frozen_for_session\n",
            RuntimeDiagnostics.append(context, "reason=manual\n"),
        )
    }
}
