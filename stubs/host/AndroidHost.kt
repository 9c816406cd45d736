/*
 * Stand-in (host): what a device gives the app and Robolectric lacks. The VPN builder's String
 * overloads and a TUN device (a FIFO, so a run can put packets through it), detachFd/adoptFd for
 * that descriptor, the native library folder (pointing at the stand-in proxy cores in
 * stubs/cores), running a started service as Android would, and the stand-in API server process
 * with the settings that point the app at it. Not part of the app.
 */
package net.zalnevel.stubs

import android.app.Service
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import net.zalnevel.android.core.VpnController
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    lateinit var builder: VpnService.Builder

    /**
     * Returns the builder without checking or recording the address, unlike Android, which rejects
     * a malformed address.
     */
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    /** The TUN device is a FIFO: what a run writes into it is what tun2socks reads. */
    @Implementation
    fun establish(): ParcelFileDescriptor {
        val fifo = File(Files.createTempDirectory("tun").toFile(), "tun0")
        check(ProcessBuilder("mkfifo", fifo.path).start().waitFor() == 0) { "mkfifo failed" }
        AndroidHost.tun = fifo
        return ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE)
    }
}

@Implements(ParcelFileDescriptor::class)
class ShadowTunDescriptor : ShadowParcelFileDescriptor() {
    @RealObject
    lateinit var descriptor: ParcelFileDescriptor

    /** Hands out the raw fd; the descriptor is kept so that adoptFd can close it. */
    @Implementation
    fun detachFd(): Int = descriptor.fd.also { detached[it] = descriptor }

    companion object {
        private val detached = ConcurrentHashMap<Int, ParcelFileDescriptor>()

        @JvmStatic
        @Implementation
        fun adoptFd(fd: Int): ParcelFileDescriptor =
            requireNotNull(detached.remove(fd)) { "fd $fd was not detached" }
    }
}

object AndroidHost {
    private val root = File(System.getProperty("user.dir"))
    private var server: Process? = null
    private val services = mutableMapOf<Class<out Service>, ServiceController<out Service>>()
    private var startId = 0

    /** The TUN device of the last established VPN interface. */
    @Volatile
    var tun: File? = null

    /** Base of the stand-in server, e.g. http://127.0.0.1:40123; started once per JVM. */
    lateinit var serverUrl: String
        private set

    fun startServer(accessTtlSeconds: Int = 900): String {
        if (server == null) {
            val process = ProcessBuilder("python3", "stubs/server/api_server.py", "--access-ttl", "$accessTtlSeconds")
                .directory(root)
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start()
            val ready = process.inputStream.bufferedReader().readLine() ?: error("stand-in server did not start")
            serverUrl = "http://127.0.0.1:" + ready.removePrefix("READY ").trim()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            server = process
        }
        System.setProperty("zalnevel.api.url", "$serverUrl/api/v1/")
        System.setProperty("zalnevel.update.url", "$serverUrl/updater/android.json")
        return serverUrl
    }

    /**
     * A fresh start of the app's process: the services and connection state of an earlier run end,
     * the native library folder holds the stand-in cores.
     */
    fun prepare() {
        stopServices()
        VpnController.markDisconnected()
        RuntimeEnvironment.getApplication().applicationInfo.nativeLibraryDir = File(root, "stubs/cores").absolutePath
    }

    /** Ends the running services, as the end of the app's process does. */
    fun stopServices() {
        services.values.forEach { runCatching { it.destroy() } }
        services.clear()
    }

    /** Runs every service that the app started, as Android would. */
    fun runStartedServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            val type = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            val controller = services.getOrPut(type) { Robolectric.buildService(type, intent).create() }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** The running instance of a started service. */
    fun <T : Service> service(type: Class<T>): T = type.cast(services.getValue(type).get())

    /** Puts one packet through the TUN device, as the device's apps would. */
    fun sendThroughTun(packet: ByteArray) {
        requireNotNull(tun) { "no VPN interface" }.outputStream().use { it.write(packet) }
    }
}
