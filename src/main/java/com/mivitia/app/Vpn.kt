package com.mivitia.app

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.ByteArrayInputStream
import org.json.JSONObject

/**
 * Built-in WireGuard client. A `wg` JSON block becomes a wg-quick profile,
 * and wireguard-android's userspace (GoBackend) tunnel carries the traffic.
 */
object Vpn {

    private var backend: GoBackend? = null
    @Volatile var state: Tunnel.State = Tunnel.State.DOWN
        private set
    /** Last connect failure's message, or null once connected. */
    @Volatile var lastError: String? = null
        private set

    private val tunnel = object : Tunnel {
        override fun getName() = "pirin"
        // The backend calls this on later transitions too, so state follows drops as well as
        // explicit up and down.
        override fun onStateChange(newState: Tunnel.State) { state = newState }
    }

    /**
     * Created once on the application context, so this singleton holds no Activity.
     */
    private fun backend(c: Context): GoBackend =
        backend ?: GoBackend(c.applicationContext).also { backend = it }

    fun hasProfile(c: Context): Boolean = Prefs.wgConf(c) != null

    /** Non-null when the OS needs VPN consent before we can bring the tunnel up. */
    fun consentIntent(c: Context): Intent? = VpnService.prepare(c.applicationContext)

    /** Bring the tunnel up from the stored profile. True on success. */
    fun up(c: Context): Boolean {
        val conf = Prefs.wgConf(c) ?: return false
        return try {
            // Broad Throwable, not just Exception, so any failure of the
            // backend is recorded in lastError instead of propagating.
            val cfg = Config.parse(
                ByteArrayInputStream(conf.toByteArray(Charsets.UTF_8))
            )
            state = backend(c).setState(tunnel, Tunnel.State.UP, cfg)
            lastError = null
            state == Tunnel.State.UP
        } catch (e: Throwable) {
            // Some throwables carry no message, and the class name keeps lastError non-null after
            // a failure.
            lastError = e.message ?: e.javaClass.simpleName
            false
        }
    }

    fun down(c: Context) {
        // Errors while stopping are ignored, and state then keeps its last value.
        try { state = backend(c).setState(tunnel, Tunnel.State.DOWN, null) } catch (_: Throwable) {}
    }

    /** Bring the tunnel up in the background if consent was previously granted. */
    fun ensureUp(c: Context) {
        // up runs on a new thread so the caller never waits on the backend.
        if (hasProfile(c) && consentIntent(c) == null) Thread { up(c) }.start()
    }

    // --- wg-quick profile generation ---------------------------------------

    fun profileText(wg: JSONObject): String = buildString {
        append("[Interface]\n")
        // A missing private_key, address, peer_pubkey or endpoint makes getString throw
        // JSONException.
        append("PrivateKey = ").append(wg.getString("private_key")).append('\n')
        append("Address = ").append(wg.getString("address")).append('\n')
        wg.optString("dns").takeIf { it.isNotBlank() }?.let { append("DNS = ").append(it).append('\n') }
        append('\n')
        append("[Peer]\n")
        append("PublicKey = ").append(wg.getString("peer_pubkey")).append('\n')
        // Endpoint is host:port. For example, endpoint "host" with no port gives "host:51821".
        append("Endpoint = ").append(wg.getString("endpoint")).append(':')
            .append(wg.optInt("port", 51821)).append('\n')
        // The default routes all IPv4 and IPv6 traffic through the tunnel.
        append("AllowedIPs = ").append(wg.optString("allowed_ips", "0.0.0.0/0, ::/0")).append('\n')
        append("PersistentKeepalive = 25\n")
    }
}
