// Stand-in for the native part of the WireGuard tunnel (com.wireguard.android.backend.GoBackend),
// which needs wg-go and a running VpnService that Robolectric lacks. Only the backend is stood in:
// the library's own Config still parses the profile. setState reports the new state to the Tunnel.
package com.mivitia.stubs

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = GoBackend::class, isInAndroidSdk = false)
class ShadowGoBackend {
    @Implementation
    fun __constructor__(context: Context) = Unit

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        tunnel.onStateChange(state)
        return state
    }
}
