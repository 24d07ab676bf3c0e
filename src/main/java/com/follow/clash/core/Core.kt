/*
 * Declares the callbacks a tunnel uses to protect sockets and name a connection's process, and
 * parses address text into a socket address.
 */
package com.follow.clash.core

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI

interface TunInterface {
    fun protect(socket: Int)

    fun resolverProcess(protocol: Int, source: String, target: String, uid: Int): String
}

object Core {
    // "host:port", with an IPv6 host in brackets.
    fun parseAddress(address: String): InetSocketAddress {
        // The scheme prefix lets URI split host and port; for example, "[::1]:443" gives host
        // "[::1]" and port 443.
        val uri = URI("tcp://$address")
        return InetSocketAddress(InetAddress.getByName(uri.host), uri.port)
    }
}
