package com.wu.campuslogin.android

import java.net.Inet4Address
import java.net.NetworkInterface

object NetworkInfo {
    /**
     * The first IPv4 address of an interface that is up and not loopback, or "" when there is
     * none.
     */
    fun currentIpv4Address(): String {
        return runCatching {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
                ?.hostAddress
        }.getOrNull().orEmpty()
    }
}
