/*
 * A VPN service that looks up the connectivity manager on first use and keeps package names by uid
 * in a map safe for concurrent access.
 */
package com.follow.clash.service

import android.net.ConnectivityManager
import java.util.concurrent.ConcurrentHashMap

class VpnService : android.net.VpnService() {
    val connectivity = lazy { getSystemService(ConnectivityManager::class.java) }

    val uidPackageNames = ConcurrentHashMap<Int, String>()
}
