// The host side of a run under Robolectric: installs the phone's stand-ins (keystore, Downloads)
// and starts the stub servers, as the phone and the owner's server would be there.
package com.mivitia.stubs

import androidx.core.content.FileProvider
import org.robolectric.util.ReflectionHelpers

object Host {
    fun start(): ServerStub {
        // Each run is a new app process, but FileProvider's static cache still holds the roots of
        // the last run's data folder.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        AndroidKeyStoreStub.install()
        DownloadsProviderStub.install()
        return ServerStub()
    }
}
