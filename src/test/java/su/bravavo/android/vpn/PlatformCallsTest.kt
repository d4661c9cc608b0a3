/*
 * Calls, under Robolectric, the platform methods the core uses on BravaVoService, as the core
 * would call them, without starting a tunnel. Shadows stand in for the missing system pieces:
 * ShadowOwnerConnectivity answers connection-owner lookups from a map the test fills.
 * SystemCaStore, registered as a temporary security provider, plays Android's CA store. The rig's
 * shadows cover DNS and the VPN builder. Each test checks one group of calls: DNS lookups and
 * cancellation, default-interface monitoring, the tunnel's disallowed apps, connection owners,
 * system certificates and core notifications.
 */
package su.bravavo.android.vpn

import android.app.NotificationManager
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Process
import app.profile.NetworkChangeCallback
import app.profile.ProfileConverter
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.OverrideOptions
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.util.Collections
import java.util.Date
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowVpnService
import android.app.Notification as AndroidNotification
import io.nekohasekai.libbox.Notification as CoreNotification

/** getConnectionOwnerUid as the system answers it: the uid owning a registered connection. */
@Implements(ConnectivityManager::class)
class ShadowOwnerConnectivity : ShadowConnectivityManager() {
    /**
     * Answers only for a protocol and both endpoints the test registered, and returns INVALID_UID
     * for anything else.
     */
    @Implementation
    fun getConnectionOwnerUid(protocol: Int, local: InetSocketAddress, remote: InetSocketAddress): Int =
        owners[Triple(protocol, local, remote)] ?: Process.INVALID_UID

    companion object {
        /**
         * Keyed by protocol number, local address and remote address. It lives in the companion,
         * so entries stay for the whole run.
         */
        val owners = mutableMapOf<Triple<Int, InetSocketAddress, InetSocketAddress>, Int>()
    }
}

/** Android's "AndroidCAStore" on the JVM, read-only: the test certificate as the one system CA. */
class SystemCaStore : KeyStoreSpi() {
    /**
     * Holds the rig's probe certificate under a single alias, which is all the store ever lists.
     */
    private val certificates = mapOf("system:probe" to ServiceTestRig.keyStore.getCertificate("probe"))
    /**
     * Loading ignores its stream and password, so KeyStore.load(null) works as it does on the
     * device.
     */
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineAliases() = Collections.enumeration(certificates.keys)
    override fun engineGetCertificate(alias: String) = certificates[alias]
    override fun engineContainsAlias(alias: String) = alias in certificates
    override fun engineSize() = certificates.size
    override fun engineIsCertificateEntry(alias: String) = alias in certificates
    override fun engineIsKeyEntry(alias: String) = false
    /**
     * The reverse lookup finds the alias by certificate equality, or returns null.
     */
    override fun engineGetCertificateAlias(cert: Certificate) = certificates.entries.firstOrNull { it.value == cert }?.key
    /**
     * The store has no keys, chains or dates, so these lookups return null.
     */
    override fun engineGetKey(alias: String, password: CharArray?): Key? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    /**
     * The store is read-only, so every write throws.
     */
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) = throw UnsupportedOperationException()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
}

/** The platform calls the core makes into BravaVoService, called as the core calls them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowDnsResolver::class, ShadowOwnerConnectivity::class])
class PlatformCallsTest {
    private val rig = ServiceTestRig()
    /**
     * The service is created but never started. The tests call its platform methods directly.
     */
    private val controller = Robolectric.buildService(BravaVoService::class.java).create()
    private val service = controller.get()

    @After
    fun tearDown() {
        controller.destroy()
        rig.close()
    }

    @Test
    fun dnsGoesThroughAndroidsResolverAndEndsWhenCancelled() {
        rig.addPhysicalNetwork()
        // raw() being true tells the core it may send whole DNS messages through exchange, as well
        // as name lookups.
        val dns = service.localDNSTransport()
        assertTrue(dns.raw())
        val found = ExchangeContext().also { dns.lookup(it, "ip4", "www.gstatic.com") }
        assertEquals("127.0.0.1", found.success)
        // An unknown name reports error code 3, the DNS "name does not exist" code.
        assertEquals(3, ExchangeContext().also { dns.lookup(it, "ip4", "absent.invalid") }.errorCode)
        // An A question for www.gstatic.com, id 0x1234.
        val question = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) +
            "www.gstatic.com".split(".").flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() } + byteArrayOf(0, 0, 1, 0, 1)
        val answer = ExchangeContext().also { dns.exchange(it, question) }.rawSuccess!!
        // The response keeps the question's id.
        assertEquals(listOf<Byte>(0x12, 0x34), answer.take(2))
        // The last four bytes of the answer record are its IPv4 address.
        assertEquals(listOf<Byte>(127, 0, 0, 1), answer.takeLast(4))
        // Android never answers a cancelled query, so the call must end on the core's cancel.
        val calls = listOf<(ExchangeContext) -> Unit>({ dns.exchange(it, question) }, { dns.lookup(it, "ip4", "www.gstatic.com") })
        for (call in calls) {
            // The context is cancelled before the call. ShadowDnsResolver then never answers, so
            // only the cancel can end the call.
            val cancelled = ExchangeContext().apply { cancel() }
            val caller = thread(isDaemon = true) { runCatching { call(cancelled) } }
            caller.join(5_000)
            // Five seconds is the bound, and a thread still blocked after it fails the test.
            assertFalse("a cancelled query still holds the core's thread", caller.isAlive)
        }
    }

    @Test
    fun defaultInterfaceFollowsTheUnderlyingNetwork() {
        val network = rig.addPhysicalNetwork()
        // The physical network is on lo, so updates carry lo's name and interface index.
        val lo = "lo" to NetworkInterface.getByName("lo").index
        val updates = mutableListOf<Pair<String, Int>>()
        val listener = InterfaceUpdateListener { name, index, _, _ -> updates += name to index }
        val connectivity = shadowOf(rig.context.getSystemService(ConnectivityManager::class.java))
        service.startDefaultInterfaceMonitor(listener)
        // Starting the monitor registers exactly one NetworkChangeCallback.
        val callback = connectivity.networkCallbacks.filterIsInstance<NetworkChangeCallback>().single()
        callback.onLost(network)
        callback.onAvailable(network)
        // lo is reported once when monitoring starts, as an empty name with index -1 when the
        // network is lost, and as lo again when it returns.
        assertEquals(listOf(lo, "" to -1, lo), updates)
        assertEquals(lo, service.interfaces.next().let { it.name to it.index })
        service.closeDefaultInterfaceMonitor(listener)
        // Closing the monitor unregisters its callback.
        assertTrue(connectivity.networkCallbacks.none { it is NetworkChangeCallback })
    }

    @Test
    fun tunDisallowsTheProfilesExcludedAppsButNotTheBypassList() {
        ShadowVpnService.setPrepareResult(null)
        // Both packages are installed. Only com.example.mail is excluded by the profile.
        for (name in listOf("com.example.mail", "ru.sberbankmobile")) {
            shadowOf(rig.context.packageManager).installPackage(PackageInfo().apply { packageName = name })
        }
        // A sing-box profile excluding one installed and one absent app; smart routing on.
        val profile = """{"inbounds":[{"type":"tun","tag":"tun-in","address":["172.19.0.1/30"],"auto_route":true,
            "exclude_package":["com.example.mail","com.example.absent"]}],"outbounds":[{"type":"direct","tag":"proxy"}]}"""
        // The service is passed for both of CommandServer's arguments.
        val server = CommandServer(service, service)
        server.startOrReloadService(ProfileConverter.convertRaw(profile, true), OverrideOptions())
        // RoutingConfig routes the bypass apps by domain instead, so they stay in the tunnel.
        assertEquals(listOf("com.example.mail"), ShadowVpnBuilder.established!!.disallowed)
        server.close()
    }

    @Test
    fun connectionOwnerCertificatesAndNotificationsFromTheCore() {
        val local = InetSocketAddress("172.19.0.1", 40000)
        val remote = InetSocketAddress("192.0.2.1", 443)
        // Protocol 6 is TCP. The map makes uid 10123 own this exact connection.
        ShadowOwnerConnectivity.owners[Triple(6, local, remote)] = 10123
        // The uid is shared by two packages, and the first one is reported as the process path.
        shadowOf(rig.context.packageManager).setPackagesForUid(10123, "com.example.mail", "com.example.shared")
        val owner = service.findConnectionOwner(6, "172.19.0.1", 40000, "192.0.2.1", 443)
        assertEquals(10123 to "com.example.mail", owner.userId to owner.processPath)
        // The same endpoints over protocol 17 (UDP) have no owner, so the lookup throws.
        assertTrue(runCatching { service.findConnectionOwner(17, "172.19.0.1", 40000, "192.0.2.1", 443) }.isFailure)

        // The provider maps the AndroidCAStore key store type to SystemCaStore, so the service's
        // lookup finds a store on the JVM.
        val provider = object : Provider("TestAndroidCAStore", "1", "") {
            init { put("KeyStore.AndroidCAStore", SystemCaStore::class.java.name) }
        }
        Security.addProvider(provider)
        // The provider is removed even if the call throws, so it cannot leak into later tests.
        val pem = try { service.systemCertificates().next() } finally { Security.removeProvider(provider.name) }
        // The PEM text wraps its base64 at 64 characters and starts with the standard header line.
        assertTrue(pem.lines().all { it.length <= 64 } && pem.startsWith("-----BEGIN CERTIFICATE-----\n"))
        val parsed = CertificateFactory.getInstance("X.509").generateCertificate(pem.byteInputStream())
        // Parsing the PEM back gives the same certificate, so the encoding round-trips.
        assertEquals(ServiceTestRig.keyStore.getCertificate("probe"), parsed)

        service.sendNotification(CoreNotification().apply {
            identifier = "rule-set"; typeName = "Правила"; typeID = 7; title = "Обновление"; body = "Правила обновлены"
        })
        // Ids below 2000 are kept off the app's own notifications.
        val posted = shadowOf(rig.context.getSystemService(NotificationManager::class.java)).getNotification(2_000)
        // The notification's channel is named by the core's identifier.
        assertEquals("rule-set", posted.channelId)
        assertEquals("Обновление: Правила обновлены",
            "${posted.extras.getString(AndroidNotification.EXTRA_TITLE)}: ${posted.extras.getString(AndroidNotification.EXTRA_TEXT)}")
    }
}
