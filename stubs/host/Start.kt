// Starts the app the way this machine can: the stub backend (stubs/backend) on a loopback port, then
// MainActivity under Robolectric, the Android host here. Prints the texts of the first screen and
// saves its screenshot; then logs a new driver in through the screen and does the same for the main
// screen. Run it with the README's start command.
package host

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import backend.Backend
import com.quaronia.driver.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private lateinit var backend: Backend
    private val server = object : ExternalResource() {
        override fun before() {
            backend = Backend().start()
            System.setProperty("rbt.base_url", backend.url)
            println("Backend: ${backend.url}")
        }
        override fun after() = backend.stop()
    }
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(server).around(app)

    private fun show(name: String) {
        app.waitForIdle()
        val texts = app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
        println("== $name ==\n" + texts.joinToString("\n"))
        val shot = File("target/$name.png")
        val view = app.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        shot.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${shot.absolutePath}")
    }

    private fun waitFor(text: String) =
        app.waitUntil(10_000) { app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun start() {
        show("start-login")
        app.onNodeWithText("Nomor HP").performTextInput("081200000001")
        app.onNodeWithText("Kirim kode OTP").performClick()
        waitFor("Kode: ")
        app.onNodeWithText("Kode OTP").performTextInput(backend.otps.getValue("081200000001"))
        app.onNodeWithText("Verifikasi").performClick()
        waitFor("Nama lengkap")
        app.onNodeWithText("Nama lengkap").performTextInput("Driver Baru")
        app.onNodeWithText("Verifikasi").performClick()
        waitFor("Plat nomor")
        app.onNodeWithText("Plat nomor").performTextInput("BK 1 RBT")
        app.onNodeWithText("Daftar jadi driver").performClick()
        waitFor("Kerja")
        show("start-main")
    }
}
