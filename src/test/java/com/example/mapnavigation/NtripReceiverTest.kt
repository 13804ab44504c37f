/*
 * Runs the NTRIP, receiver and POI jobs end to end. setUp grants the Bluetooth permission,
 * registers one bonded shadow device and starts a str2str caster whose mount point MP1 serves
 * whatever is written to its input port. The tests drive the screen by text, feed NMEA lines into
 * the shadow RFCOMM socket and read what the app writes to it. On the caster side, they write
 * corrections into its input and read back the fixes the app sends up.
 */
package com.example.mapnavigation

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The NTRIP, receiver and POI jobs through MainActivity, against a real caster (rtklib's str2str on
 * free loopback ports) and Robolectric's Bluetooth shadows as the receiver.
 */
@RunWith(AndroidJUnit4::class)
class NtripReceiverTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Quality 4, 12 satellites, HDOP 0.9 and 50.0 m altitude. 3800.000 N is 38 degrees 00 minutes
     * and 12700.000 E is 127 degrees 00 minutes, so the fix lands at 38.0, 127.0.
     */
    private val gga = "\$GNGGA,123519,3800.000,N,12700.000,E,4,12,0.9,50.0,M,,,,*47"
    private val casterPort = freePort()
    private val inputPort = freePort()
    private lateinit var caster: Process
    private lateinit var device: BluetoothDevice
    /**
     * Lazy, so the first use creates it; the test, the app and tearDown all work on this one
     * instance.
     */
    private val socket by lazy {
        device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
    }

    /**
     * Binding port 0 lets the system pick a free port, whose number is kept after the socket
     * closes.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Before
    fun setUp() {
        val app: Application = ApplicationProvider.getApplicationContext()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        @Suppress("DEPRECATION")
        val adapter = BluetoothAdapter.getDefaultAdapter()
        device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("GNSS-RTK")
        // The bonded set holds only this device, and the device list shows it as GNSS-RTK.
        shadowOf(adapter).setBondedDevices(setOf(device))

        // The caster takes raw data on inputPort as a TCP server and serves it as an NTRIP caster
        // on casterPort, with user "user", password "pass" and mount point MP1. Its output goes to
        // a log file.
        caster = ProcessBuilder(
            "str2str", "-in", "tcpsvr://:$inputPort",
            "-out", "ntripc://user:pass@:$casterPort/MP1:MP1;RTCM 3.2;1005;2;GPS;KOR;37.5;127.0;0;0;RTKLIB;none;B;N;0",
            "-b", "1"
        ).redirectErrorStream(true).redirectOutput(File("target/str2str.log")).start()
        // Waits up to 50 × 100 ms = 5 s for the caster port to accept a connection before any test
        // starts.
        repeat(50) {
            if (runCatching { Socket("127.0.0.1", casterPort).close() }.isSuccess) return
            Thread.sleep(100)
        }
    }

    @After
    fun tearDown() {
        // The shadow socket's piped input wakes a blocked read only when its writer closes.
        shadowOf(socket).inputStreamFeeder.close()
        caster.destroy()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun fillNtripFields(port: Int, password: String) {
        compose.onNodeWithText("서버").performTextInput("127.0.0.1")
        compose.onNodeWithText("포트").performTextInput("$port")
        compose.onNodeWithText("아이디").performTextInput("user")
        compose.onNodeWithText("비밀번호").performTextInput(password)
        compose.onNodeWithText("마운트포인트 이름").performTextInput("MP1")
    }

    private fun connectReceiver() {
        socket // taken first, so the app gets this shared socket
        click("블루투스 연결")
        click("GNSS-RTK")
        compose.waitForText("수신기 상태: 블루투스 연결됨")
    }

    /**
     * Each fed line ends in a newline, and flush makes it readable to the app at once.
     */
    private fun feed(line: String) = shadowOf(socket).inputStreamFeeder.apply {
        write("$line\n".toByteArray())
        flush()
    }

    @Test
    fun mountPointsAreListedAndPicked() {
        compose.onNodeWithText("서버").performTextInput("127.0.0.1")
        compose.onNodeWithText("포트").performTextInput("$casterPort")
        click("마운트포인트")
        // MP1 comes from the caster's source table, and tapping it fills the mount point field.
        compose.waitForText("MP1")
        click("MP1")
        compose.onNodeWithText("마운트포인트 이름").assertTextContains("MP1")

        // A freshly freed port has no listener, so the request fails and the connection error text
        // is shown.
        compose.onNodeWithText("포트").performTextReplacement("${freePort()}")
        click("마운트포인트")
        compose.waitForText("Connection refused")
    }

    @Test
    fun correctionsReachReceiverAndFixesReachCaster() {
        // This socket acts as the base station: bytes written to it reach the app as RTCM, and
        // lines the app sends to the caster come back to it. The 10 s timeout bounds the read of
        // the forwarded fix.
        Socket("127.0.0.1", inputPort).use { base ->
            base.soTimeout = 10_000
            fillNtripFields(casterPort, "pass")
            connectReceiver()
            click("NTRIP 연결")
            compose.waitForText("NTRIP 상태: NTRIP 연결됨")

            val rtcm = ByteArray(100) { it.toByte() }
            base.getOutputStream().write(rtcm)
            compose.waitForText("RTCM 수신: 100 bytes")
            // The 100 bytes 0..99 that are counted on screen must also reach the receiver
            // unchanged.
            assertArrayEquals(rtcm, shadowOf(socket).outputStreamSink.readNBytes(100))

            feed(gga)
            compose.waitForText("위도 38.0000000, 경도 127.0000000, 고도 50.0m, 고정(FIX), 위성 12, HDOP 0.9")
            // The parsed fix is shown, and the raw GGA line is forwarded through the caster to the
            // base.
            assertEquals(gga, base.getInputStream().bufferedReader().readLine())

            click("연결 해제")
            // Closing the feeder ends the receiver's blocked read, so both links report their end.
            shadowOf(socket).inputStreamFeeder.close()
            compose.waitForText("NTRIP 상태: NTRIP 연결 종료")
            compose.waitForText("수신기 상태: 블루투스 연결 종료")
        }
    }

    @Test
    fun reconnectEndsTheFirstSession() {
        Socket("127.0.0.1", inputPort).use { base ->
            fillNtripFields(casterPort, "pass")
            connectReceiver()
            click("NTRIP 연결")
            compose.waitForText("NTRIP 상태: NTRIP 연결됨")
            // A second connect while the first session is up replaces that session.
            click("NTRIP 연결")
            // A fix reaches the caster again once the second session is up.
            var checks = 0
            // Feeds a GGA line on every tenth check until data reaches the base, which shows that
            // the second session sends fixes.
            compose.waitUntil(10_000) {
                if (checks++ % 10 == 0) feed(gga)
                compose.waitForIdle()
                base.getInputStream().available() > 0
            }

            base.getOutputStream().write(ByteArray(100))
            compose.waitForText("RTCM 수신: 100 bytes")
            shadowOf(socket).outputStreamSink.readNBytes(100)
            // The first session neither relays the corrections a second time nor ends the second one.
            compose.onNodeWithText("NTRIP 상태: NTRIP 연결됨, RTCM 수신: 100 bytes").assertExists()
            // Nothing more waits in the receiver's output, so the 100 bytes were relayed only
            // once, and the status line still reads connected.
            assertEquals(0, shadowOf(socket).outputStreamSink.available())
        }
    }

    @Test
    fun wrongPasswordShowsCasterRefusal() {
        // The caster refuses the wrong password, and its refusal line is shown as the error.
        fillNtripFields(casterPort, "wrong")
        click("NTRIP 연결")
        compose.waitForText("401 Unauthorized")
    }

    @Test
    fun poiAtTheFixIsSavedAndListed() {
        connectReceiver()
        feed(gga)
        compose.waitForText("위도 38.0000000")
        click("POI 추가")
        compose.onNodeWithText("POI_001").assertExists()
        // The dialog shows the fix in the default 5186 coordinates, where 38.0, 127.0 is the false
        // origin (200000, 600000).
        compose.onNodeWithText("200000.000").assertExists()
        compose.onNodeWithText("600000.000").assertExists()
        click("저장")
        compose.onNodeWithText("POI: POI_001").assertExists()

        click("POI 추가")
        compose.onNodeWithText("POI_002").assertExists()
        // A non-numeric easting must be refused with a toast and no POI saved, even though the
        // suggested name has already moved on to POI_002.
        compose.onNodeWithText("200000.000").performTextReplacement("abc")
        click("저장")
        assertEquals("좌표 형식이 올바르지 않습니다.", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("POI: POI_002").assertDoesNotExist()
    }
}
