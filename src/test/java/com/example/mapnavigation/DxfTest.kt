/*
 * Drives the DXF jobs through MainActivity under Robolectric. Files go in through the shadowed
 * document picker, and the tests read the counts, the point labels, the size toast and the effect
 * of the settings dialog from the screen. The dxf helper wraps entities in a CP949 ENTITIES
 * section, so Korean texts arrive in that encoding.
 */
package com.example.mapnavigation

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.RandomAccessFile
import java.nio.charset.Charset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A DXF ENTITIES section in CP949 holding the given entities (each starting with its type). */
fun dxf(vararg entities: String) =
    ("0\nSECTION\n2\nENTITIES\n" + entities.joinToString("") { "0\n$it\n" } + "0\nENDSEC\n0\nEOF\n")
        .toByteArray(Charset.forName("CP949"))

/** Waits until a node shows the given text (as part of its text). */
fun ComposeTestRule.waitForText(text: String) = waitUntil(10_000) {
    // Matching on a substring lets a test wait for the start of a longer line.
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}

@RunWith(AndroidJUnit4::class)
class DxfTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Expected from this sample: the LINE and the open POLYLINE count as 2 lines, the closed
     * LWPOLYLINE as 1 polygon, and the TEXT and MTEXT as 2 points, both at the 5186 origin.
     */
    private val sample = dxf(
        "LINE\n10\n200000\n20\n600000\n11\n200100\n21\n600100",
        "LWPOLYLINE\n70\n1\n10\n200000\n20\n600000\n10\n200100\n20\n600000\n10\n200100\n20\n600100",
        "POLYLINE\n66\n1\n70\n0\n0\nVERTEX\n10\n200000\n20\n600000\n0\nVERTEX\n10\n200050\n20\n600050\n0\nSEQEND",
        "TEXT\n10\n200000\n20\n600000\n1\n정문",
        "MTEXT\n10\n200000\n20\n600000\n1\n\\fArial|b0|i0;측점 A"
    )

    /** Taps "DXF 열기" and hands the file to the document picker's result. */
    private fun pick(file: File) {
        compose.onNodeWithText("DXF 열기").performClick()
        val activity = shadowOf(compose.activity)
        // The click must have started an ACTION_OPEN_DOCUMENT request; the result is then
        // delivered with the file's URI as if the user had chosen it.
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun importShowsCountsAndCleanedTexts() {
        pick(folder.newFile("site.dxf").apply { writeBytes(sample) })
        // Parsing runs on a background dispatcher, so the test waits for the summary instead of
        // asserting at once.
        compose.waitForText("선 2개, 폴리곤 1개, 포인트 2개")
        compose.onNodeWithText("정문 (38.000000, 127.000000)").assertExists()
        // The MTEXT formatting prefix up to the semicolon must be stripped, leaving only its text.
        compose.onNodeWithText("측점 A (38.000000, 127.000000)").assertExists()
    }

    @Test
    fun largeFileGivesToastAndIsNotParsed() {
        val file = folder.newFile("large.dxf")
        // setLength makes a 31 MiB file without writing any data, which exceeds the 30 MiB limit.
        RandomAccessFile(file, "rw").use { it.setLength(31L * 1024 * 1024) }
        pick(file)
        compose.waitForIdle()
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("(31.0MB)"))
        // No summary row appears, which shows the file was not parsed.
        compose.onNodeWithText("개, 폴리곤", substring = true).assertDoesNotExist()
    }

    @Test
    fun settingsReachImportAndGuardTheirInputs() {
        compose.onNodeWithText("DXF 설정").performClick()
        // "1.2.3" is not accepted: the field still shows "2.0" for the next replacement to find.
        compose.onNodeWithText("2.0").performTextReplacement("1.2.3")
        compose.onNodeWithText("2.0").performTextReplacement("3.5")
        compose.onNodeWithText("3.5").assertExists()
        compose.onNodeWithContentDescription("포인트 색상 빨강").assertIsSelected()
        compose.onNodeWithContentDescription("포인트 색상 파랑").performClick().assertIsSelected()
        compose.onNodeWithContentDescription("포인트 색상 빨강").assertIsNotSelected()
        // Tapping the field that shows the current code opens the menu, and the 5174 item then
        // chooses it.
        compose.onNodeWithText("5186").performClick()
        compose.onNodeWithText("5174").performClick()
        compose.onNodeWithText("5174").assertTextEquals("5174")
        compose.onNodeWithText("확인").performClick()
        compose.onNodeWithText("프로젝트: Project (EPSG:5174)").assertExists()

        pick(folder.newFile("site.dxf").apply { writeBytes(sample) })
        // The same sample read as 5174 no longer lands on 38.000000, which shows the new code
        // reached the parser.
        compose.waitForText("정문 (38.90")
    }
}
