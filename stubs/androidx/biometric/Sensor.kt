// Stand-in for the person at the phone's biometric sensor, which Robolectric lacks: delivers a
// successful authentication (with the CryptoObject that the app passed) or an error to the app's own
// BiometricPrompt callback, through androidx's BiometricViewModel.
package androidx.biometric

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Shadows.shadowOf

object Sensor {
    private fun model(a: FragmentActivity) = ViewModelProvider(a).get(BiometricViewModel::class.java)

    fun touch(a: FragmentActivity) {
        val vm = model(a)
        vm.setAuthenticationResult(BiometricPrompt.AuthenticationResult(vm.cryptoObject, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun cancel(a: FragmentActivity) {
        model(a).setAuthenticationError(BiometricErrorData(BiometricPrompt.ERROR_USER_CANCELED, "Cancelled by the user"))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
