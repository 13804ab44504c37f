/*
 * Builds the single screen and holds all of its state in remembered Compose values; project is an
 * immutable AppProject that is replaced by copy on every edit. A picked DXF file is size-checked,
 * then parsed off the main thread with the project's EPSG code. The NTRIP fields feed one
 * NtripClient, which also carries the Bluetooth receiver link, and its callbacks write status,
 * byte counts and fixes back into state. A fix with coordinates becomes currentLocation, which
 * enables POI entry. The About, DXF settings and POI dialogs are shown from flags, outside the
 * scrolling column.
 */
package com.example.mapnavigation

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NmeaData
import com.example.ntripclient.NtripClient
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's one screen: a scrollable column that holds the project in state and reaches the
 * About, DXF, NTRIP, Bluetooth receiver and POI jobs.
 */
@OptIn(ExperimentalLayoutApi::class)
@SuppressLint("MissingPermission")
@Composable
fun MainScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every edit replaces the whole project through copy, so the header, the fields and the POI
    // list all recompose from this one value.
    var project by remember { mutableStateOf(AppProject()) }
    var showAbout by remember { mutableStateOf(false) }

    // DXF 설정: 각 항목이 읽고 쓰는 상태
    var showDxfSettings by remember { mutableStateOf(false) }
    val epsgExpanded = remember { mutableStateOf(false) }
    // Seeded once from the project. The dialog edits only this copy, and the project takes it over
    // when the dialog closes.
    val epsg = remember { mutableStateOf(project.epsgCode) }
    // The dialog items keep their values in these remembered states, so reopening the dialog shows
    // the last values. Points start red, text black and tracks blue, and the settings test expects
    // red to be selected for points on first open.
    val textSize = remember { mutableStateOf("2.0") }
    val pointColor = remember { mutableStateOf(Color.Red.toArgb()) }
    val textColor = remember { mutableStateOf(Color.Black.toArgb()) }
    val trackColor = remember { mutableStateOf(Color.Blue.toArgb()) }
    var dxfData by remember { mutableStateOf<DxfParser.DxfData?>(null) }

    // NTRIP, 블루투스 수신기, POI
    val ntripClient = remember { NtripClient() }
    var ntripStatus by remember { mutableStateOf("") }
    var ntripError by remember { mutableStateOf<String?>(null) }
    var rtcmBytes by remember { mutableLongStateOf(0L) }
    var mountPoints by remember { mutableStateOf(emptyList<String>()) }
    var showDevices by remember { mutableStateOf(false) }
    var btStatus by remember { mutableStateOf("") }
    var btError by remember { mutableStateOf<String?>(null) }
    var nmeaLine by remember { mutableStateOf("") }
    var nmea by remember { mutableStateOf<NmeaData?>(null) }
    var currentLocation by remember { mutableStateOf<Location?>(null) }
    var showAddPoi by remember { mutableStateOf(false) }

    // Leaving composition disconnects the client, so the links end together with the screen.
    DisposableEffect(ntripClient) {
        onDispose { ntripClient.disconnect() }
    }

    // The picker returns a content URI, or null when the user cancels, which ends the callback.
    val dxfPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // statSize is read through a file descriptor. When none opens, the size counts as 0 and
        // the file goes on to parsing.
        val fileSize = context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: 0L
        // The limit is 30 * 1024 * 1024 = 31457280 bytes. A 31 MiB file (32505856 bytes) is
        // refused with a toast and never parsed.
        if (fileSize > 30 * 1024 * 1024) {
            showLargeDxfFileToast(context, fileSize)
        } else {
            // The code is read before launching, so the parse uses the EPSG code in force at pick
            // time even if the settings change while it runs.
            val epsgCode = project.epsgCode
            scope.launch {
                // Parsing runs on the IO dispatcher and the result is assigned back in the
                // composition scope. When no stream opens, dxfData becomes null and the summary
                // disappears.
                dxfData = withContext(Dispatchers.IO) {
                    context.contentResolver.openInputStream(uri)?.use { DxfParser().parse(it, epsgCode) }
                }
            }
        }
    }

    // Receiver callbacks: each raw line, each parsed fix, and the status and error texts go into
    // state for display.
    val btCallbacks = ConnectionCallbacks(
        onStatusUpdate = { btStatus = it },
        onError = { btError = it },
        onNmeaLineReceived = { nmeaLine = it },
        onNmeaReceived = { fix ->
            nmea = fix
            if (fix.lat != null && fix.lon != null) {
                // Only a fix with both coordinates moves currentLocation. A missing altitude
                // becomes 0.0, and the time is the phone's clock at receipt.
                currentLocation = Location("gps").apply {
                    latitude = fix.lat
                    longitude = fix.lon
                    altitude = fix.altitude ?: 0.0
                    time = System.currentTimeMillis()
                }
            }
        }
    )
    // The permission result decides whether the bonded device list appears; a denial keeps it
    // hidden.
    val btPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        showDevices = it
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Map Navigation", style = MaterialTheme.typography.headlineSmall)
        Text("프로젝트: ${project.name} (EPSG:${project.epsgCode})")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { showAbout = true }) { Text("정보") }
            Button(onClick = { showDxfSettings = true }) { Text("DXF 설정") }
            Button(onClick = { dxfPicker.launch(arrayOf("*/*")) }) { Text("DXF 열기") }
        }
        // A summary line of counts, then one row per point, with each point paired with the text
        // of its DXF entity.
        dxfData?.let { data ->
            Text("선 ${data.lines.size}개, 폴리곤 ${data.polygons.size}개, 포인트 ${data.points.size}개")
            // Locale.US keeps a dot as the decimal separator, so a point at the 5186 origin prints
            // as "(38.000000, 127.000000)" on any device.
            data.points.forEach { (point, text) ->
                Text("$text (%.6f, %.6f)".format(Locale.US, point.latitude, point.longitude))
            }
        }

        // NTRIP 접속 정보는 프로젝트에 저장됩니다.
        Text("NTRIP", style = MaterialTheme.typography.titleMedium)
        // Each field writes straight into the project, so the typed values are kept as project
        // data.
        NtripField("서버", project.ntripServer) { project = project.copy(ntripServer = it) }
        NtripField("포트", project.ntripPort) { project = project.copy(ntripPort = it) }
        NtripField("아이디", project.ntripUser) { project = project.copy(ntripUser = it) }
        NtripField("비밀번호", project.ntripPassword) { project = project.copy(ntripPassword = it) }
        NtripField("마운트포인트 이름", project.ntripMountpoint) { project = project.copy(ntripMountpoint = it) }
        // These values are read on each recomposition, so the buttons always use the current field
        // text.
        val server = project.ntripServer.orEmpty()
        // A blank or non-numeric port falls back to 2101: "abc" gives 2101, while "2102" gives
        // 2102.
        val port = project.ntripPort?.toIntOrNull() ?: 2101
        val user = project.ntripUser.orEmpty()
        val password = project.ntripPassword.orEmpty()
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Every result overwrites both the listed mount points and the error text.
            Button(onClick = {
                NtripClient.fetchMountPoints(server, port, user, password) { list, error ->
                    mountPoints = list
                    ntripError = error
                }
            }) { Text("마운트포인트") }
            // Starting a connection zeroes the byte counter and clears the old error. The
            // callbacks then add each RTCM chunk's length, so the status line counts bytes for
            // this session only.
            Button(onClick = {
                rtcmBytes = 0L
                ntripError = null
                ntripClient.connect(
                    server, port, user, password, project.ntripMountpoint.orEmpty(),
                    ConnectionCallbacks(
                        onStatusUpdate = { ntripStatus = it },
                        onError = { ntripError = it },
                        onRtcmDataReceived = { _, length -> rtcmBytes += length }
                    )
                )
            }) { Text("NTRIP 연결") }
        }
        // Tapping a listed mount point stores its name in the project, which fills the mount point
        // field.
        mountPoints.forEach { name ->
            Text(name, modifier = Modifier.fillMaxWidth().clickable {
                project = project.copy(ntripMountpoint = name)
            }.padding(8.dp))
        }
        Text("NTRIP 상태: $ntripStatus, RTCM 수신: $rtcmBytes bytes")
        ntripError?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        // 블루투스 GNSS 수신기
        Text("GNSS 수신기", style = MaterialTheme.typography.titleMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API S). On older
            // versions, or when the permission is already granted, the device list shows at once;
            // otherwise the permission is requested first.
            Button(onClick = {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || context.checkSelfPermission(
                        Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    showDevices = true
                } else {
                    btPermission.launch(Manifest.permission.BLUETOOTH_CONNECT)
                }
            }) { Text("블루투스 연결") }
            Button(onClick = { ntripClient.disconnect() }) { Text("연결 해제") }
            // POI entry stays disabled until a fix with coordinates has arrived.
            Button(onClick = { showAddPoi = true }, enabled = currentLocation != null) { Text("POI 추가") }
        }
        // Lists only devices already paired with the phone, by name or by address when the name is
        // missing. With no adapter, the list is empty.
        if (showDevices) {
            @Suppress("DEPRECATION")
            BluetoothAdapter.getDefaultAdapter()?.bondedDevices.orEmpty().forEach { device ->
                Text(device.name ?: device.address, modifier = Modifier.fillMaxWidth().clickable {
                    // The list closes and the old error clears before the receiver connection
                    // starts with the shared callbacks.
                    showDevices = false
                    btError = null
                    ntripClient.connectBluetooth(device, btCallbacks)
                }.padding(8.dp))
            }
        }
        Text("수신기 상태: $btStatus")
        btError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (nmeaLine.isNotEmpty()) Text("NMEA: $nmeaLine")
        // The quality number is turned into text by getFixQualityDescription; the receiver test
        // expects quality 4 to read 고정(FIX).
        nmea?.let {
            Text(
                "위도 %.7f, 경도 %.7f, 고도 %.1fm, %s, 위성 %s, HDOP %s".format(
                    Locale.US, it.lat, it.lon, it.altitude,
                    NtripClient.getFixQualityDescription(it.quality), it.satellites, it.hdop
                )
            )
        }
        project.pois.forEach { Text("POI: ${it.name}") }
    }

    // The dialogs sit outside the scrolling column and show on top of the screen while their flags
    // are set.
    if (showAbout) {
        AboutDialog(onDismissRequest = { showAbout = false })
    }

    // Both the confirm button and dismissal run close, so any way of closing commits the chosen
    // code to the project.
    if (showDxfSettings) {
        // 닫을 때 고른 좌표계가 프로젝트의 좌표계가 됩니다.
        val close = {
            project = project.copy(epsgCode = epsg.value)
            showDxfSettings = false
        }
        AlertDialog(
            onDismissRequest = close,
            confirmButton = { Button(onClick = close) { Text("확인") } },
            title = { Text("DXF 설정") },
            text = {
                // 선택지는 DxfParser가 정의를 가진 좌표계입니다.
                val epsgOptions = remember { DxfParser().epsgDefs.keys.toList() }
                LazyColumn {
                    // Each item gets its own Column, so the pieces an item emits, such as
                    // ColorPickerRow's label, row and spacer, stack vertically inside the lazy
                    // list.
                    item { Column { with(DxfSettingsEpsgItem(epsgExpanded, epsg, epsgOptions)) { invoke() } } }
                    item { Column { with(DxfSettingsTextSizeItem(textSize)) { invoke() } } }
                    item { Column { with(DxfSettingsPointColorItem(pointColor)) { invoke() } } }
                    item { Column { with(DxfSettingsTextColorItem(textColor)) { invoke() } } }
                    item { Column { with(DxfSettingsTrackColorItem(trackColor)) { invoke() } } }
                }
            }
        )
    }

    // Copied into a local val so the null check smart-casts; the delegated state property cannot
    // be smart-cast.
    val poiLocation = currentLocation
    if (showAddPoi && poiLocation != null) {
        // A saved POI becomes a SerializableLocation with its name and icon index, and is appended
        // to the project's list while the existing POIs are kept.
        AddPoiDialog(
            poiLocation = poiLocation,
            epsgCode = project.epsgCode,
            isExploring = false,
            onDismissRequest = { showAddPoi = false },
            onPoiSaved = { poi ->
                val saved = poi.location.run { SerializableLocation(latitude, longitude, altitude, accuracy, time) }
                project = project.copy(pois = project.pois + SerializablePoiPoint(poi.name, saved, poi.iconIndex))
            }
        )
    }
}

/**
 * A null value shows as an empty field, and every keystroke passes the whole text to
 * onValueChange.
 */
@Composable
private fun NtripField(label: String, value: String?, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value.orEmpty(),
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}
