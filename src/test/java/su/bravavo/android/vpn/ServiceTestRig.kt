/*
 * Supplies the platform pieces the service tests need on the JVM. ShadowVpnBuilder accepts tunnel
 * settings and hands back a pipe as the tunnel descriptor. ShadowDnsResolver answers Android
 * resolver queries, typed and raw, from the JVM's name service. ShadowTilePanel records what the
 * tile opens. ServiceTestRig adds fake networks and serves the probe endpoints over HTTPS with a
 * freshly generated certificate. It trusts that certificate through the default SSL context and
 * captures the service's runtime-state broadcasts, which await polls while running the main
 * looper. close must be called to stop the probe server and restore the previous SSL context.
 */
package su.bravavo.android.vpn

import android.app.PendingIntent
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
import android.service.quicksettings.TileService
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTileService

/**
 * VpnService.Builder as the system gives it: android-all's address parsing and establish need
 * libcore and the VPN system service, so this shadow takes the addresses and returns a descriptor.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    /**
     * Robolectric injects the real builder, which every method returns so the calls chain.
     */
    @RealObject
    private lateinit var builder: VpnService.Builder

    /**
     * Addresses, routes and DNS servers are accepted without checks.
     */
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    /** The system checks that the app is installed (NameNotFoundException otherwise), then keeps it. */
    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder.also {
        // getApplicationInfo throws for a package that is not installed, and the package is then
        // not recorded.
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        disallowed += packageName
    }

    /**
     * The read end of a new pipe stands in for the tun descriptor. This shadow is recorded as the
     * last builder established.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0].also { established = this }

    /**
     * Each builder instance keeps its own list of disallowed packages.
     */
    val disallowed = mutableListOf<String>()

    companion object {
        /** The builder of the last tunnel established. */
        var established: ShadowVpnBuilder? = null
    }
}

/** Android's resolver on the JVM: answers from the JVM's name service (jdk.net.hosts.file). */
@Implements(DnsResolver::class)
class ShadowDnsResolver {
    /**
     * The untyped form returns every address the name service knows, IPv4 and IPv6 alike.
     */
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
            // A name-service failure becomes an empty answer.
            val answer = runCatching { InetAddress.getAllByName(domain).toList() }.getOrDefault(emptyList())
            // An empty answer carries rcode 3, otherwise 0.
            callback.onAnswer(answer, if (answer.isEmpty()) 3 else 0)
        }
    }

    /** A query of one type (A or AAAA); like Android, a cancelled query gets no answer. */
    @Implementation
    fun query(
        network: Network?,
        domain: String,
        nsType: Int,
        flags: Int,
        executor: Executor,
        signal: CancellationSignal?,
        callback: DnsResolver.Callback<in List<InetAddress>>,
    ) {
        // A cancelled query returns without calling the callback, so a caller waiting on it must
        // rely on the cancel.
        if (signal?.isCanceled == true) return
        executor.execute {
            val known = runCatching { InetAddress.getAllByName(domain).toList() }
            // The address length picks the family: 16 bytes for AAAA, 4 for anything else.
            val answer = known.getOrDefault(emptyList()).filter { it.address.size == if (nsType == DnsResolver.TYPE_AAAA) 16 else 4 }
            // A known name answers rcode 0 even when it has no address of the requested family.
            callback.onAnswer(answer, if (known.isSuccess) 0 else 3)
        }
    }

    /** A raw DNS message with one A or AAAA question, answered as a raw response; cancelled: no answer. */
    @Implementation
    fun rawQuery(
        network: Network?,
        query: ByteArray,
        flags: Int,
        executor: Executor,
        signal: CancellationSignal?,
        callback: DnsResolver.Callback<in ByteArray>,
    ) {
        if (signal?.isCanceled == true) return
        executor.execute {
            // The question starts right after the 12-byte header.
            var end = 12
            val labels = mutableListOf<String>()
            while (query[end] > 0) labels += String(query, end + 1, query[end].toInt()).also { end += it.length + 1 }
            // QTYPE occupies the two bytes after the terminator. Its low byte is enough to tell A
            // (1) from AAAA (28).
            val type = query[end + 2].toInt()
            val known = runCatching { InetAddress.getAllByName(labels.joinToString(".")).toList() }
            val answers = known.getOrDefault(emptyList()).filter { it.address.size == if (type == DnsResolver.TYPE_AAAA) 16 else 4 }
            val rcode = if (known.isSuccess) 0 else 3
            val out = ByteArrayOutputStream()
            out.write(query, 0, 2)
            // Flags 0x81 and 0x80|rcode mark a response with recursion desired and available. The
            // counts are one question and one answer per address; the answer count fits a single
            // byte.
            out.write(byteArrayOf(0x81.toByte(), (0x80 or rcode).toByte(), 0, 1, 0, answers.size.toByte(), 0, 0, 0, 0))
            // Copies the question from offset 12 through the terminator and the four type and
            // class bytes, which is end + 5 − 12 bytes.
            out.write(query, 12, end + 5 - 12)
            for (address in answers) {
                // Each answer points back to the name at offset 12 (0xc0 12) and repeats the type.
                // It has class 1 and a TTL of 60 seconds, then the address length and the address.
                out.write(byteArrayOf(0xc0.toByte(), 12, 0, type.toByte(), 0, 1, 0, 0, 0, 60, 0, address.address.size.toByte()))
                out.write(address.address)
            }
            callback.onAnswer(out.toByteArray(), rcode)
        }
    }
}

/** Networks, the probe endpoints' TLS server and broadcast capture for the service tests. */
/** The panel's side of the tile's startActivityAndCollapse(PendingIntent): keeps what it opens. */
@Implements(TileService::class)
class ShadowTilePanel : ShadowTileService() {
    @Implementation
    fun startActivityAndCollapse(pendingIntent: PendingIntent) {
        // Records the PendingIntent the tile opens, in place of collapsing the panel.
        opened = pendingIntent
    }

    companion object {
        /**
         * Shared across instances, so a test reads the last intent opened from the companion.
         */
        var opened: PendingIntent? = null
    }
}

class ServiceTestRig : AutoCloseable {
    /**
     * Robolectric's application context; tests cast it to Application.
     */
    val context: Context = ApplicationProvider.getApplicationContext()
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    /**
     * Saved before the init block replaces the default, so close can put it back.
     */
    private val previousTls = SSLContext.getDefault()
    private var server: MockWebServer? = null
    /**
     * Every runtime-state broadcast, in arrival order. statuses and the tests read it.
     */
    val broadcasts = mutableListOf<Intent>()

    init {
        // The probes trust the test certificate through the default SSL context, as a test CA
        // installed in the system trust store would make them.
        SSLContext.setDefault(tls(trust = true))
        // The receiver is not exported, so it hears only this app's ACTION_RUNTIME_STATE
        // broadcasts.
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

    /**
     * Registers a network with the given id and transport. It has the internet and not-suspended
     * capabilities and reuses the current active network info.
     */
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
        // Retries for up to 60 seconds before giving up on port 443.
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            val mock = MockWebServer()
            // The server presents the probe certificate with its key (trust = false). The false
            // argument turns off tunnel-proxy mode.
            mock.useHttps(tls(trust = false).socketFactory, false)
            mock.dispatcher = object : Dispatcher() {
                // Every request gets 204, whatever its path or host.
                override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(204)
            }
            try {
                mock.start(InetAddress.getByName("127.0.0.1"), 443)
                // The server is kept so close shuts it down.
                return mock.also { server = it }
            } catch (busy: BindException) {
                runCatching { mock.shutdown() }
                // The BindException is rethrown only once the deadline has passed. Otherwise the
                // loop waits 200 ms and tries again.
                if (System.currentTimeMillis() > end) throw busy
                Thread.sleep(200)
            }
        }
    }

    /** Runs the main looper until the condition holds, or fails after the timeout. */
    fun await(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idling the main looper runs posted work and delivers the pending broadcasts before
            // each check.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // On timeout, the failure message lists every status seen so far.
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what; statuses: ${statuses()}")
            Thread.sleep(25)
        }
    }

    /**
     * Broadcasts without a status extra are skipped.
     */
    fun statuses() = broadcasts.mapNotNull { it.getStringExtra(BravaVoService.EXTRA_STATUS) }

    override fun close() {
        server?.shutdown()
        SSLContext.setDefault(previousTls)
    }

    companion object {
        private const val PASSWORD = "probe-test"
        /** The test certificate and its key; tests install the certificate as a system CA. */
        val keyStore: KeyStore by lazy {
            // A certificate for both probe hosts, made with the JDK's keytool for this run.
            val file = File.createTempFile("probe", ".p12").apply { delete(); deleteOnExit() }
            // keytool is taken from the running JDK's bin directory.
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "probe", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=www.gstatic.com", "-ext", "SAN=dns:www.gstatic.com,dns:cp.cloudflare.com",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", file.path,
                "-storepass", PASSWORD, "-keypass", PASSWORD,
            ).redirectErrorStream(true).start()
            // A nonzero exit fails with keytool's combined output as the message.
            check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
            KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        }

        /**
         * trust = true builds a client context that trusts only the probe certificate. trust =
         * false builds a server context that presents it.
         */
        private fun tls(trust: Boolean): SSLContext = SSLContext.getInstance("TLS").apply {
            if (trust) {
                val store = KeyStore.getInstance("PKCS12").apply {
                    // Loading with null creates an empty store, which then gets the single
                    // certificate entry.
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
