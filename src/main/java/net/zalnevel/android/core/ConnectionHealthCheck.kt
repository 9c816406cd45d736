package net.zalnevel.android.core

import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket

object ConnectionHealthCheck {
    private const val LOCAL_HOST = "127.0.0.1"
    private const val LOCAL_PORT = 10808

    @Throws(IOException::class)
    fun verifyLocalSocks(timeoutMs: Int = 2500) {
        Socket().use { socket ->
            socket.soTimeout = timeoutMs
            socket.connect(InetSocketAddress(LOCAL_HOST, LOCAL_PORT), timeoutMs)
            val input = socket.getInputStream()
            val output = socket.getOutputStream()
            // SOCKS5 greeting: version 5, one method, no authentication.
            output.write(byteArrayOf(0x05, 0x01, 0x00))
            output.flush()
            val greeting = input.readNBytesCompat(2)
            require(greeting.size == 2 && greeting[0] == 0x05.toByte() && greeting[1] == 0x00.toByte()) { "本地安全通道不可用" }

            // CONNECT to 1.1.1.1:443 (IPv4 address type).
            output.write(byteArrayOf(0x05, 0x01, 0x00, 0x01, 1, 1, 1, 1, 0x01, 0xBB.toByte()))
            output.flush()
            val reply = input.readNBytesCompat(10)
            require(reply.size >= 2 && reply[1] == 0x00.toByte()) { "线路暂时不可用" }
        }
    }

    private fun InputStream.readNBytesCompat(length: Int): ByteArray {
        val data = ByteArray(length)
        var offset = 0
        // Loops because read may return fewer bytes than requested. At end of stream it stops
        // early and returns the shorter prefix, which the size checks then reject.
        while (offset < data.size) {
            val count = read(data, offset, data.size - offset)
            if (count < 0) break
            offset += count
        }
        return data.copyOf(offset)
    }
}
