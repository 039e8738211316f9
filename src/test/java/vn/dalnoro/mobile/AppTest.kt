/*
 * Checks that a fresh launch with no remembered code opens on the login screen, with the sign-in
 * button visible and the version label filled in.
 */
package vn.dalnoro.mobile

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startsOnLoginWithVersion() {
        val app = launch().get()
        assertEquals(MainActivity.Screen.LOGIN, app.screen)
        assertEquals(View.VISIBLE, app.findViewById<View>(R.id.loginButton).visibility)
        assertEquals("Phiên bản ${BuildConfig.VERSION_NAME}", app.text(R.id.loginVersion))
    }
}
