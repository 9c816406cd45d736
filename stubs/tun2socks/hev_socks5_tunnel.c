/*
 * Stand-in (device-level component): libhev-socks5-tunnel.so, the tun2socks library behind the
 * JNI class hev.htproxy.TProxyService. It does no TCP/IP and relays nothing: start reads the TUN
 * descriptor on a thread, stop ends that thread, and stats counts the packets and bytes that were
 * really read from the descriptor (tx: device -> tunnel). rx stays 0, since nothing comes back.
 */
#include <jni.h>
#include <poll.h>
#include <pthread.h>
#include <unistd.h>

static pthread_t worker;
static volatile int running;
static int tun_fd = -1;
static jlong tx_packets, tx_bytes, rx_packets, rx_bytes;

static void *pump(void *unused) {
    char buf[65536];
    (void) unused;
    while (running) {
        struct pollfd p = { tun_fd, POLLIN, 0 };
        if (poll(&p, 1, 100) <= 0) continue;
        ssize_t n = read(tun_fd, buf, sizeof buf);
        if (n <= 0) break;
        __atomic_add_fetch(&tx_packets, 1, __ATOMIC_RELAXED);
        __atomic_add_fetch(&tx_bytes, n, __ATOMIC_RELAXED);
    }
    return NULL;
}

static void stop_worker(void) {
    if (!running) return;
    running = 0;
    pthread_join(worker, NULL);
}

JNIEXPORT void JNICALL Java_hev_htproxy_TProxyService_TProxyStartService(JNIEnv *env, jobject self, jstring config, jint fd) {
    (void) env; (void) self; (void) config;
    stop_worker();
    tun_fd = fd;
    tx_packets = tx_bytes = rx_packets = rx_bytes = 0;
    running = 1;
    if (pthread_create(&worker, NULL, pump, NULL) != 0) running = 0;
}

JNIEXPORT void JNICALL Java_hev_htproxy_TProxyService_TProxyStopService(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    stop_worker();
}

JNIEXPORT jlongArray JNICALL Java_hev_htproxy_TProxyService_TProxyGetStats(JNIEnv *env, jobject self) {
    (void) self;
    jlong values[4] = {
        __atomic_load_n(&tx_packets, __ATOMIC_RELAXED), __atomic_load_n(&tx_bytes, __ATOMIC_RELAXED),
        __atomic_load_n(&rx_packets, __ATOMIC_RELAXED), __atomic_load_n(&rx_bytes, __ATOMIC_RELAXED),
    };
    jlongArray result = (*env)->NewLongArray(env, 4);
    if (result) (*env)->SetLongArrayRegion(env, result, 0, 4, values);
    return result;
}
