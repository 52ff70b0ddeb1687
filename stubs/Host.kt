// The host side of a run under Robolectric: installs the phone's stand-ins (keystore, Downloads)
// and starts the stub servers, as the phone and the owner's server would be there.
package com.mivitia.stubs

object Host {
    fun start(): ServerStub {
        AndroidKeyStoreStub.install()
        DownloadsProviderStub.install()
        return ServerStub()
    }
}
