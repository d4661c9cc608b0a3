package su.bravavo.android.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.DnsResolver
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.CancellationSignal
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.Executor
import javax.net.SocketFactory
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * VpnService.Builder as the system gives it: android-all's address parsing and establish need
 * libcore and the VPN system service, so this shadow takes the addresses and returns a descriptor.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]
}

/** Android's resolver on the JVM: answers from the JVM's name service (jdk.net.hosts.file). */
@Implements(DnsResolver::class)
class ShadowDnsResolver {
    @Implementation
    fun query(
        network: Network?,
        domain: String,
        flags: Int,
        executor: Executor,
        signal: CancellationSignal?,
        callback: DnsResolver.Callback<in List<InetAddress>>,
    ) {
        executor.execute {
            val answer = runCatching { InetAddress.getAllByName(domain).toList() }.getOrDefault(emptyList())
            callback.onAnswer(answer, if (answer.isEmpty()) 3 else 0)
        }
    }
}

/** Networks, the probe endpoints' TLS server and broadcast capture for the service tests. */
class ServiceTestRig : AutoCloseable {
    val context: Context = ApplicationProvider.getApplicationContext()
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    private val previousTls = SSLContext.getDefault()
    private var server: MockWebServer? = null
    val broadcasts = mutableListOf<Intent>()

    init {
        // The probes trust the test certificate through the default SSL context, as a test CA
        // installed in the system trust store would make them.
        SSLContext.setDefault(tls(trust = true))
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                broadcasts += intent
            }
        }, IntentFilter(BravaVoService.ACTION_RUNTIME_STATE), Context.RECEIVER_NOT_EXPORTED)
    }

    /** A physical network on the loopback interface: the underlying network recovery asks for. */
    fun addPhysicalNetwork() = addNetwork(101, NetworkCapabilities.TRANSPORT_WIFI).also { network ->
        shadowOf(connectivity).setLinkProperties(network, LinkProperties().apply { interfaceName = "lo" })
    }

    /** The tunnel's VPN network; its sockets are plain JVM sockets. */
    fun addVpnNetwork() = addNetwork(102, NetworkCapabilities.TRANSPORT_VPN).also { network ->
        shadowOf(network).setSocketFactory(SocketFactory.getDefault())
    }

    private fun addNetwork(id: Int, transport: Int): Network {
        val network = ShadowNetwork.newInstance(id)
        shadowOf(connectivity).addNetwork(network, connectivity.activeNetworkInfo)
        shadowOf(connectivity).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addTransportType(transport)
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
        })
        return network
    }

    /**
     * The probe endpoints: HTTPS on 127.0.0.1:443 answering 204 to every request. Port 443 is the
     * machine's, so a bind waits while another test run holds it.
     */
    fun startProbeServer(): MockWebServer {
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            val mock = MockWebServer()
            mock.useHttps(tls(trust = false).socketFactory, false)
            mock.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(204)
            }
            try {
                mock.start(InetAddress.getByName("127.0.0.1"), 443)
                return mock.also { server = it }
            } catch (busy: BindException) {
                runCatching { mock.shutdown() }
                if (System.currentTimeMillis() > end) throw busy
                Thread.sleep(200)
            }
        }
    }

    /** Runs the main looper until the condition holds, or fails after the timeout. */
    fun await(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what; statuses: ${statuses()}")
            Thread.sleep(25)
        }
    }

    fun statuses() = broadcasts.mapNotNull { it.getStringExtra(BravaVoService.EXTRA_STATUS) }

    override fun close() {
        server?.shutdown()
        SSLContext.setDefault(previousTls)
    }

    companion object {
        private const val PASSWORD = "probe-test"
        private val keyStore: KeyStore by lazy {
            // A certificate for both probe hosts, made with the JDK's keytool for this run.
            val file = File.createTempFile("probe", ".p12").apply { delete(); deleteOnExit() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "probe", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=www.gstatic.com", "-ext", "SAN=dns:www.gstatic.com,dns:cp.cloudflare.com",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", file.path,
                "-storepass", PASSWORD, "-keypass", PASSWORD,
            ).redirectErrorStream(true).start()
            check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
            KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        }

        private fun tls(trust: Boolean): SSLContext = SSLContext.getInstance("TLS").apply {
            if (trust) {
                val store = KeyStore.getInstance("PKCS12").apply {
                    load(null, null)
                    setCertificateEntry("probe", keyStore.getCertificate("probe"))
                }
                init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    .apply { init(store) }.trustManagers, null)
            } else {
                init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                    .apply { init(keyStore, PASSWORD.toCharArray()) }.keyManagers, null, null)
            }
        }
    }
}
