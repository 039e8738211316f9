package vn.dalnoro.mobile

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

// The start command (README): Robolectric hosts MainActivity, and this prints the texts that its
// screen and dialogs show. Surefire runs it only when named: mvn test -Dtest=Launcher
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val app = launch().get()
        waitUntil { ShadowDialog.getLatestDialog() != null }
        (listOf(app.window) + ShadowDialog.getShownDialogs().map { it.window!! }).forEach { print(it.decorView) }
    }

    private fun print(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) view.text.ifEmpty { view.hint?.let { "[$it]" } ?: "" }.let { if (it.isNotEmpty()) println(it) }
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it)) }
    }
}
