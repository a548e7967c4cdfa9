/*
 * Finds the device's IPv4 addresses usable from other machines. Interfaces are classified by name
 * prefix, filtered by address range, then deduplicated and ordered so the preferred address comes
 * first.
 */
package app.solsaria.agenda

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

object Red {
    /**
     * The first matching prefix wins, so "swlan0" is a hotspot and "tun0" is VPN; names like
     * "rmnet0" give null and are dropped.
     */
    fun tipo(nombre: String): String? {
        val n = nombre.lowercase()
        return when {
            n.startsWith("swlan") || n.startsWith("ap") -> "Zona Wi-Fi"
            n.startsWith("wlan") || n.startsWith("wl") -> "Wi-Fi"
            n.startsWith("eth") || n.startsWith("en") -> "Cable"
            n.startsWith("tailscale") || n.startsWith("tun") -> "Tailscale / VPN"
            else -> null
        }
    }

    // Tailscale asigna IPs del rango CGNAT 100.64.0.0/10: el segundo octeto cae en 64..127.
    fun esTailscale(ip: String): Boolean {
        // Non-numeric parts are discarded, so "100.x.1.2" yields three octets and fails the size
        // check.
        val o = ip.split('.').mapNotNull { it.toIntOrNull() }
        return o.size == 4 && o[0] == 100 && o[1] in 64..127
    }

    fun direcciones(): List<Direccion> {
        val ifaces = runCatching { NetworkInterface.getNetworkInterfaces() }.getOrNull() ?: return emptyList()
        val orden = listOf("Wi-Fi", "Zona Wi-Fi", "Cable", "Tailscale / VPN")
        val out = mutableListOf<Direccion>()
        for (iface in Collections.list(ifaces)) {
            if (!iface.isUp || iface.isLoopback || iface.isVirtual) continue
            val t = tipo(iface.name) ?: continue
            for (dir in Collections.list(iface.inetAddresses)) {
                if (dir !is Inet4Address) continue
                val ip = dir.hostAddress ?: continue
                // VPN interfaces keep only 100.64/10 addresses; the others keep only private
                // site-local ones.
                if (if (t == "Tailscale / VPN") esTailscale(ip) else dir.isSiteLocalAddress) {
                    out.add(Direccion(t, ip))
                }
            }
        }
        // distinctBy keeps the first occurrence and the sort is stable, so a Wi-Fi address is the
        // one ipLocal returns.
        return out.distinctBy { it.ip }.sortedBy { orden.indexOf(it.tipo) }
    }

    fun ipLocal(): String? = direcciones().firstOrNull()?.ip
}
