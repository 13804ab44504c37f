/*
 * Starts MainActivity under Robolectric and checks the main screen and the About dialog. One test
 * writes a screenshot of the window to a file; the other exercises the dialog's version line, its
 * creator link and its Close button.
 */
package com.example.mapnavigation

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** The start: MainActivity shows the main screen, drawn to target/screenshots/main.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startShowsMainScreen() {
        compose.onNodeWithText("DXF 열기").assertExists()
        compose.onNodeWithText("블루투스 연결").assertExists()
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        // The decor view is drawn into a bitmap at its laid-out size, and a PNG of more than 1000
        // bytes shows that something was drawn.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots/main.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(file.length() > 1000)
    }

    @Test
    fun aboutShowsVersionOpensCreatorLinkAndCloses() {
        compose.onNodeWithText("정보").performClick()
        compose.onNodeWithText("Version: 1.0.0").assertExists()
        compose.onNodeWithText("Creator").performClick()
        // The creator link opens an ACTION_VIEW intent, and the dialog must still be showing
        // afterwards.
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("youtu.be", intent.data!!.host)
        compose.onNodeWithText("Version: 1.0.0").assertExists()
        // Close removes the dialog, so the version line disappears.
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithText("Version: 1.0.0").assertDoesNotExist()
    }
}
