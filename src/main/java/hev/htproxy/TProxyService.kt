/*
 * Exposes native start, stop and statistics calls for the tunnel, which become callable once the
 * companion's init has loaded the library.
 */
package hev.htproxy

class TProxyService {
    /* JNI */
    external fun TProxyStartService(configPath: String, fd: Int)
    external fun TProxyStopService()
    external fun TProxyGetStats(): LongArray?

    companion object {
        init {
            System.loadLibrary("hev-socks5-tunnel")
        }
    }
}
