/*
 * Bridges a GNSS receiver on Bluetooth and an NTRIP caster on TCP, each running in its own IO
 * coroutine. NMEA lines read from the receiver go to the callbacks and are written on to the
 * caster. Correction bytes read from the caster go to the receiver and to the callbacks. The two
 * loops share state only through the socket and output-stream fields: each loop relays to the
 * other side only while that side's output stream is non-null. connect and connectBluetooth tear
 * down the earlier session of the same kind before launching a new one.
 */
package com.example.ntripclient

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NtripClient {
    companion object {
        /**
         * Ntrip 서버에서 마운트 포인트 목록을 요청합니다. (네트워크 스레드 별도 사용)
         * 
         * @param serverIp Ntrip 서버 주소
         * @param port Ntrip 서버 포트
         * @param id 아이디
         * @param pass 비밀번호
         * @param onResult 결과 콜백 (마운트 포인트 리스트, 에러 메시지(성공 시 null))
         */
        fun fetchMountPoints(
            serverIp: String,
            port: Int,
            id: String,
            pass: String,
            onResult: (List<String>, String?) -> Unit
        ) {
            // The scope is created for this call and not kept, so the caller has no handle to
            // cancel the request; the outcome arrives only through onResult.
            CoroutineScope(Dispatchers.IO).launch {
                requestMountPoints(serverIp, port, id, pass, onResult)
            }
        }

        /**
         * GPS Fix 품질 숫자에 대한 텍스트 설명을 반환합니다.
         */
        fun getFixQualityDescription(quality: Int?): String {
            // Maps the GGA fix-quality field that parseGga stores as quality; null and any value
            // outside 0..8 fall through to "N/A".
            return when (quality) {
                0 -> "Invalid"
                1 -> "단독상태"
                2 -> "DGPS"
                3 -> "PPS fix"
                4 -> "고정(FIX)"
                5 -> "유동(부동)"
                6 -> "Estimated (dead reckoning)"
                7 -> "Manual input mode"
                8 -> "Simulation mode"
                else -> "N/A"
            }
        }

        /**
         * 수신 GGA 문장을 파싱하여 모든 정보를 객체로 반환합니다.
         */
        fun parseGga(ggaSentence: String): NmeaData {
            // Fields are read by position: 2 and 3 are latitude and hemisphere, 4 and 5 are
            // longitude and hemisphere, then 6 quality, 7 satellites, 8 HDOP and 9 altitude. Empty
            // or non-numeric fields become null. A sentence with fewer than ten fields throws an
            // index error, which the catch turns into a bare NmeaData().
            val parts = ggaSentence.split(",")
            return try {
                val rawLat = parts[2].toDoubleOrNull()
                val latDir = parts[3]
                val rawLon = parts[4].toDoubleOrNull()
                val lonDir = parts[5]
                val quality = parts[6].toIntOrNull()
                val satellites = parts[7].toIntOrNull()
                val hdop = parts[8].toDoubleOrNull()
                val altitude = parts[9].toDoubleOrNull()

                // Converts ddmm.mmmm to decimal degrees: 3723.5 gives deg 37 and min 23.5, so 37 +
                // 23.5/60 ≈ 37.3917, which is negated when the hemisphere is "S".
                val lat = rawLat?.let {
                    val deg = (it / 100).toInt()
                    val min = it - (deg * 100)
                    val decimal = deg + (min / 60)
                    if (latDir == "S") -decimal else decimal
                }

                // Same conversion for dddmm.mmmm: 12702.4 gives 127 + 2.4/60 = 127.04, which is
                // negated when the hemisphere is "W".
                val lon = rawLon?.let {
                    val deg = (it / 100).toInt()
                    val min = it - (deg * 100)
                    val decimal = deg + (min / 60)
                    if (lonDir == "W") -decimal else decimal
                }

                NmeaData(lat, lon, altitude, quality, satellites, hdop)
            } catch (e: Exception) {
                NmeaData()
            }
        }
    }

    /**
     * These fields are set by the IO coroutines and cleared by the disconnect methods. The
     * Bluetooth loop reads ntripOutputStream and the NTRIP loop reads bluetoothOutputStream, so a
     * null stream switches that direction of relaying off.
     */
    private var ntripSocket: Socket? = null
    private var ntripOutputStream: OutputStream? = null
    private var bluetoothSocket: BluetoothSocket? = null
    private var bluetoothOutputStream: OutputStream? = null

    /**
     * These are the handles of the running sessions, replaced by the connect methods and cancelled
     * by the disconnect methods.
     */
    internal var ntripJob: Job? = null
    internal var bluetoothJob: Job? = null

    /**
     * Ntrip 서버에 접속하여 RTCM 데이터를 수신합니다.
     * 
     * @param callbacks 각종 이벤트를 전달받을 콜백 묶음
     */
    @Synchronized
    fun connect(
        serverIp: String,
        port: Int,
        id: String,
        password: String,
        mountPoint: String,
        callbacks: ConnectionCallbacks
    ) {
        // Stops any earlier NTRIP session before the new coroutine is launched.
        disconnectNtrip()
        ntripJob = CoroutineScope(Dispatchers.IO).launch {
            connectToNtripOnly(serverIp, port, id, password, mountPoint, callbacks)
        }
    }

    /**
     * 특정 블루투스 기기에 접속합니다.
     * 
     * @param callbacks 각종 이벤트를 전달받을 콜백 묶음
     */
    @Synchronized
    fun connectBluetooth(
        device: BluetoothDevice,
        callbacks: ConnectionCallbacks
    ) {
        disconnectBluetooth()
        bluetoothJob = CoroutineScope(Dispatchers.IO).launch {
            connectToBluetoothOnly(device, callbacks)
        }
    }

    /**
     * 모든 접속(Ntrip, Bluetooth)을 끊습니다.
     */
    fun disconnect() {
        disconnectNtrip()
        disconnectBluetooth()
    }

    /**
     * Ntrip 접속만 끊습니다.
     */
    fun disconnectNtrip() {
        // Cancelling the job does not wake a thread blocked in a socket read. Closing the socket
        // makes that read fail, and the loop treats the failure as end of stream. Clearing the
        // stream field also stops the Bluetooth loop from forwarding NMEA.
        ntripJob?.cancel()
        ntripJob = null
        try {
            ntripSocket?.close()
            ntripSocket = null
            ntripOutputStream = null
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * 블루투스 접속만 끊습니다.
     */
    fun disconnectBluetooth() {
        // As with NTRIP, closing the socket is what unblocks a pending readLine or connect.
        // Nulling the stream stops the NTRIP loop from writing corrections to the receiver.
        bluetoothJob?.cancel()
        bluetoothJob = null
        try {
            bluetoothSocket?.close()
            bluetoothSocket = null
            bluetoothOutputStream = null
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * 블루투스 수신기에 접속하여 NMEA 데이터를 수신합니다.
     */
    private suspend fun connectToBluetoothOnly(
        device: BluetoothDevice,
        callbacks: ConnectionCallbacks
    ) {
        val onConnected = callbacks.onConnected
        val onDisconnected = callbacks.onDisconnected
        val onError = callbacks.onError
        val onStatusUpdate = callbacks.onStatusUpdate
        val onNmeaReceived = callbacks.onNmeaReceived
        val onNmeaLineReceived = callbacks.onNmeaLineReceived

        try {
            withContext(Dispatchers.Main) { showBluetoothConnecting(onStatusUpdate) }

            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            try {
                // Android advises cancelling an active discovery before connecting. A missing
                // permission only skips this step and does not abort the connection.
                if (bluetoothAdapter?.isDiscovering == true) {
                    bluetoothAdapter.cancelDiscovery()
                }
            } catch (e: SecurityException) {
                e.printStackTrace()
            }

            val socket = device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
            )
            // The socket is stored before the blocking connect() so that disconnectBluetooth can
            // close it and abort an attempt still in progress.
            bluetoothSocket = socket
            socket.connect()

            val inputStream = socket.inputStream
            // From this point the NTRIP loop starts writing correction data to the receiver.
            bluetoothOutputStream = socket.outputStream

            withContext(Dispatchers.Main) { showBluetoothConnected(onStatusUpdate) }
            withContext(Dispatchers.Main) { notifyBluetoothConnected(onConnected) }

            val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), 8192)
            // The loop ends on cancellation, at end of stream (readLine returns null), or on a
            // read error, which is mapped to null.
            while (coroutineContext.isActive) {
                // 읽기 오류는 연결 종료로 처리
                val line = try {
                    reader.readLine()
                } catch (e: Exception) {
                    null
                } ?: break
                
                withContext(Dispatchers.Main) { passBluetoothLine(onNmeaLineReceived, line) }
                
                // Ntrip 접속 중이면 수신한 NMEA 문장을 그대로 서버로 전달합니다.
                val currentNtripOut = ntripOutputStream
                if (currentNtripOut != null) {
                    try {
                        // readLine strips the line terminator, so CRLF is appended to send each
                        // sentence as a complete line. A failed write is ignored and reading
                        // continues.
                        currentNtripOut.write((line + "\r\n").toByteArray())
                        currentNtripOut.flush()
                    } catch (e: Exception) {
                        // 전송 에러 시 무시
                    }
                }

                // $GPGGA 또는 $GNGGA 구분
                if (line.startsWith("\$GPGGA") || line.startsWith("\$GNGGA")) {
                    // Only GGA sentences from GP or GN talkers reach onNmeaReceived; every line,
                    // these included, has already gone to onNmeaLineReceived.
                    withContext(Dispatchers.Main) { passBluetoothGga(onNmeaReceived, line) }
                }
            }

        } catch (e: Exception) {
            // Cancellation comes from the disconnect methods and is not reported as an error.
            if (e !is CancellationException) {
                e.printStackTrace()
                withContext(Dispatchers.Main) { reportBluetoothError(onError, e) }
            }
        } finally {
            // This coroutine's Job is read here because inside withContext(NonCancellable) the
            // context's Job is NonCancellable.
            val session = coroutineContext[Job]
            // NonCancellable lets the finishing call run even after cancellation. Without it,
            // withContext in a cancelled coroutine would throw at once and the finish step would
            // be skipped.
            withContext(NonCancellable) {
                finishBluetooth(this@NtripClient, onStatusUpdate, onDisconnected, session)
            }
        }
    }

    /**
     * Ntrip 서버에 접속하여 RTCM 데이터를 수신합니다. (코루틴 기반)
     */
    private suspend fun connectToNtripOnly(
        serverIp: String,
        port: Int,
        id: String,
        password: String,
        mountPoint: String,
        callbacks: ConnectionCallbacks
    ) {
        val onError = callbacks.onError
        val onStatusUpdate = callbacks.onStatusUpdate
        val onRtcmDataReceived = callbacks.onRtcmDataReceived

        try {
            withContext(Dispatchers.Main) { showNtripConnecting(onStatusUpdate) }

            // The Socket constructor connects immediately, so the socket is stored only after the
            // connection succeeds.
            val socket = Socket(serverIp, port)
            ntripSocket = socket
            val outputStream = socket.getOutputStream()
            val inputStream = socket.getInputStream()

            val httpRequest = ntripRequest(serverIp, port, id, password, mountPoint)

            outputStream.write(httpRequest.toByteArray())
            outputStream.flush()

            val responseBuffer = ByteArray(1024)
            // One read is treated as the whole response header. Any reply without "200 OK",
            // including an empty or closed stream (bytesReadHead ≤ 0), is turned into an
            // IOException and reported through onError.
            val bytesReadHead = inputStream.read(responseBuffer)
            val responseHeader = if (bytesReadHead > 0) String(responseBuffer, 0, bytesReadHead) else ""
            if (!responseHeader.contains("200 OK") && !responseHeader.contains("ICY 200 OK")) {
                throw IOException("Ntrip 서버 응답 오류:\n$responseHeader")
            }

            withContext(Dispatchers.Main) { showNtripResponseOk(onStatusUpdate) }

            // The stream is published only after the server has accepted the request, so the
            // Bluetooth loop starts sending NMEA to the caster only from here.
            ntripOutputStream = outputStream

            // 헤더 찾기 및 헤더 뒤에 붙어있는 RTCM 데이터 즉시 전달
            val headerEndIndex = responseHeader.indexOf("\r\n\r\n")
            if (headerEndIndex != -1) {
                // The first read may already hold correction bytes after the blank line that ends
                // the header. For example, with 300 bytes read and "\r\n\r\n" at index 96, data
                // starts at 100 and 200 bytes are relayed before the main loop begins.
                val dataStartOffset = headerEndIndex + "\r\n\r\n".length
                val extraDataLength = bytesReadHead - dataStartOffset
                if (extraDataLength > 0) {
                    val extraData = responseBuffer.copyOfRange(dataStartOffset, bytesReadHead)
                    // 즉시 블루투스로 전달
                    val currentBtOut = bluetoothOutputStream
                    if (currentBtOut != null) {
                        try {
                            currentBtOut.write(extraData)
                            currentBtOut.flush()
                        } catch (e: Exception) {
                            // 전송 에러 시 무시
                        }
                    }
                    withContext(Dispatchers.Main) { passNtripExtraData(onRtcmDataReceived, extraData, extraDataLength) }
                }
            }

            val buffer = ByteArray(4096) // RTCM 데이터를 위해 조금 더 큰 버퍼 사용
            while (coroutineContext.isActive) {
                // Read errors map to -1, so a socket closed by disconnectNtrip ends the loop just
                // like end of stream; a 0-byte read also breaks.
                val bytesRead = try {
                    inputStream.read(buffer)
                } catch (e: Exception) {
                    -1
                }
                
                if (bytesRead > 0) {
                    val currentBtOut = bluetoothOutputStream
                    if (currentBtOut != null) {
                        try {
                            currentBtOut.write(buffer, 0, bytesRead)
                            currentBtOut.flush()
                        } catch (e: Exception) {
                            // 전송 에러 시 무시
                        }
                    }
                    // The buffer is reused by the next read, so the callback gets its own copy
                    // trimmed to bytesRead.
                    val rtcmData = buffer.copyOf(bytesRead)
                    withContext(Dispatchers.Main) { passNtripRtcm(onRtcmDataReceived, rtcmData, bytesRead) }
                } else {
                    break
                }
            }
        } catch (e: Exception) {
            if (e !is CancellationException) {
                e.printStackTrace()
                withContext(Dispatchers.Main) { reportNtripError(onError, e) }
            }
        } finally {
            // As in the Bluetooth path, the session Job has to be read outside the NonCancellable
            // context.
            val session = coroutineContext[Job]
            withContext(NonCancellable) {
                finishNtrip(this@NtripClient, onStatusUpdate, session)
            }
        }
    }
}
