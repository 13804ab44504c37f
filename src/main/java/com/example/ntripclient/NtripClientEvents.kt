package com.example.ntripclient

import android.util.Base64
import java.io.IOException
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * NTRIP 요청 문장. 캐스터는 "User-Agent: NTRIP ..." 헤더가 없는 요청을 거부합니다.
 */
internal fun ntripRequest(serverIp: String, port: Int, id: String, password: String, mountPoint: String): String {
    val encodedCredentials = Base64.encodeToString("$id:$password".toByteArray(), Base64.NO_WRAP)
    return "GET /$mountPoint HTTP/1.1\r\n" +
            "Host: $serverIp:$port\r\n" +
            "Ntrip-Version: Ntrip/2.0\r\n" +
            "User-Agent: NTRIP Client/1.0\r\n" +
            "Connection: close\r\n" +
            "Authorization: Basic $encodedCredentials\r\n\r\n"
}

/**
 * 캐스터의 소스테이블(GET /)에서 STR 줄마다 마운트 포인트 이름을 읽습니다.
 * 실패하면 빈 목록과 에러 메시지를 전달합니다. onResult는 메인 스레드에서 호출됩니다.
 */
internal suspend fun requestMountPoints(
    serverIp: String,
    port: Int,
    id: String,
    pass: String,
    onResult: (List<String>, String?) -> Unit
) {
    val (mountPoints, error) = try {
        Socket(serverIp, port).use { socket ->
            socket.getOutputStream().write(ntripRequest(serverIp, port, id, pass, "").toByteArray())
            val lines = socket.getInputStream().bufferedReader().lineSequence()
                .takeWhile { it != "ENDSOURCETABLE" }.toList()
            if (lines.firstOrNull()?.contains("200 OK") != true) {
                throw IOException("소스테이블 응답 오류: ${lines.firstOrNull().orEmpty()}")
            }
            lines.filter { it.startsWith("STR;") }.map { it.split(";")[1] } to null
        }
    } catch (e: Exception) {
        emptyList<String>() to (e.message ?: e.toString())
    }
    withContext(Dispatchers.Main) { onResult(mountPoints, error) }
}

internal fun showBluetoothConnecting(onStatusUpdate: (String) -> Unit) = onStatusUpdate("블루투스 연결 중...")

internal fun showBluetoothConnected(onStatusUpdate: (String) -> Unit) = onStatusUpdate("블루투스 연결됨")

internal fun notifyBluetoothConnected(onConnected: () -> Unit) = onConnected()

internal fun passBluetoothLine(onNmeaLineReceived: (String) -> Unit, line: String) = onNmeaLineReceived(line)

internal fun passBluetoothGga(onNmeaReceived: (NmeaData) -> Unit, line: String) =
    onNmeaReceived(NtripClient.parseGga(line))

internal fun reportBluetoothError(onError: (String) -> Unit, e: Exception) =
    onError("블루투스 오류: ${e.message ?: e}")

/**
 * IO 스레드에서 블루투스 접속을 정리한 뒤 메인 스레드에서 종료를 알립니다. connectBluetooth가 이미 새 접속으로
 * 바꾼 session은 그때 닫혔으므로, 새 접속을 끊지 않고 조용히 끝납니다. 확인과 정리는 connectBluetooth와
 * 같은 잠금 안에서 합니다.
 */
internal suspend fun finishBluetooth(
    client: NtripClient,
    onStatusUpdate: (String) -> Unit,
    onDisconnected: () -> Unit,
    session: Job?
) {
    synchronized(client) {
        if (client.bluetoothJob.let { it != null && it !== session }) return
        client.disconnectBluetooth()
    }
    withContext(Dispatchers.Main) {
        onStatusUpdate("블루투스 연결 종료")
        onDisconnected()
    }
}

internal fun showNtripConnecting(onStatusUpdate: (String) -> Unit) = onStatusUpdate("NTRIP 서버 연결 중...")

internal fun showNtripResponseOk(onStatusUpdate: (String) -> Unit) = onStatusUpdate("NTRIP 연결됨")

internal fun passNtripRtcm(onRtcmDataReceived: (ByteArray, Int) -> Unit, data: ByteArray, length: Int) =
    onRtcmDataReceived(data, length)

/** 응답 헤더 뒤에 붙어 온 RTCM 데이터도 같은 콜백으로 전달합니다. */
internal fun passNtripExtraData(onRtcmDataReceived: (ByteArray, Int) -> Unit, data: ByteArray, length: Int) =
    passNtripRtcm(onRtcmDataReceived, data, length)

internal fun reportNtripError(onError: (String) -> Unit, e: Exception) =
    onError("NTRIP 오류: ${e.message ?: e}")

/**
 * IO 스레드에서 Ntrip 접속을 정리한 뒤 메인 스레드에서 종료를 알립니다. connect가 이미 새 접속으로 바꾼
 * session은 그때 닫혔으므로, 새 접속을 끊지 않고 조용히 끝납니다. 확인과 정리는 connect와 같은 잠금 안에서
 * 합니다.
 */
internal suspend fun finishNtrip(client: NtripClient, onStatusUpdate: (String) -> Unit, session: Job?) {
    synchronized(client) {
        if (client.ntripJob.let { it != null && it !== session }) return
        client.disconnectNtrip()
    }
    withContext(Dispatchers.Main) { onStatusUpdate("NTRIP 연결 종료") }
}
