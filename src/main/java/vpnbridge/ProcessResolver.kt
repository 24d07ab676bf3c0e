/*
 * Wraps the VPN service that process lookups go through.
 */
package vpnbridge

import com.follow.clash.service.VpnService

class ProcessResolver(@JvmField val receiver: VpnService)
