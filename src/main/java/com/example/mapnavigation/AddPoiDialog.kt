/*
 * A Compose dialog lets the user name a point of interest, choose an icon number and edit its
 * coordinates in the coordinate system given by epsgCode, then hands a PoiPoint to onPoiSaved.
 * Default name and icon come from shared preferences. The incoming WGS84 location is projected
 * once by transformToEpsg for display. On save, transformFromEpsg converts the edited text back to
 * WGS84. When that succeeds, the point is passed on, the preference counters are advanced and the
 * dialog closes. Code "4326" skips proj4j in both directions.
 */
package com.example.mapnavigation

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate

@SuppressLint("DefaultLocale")
@Composable
fun AddPoiDialog(
    poiLocation: Location,
    epsgCode: String,
    isExploring: Boolean,
    onDismissRequest: () -> Unit,
    onPoiSaved: (PoiPoint) -> Unit
) {
    val context = LocalContext.current
    // Remembered so the preferences object is not fetched again on each recomposition; the values
    // read below only seed the remembered states on first composition.
    val sharedPrefs = remember { context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE) }

    val poiBaseName = sharedPrefs.getString("poi_base_name", "POI") ?: "POI"
    val poiIndex = sharedPrefs.getInt("poi_index", 1)
    val lastPoiIconIndex = sharedPrefs.getInt("last_poi_icon_index", 1)

    // Base "POI" and index 7 give "POI_007"; index 1234 gives "POI_1234", because %03d only pads
    // to a minimum width.
    var poiName by remember { mutableStateOf("${poiBaseName}_${String.format("%03d", poiIndex)}") }
    // 아이콘 인덱스를 문자열로 관리
    var iconInput by remember { mutableStateOf(String.format("%02d", lastPoiIconIndex)) }

    // Recomputed only when the location or the EPSG code changes.
    val poiCoord = remember(poiLocation, epsgCode) {
        transformToEpsg(poiLocation, epsgCode)
    }

    // Degrees are shown with 7 decimals, projected values with 3. Longitude or easting goes in x,
    // latitude or northing in y, matching the order transformFromEpsg reads them.
    var xCoord by remember { mutableStateOf(if (epsgCode == "4326") String.format(Locale.US, "%.7f", poiLocation.longitude) else String.format(Locale.US, "%.3f", poiCoord.x)) }
    var yCoord by remember { mutableStateOf(if (epsgCode == "4326") String.format(Locale.US, "%.7f", poiLocation.latitude) else String.format(Locale.US, "%.3f", poiCoord.y)) }

    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            Button(onClick = {
                // 입력된 좌표를 WGS84 위치로 되돌림
                val newLocation = transformFromEpsg(xCoord, yCoord, epsgCode, poiLocation)
                if (newLocation == null) {
                    // A null result means the text could not be parsed or the reverse transform
                    // threw, and the dialog stays open so the user can correct it.
                    Toast.makeText(context, "좌표 형식이 올바르지 않습니다.", Toast.LENGTH_SHORT).show()
                } else {
                    // Empty or non-numeric input falls back to 1, and "07" becomes 7.
                    val iconIndex = iconInput.toIntOrNull() ?: 1
                    onPoiSaved(PoiPoint(name = poiName, location = newLocation, iconIndex = iconIndex))
                    // The counter advances only on a successful save, so cancelling keeps the same
                    // default name for the next dialog.
                    sharedPrefs.edit()
                        .putInt("poi_index", poiIndex + 1)
                        .putInt("last_poi_icon_index", iconIndex)
                        .apply()
                    onDismissRequest()
                }
            }) { Text("저장") }
        },
        dismissButton = {
            Button(onClick = onDismissRequest) { Text("취소") }
        },
        title = {
            Text(text = "POI 추가")
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                // Warns that the position is not the current one whenever the caller is in
                // exploring mode.
                if (isExploring) {
                    Text(text = "주의: 현재위치의 좌표가 아닌 커서좌표입니다.", color = Color.Red)
                }

                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    TextField(
                        value = poiName,
                        onValueChange = { poiName = it },
                        label = { Text("POI 이름") },
                        modifier = Modifier.weight(0.7f)
                    )
                    // 아이콘 번호 입력 필드
                    TextField(
                        value = iconInput,
                        onValueChange = { if (it.length <= 2) iconInput = it }, // 최대 두 자리까지 입력
                        label = { Text("Icon No.") },
                        modifier = Modifier.weight(0.3f),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                }

                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Labels come from xCoordLabel and yCoordLabel, which take epsgCode so the
                    // captions can follow the chosen system.
                    TextField(value = xCoord, onValueChange = { xCoord = it }, label = { xCoordLabel(epsgCode) }, modifier = Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    Spacer(modifier = Modifier.width(8.dp))
                    TextField(value = yCoord, onValueChange = { yCoord = it }, label = { yCoordLabel(epsgCode) }, modifier = Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                }
                // Altitude, accuracy and time always describe the original location. The copy made
                // in transformFromEpsg carries these values over unchanged.
                Text(text = "고도: ${String.format("%.1f", poiLocation.altitude)}m")
                Text(text = "오차: ${String.format("%.1f", poiLocation.accuracy)}m")
                Text(text = "시각: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(poiLocation.time))}")
            }
        }
    )
}

/**
 * Projects a WGS84 location into EPSG:epsgCode for display. If creating the CRS or transforming
 * throws, the raw longitude and latitude are returned instead.
 */
private fun transformToEpsg(location: Location, epsgCode: String): ProjCoordinate {
    if (epsgCode == "4326") {
        return ProjCoordinate(location.longitude, location.latitude)
    }
    return try {
        // A new factory, CRS pair and transform are built on every call. Callers only reach this
        // through the remember block, so it runs when its keys change.
        val crsFactory = CRSFactory()
        val crsWGS84 = crsFactory.createFromName("EPSG:4326")
        val crsTarget = crsFactory.createFromName("EPSG:$epsgCode")
        val transform = CoordinateTransformFactory().createTransform(crsWGS84, crsTarget)
        val result = ProjCoordinate()
        transform.transform(ProjCoordinate(location.longitude, location.latitude), result)
        result
    } catch (e: Exception) {
        ProjCoordinate(location.longitude, location.latitude)
    }
}

/**
 * Builds a copy of originalLocation with only longitude, latitude and provider replaced. It
 * returns null when either string is not a number or the reverse transform fails.
 */
private fun transformFromEpsg(x: String, y: String, epsgCode: String, originalLocation: Location): Location? {
    return try {
        // Copying keeps altitude, accuracy and time from the original reading for the saved point.
        val newLocation = Location(originalLocation)
        if (epsgCode == "4326") {
            newLocation.longitude = x.toDouble()
            newLocation.latitude = y.toDouble()
        } else {
            val crsFactory = CRSFactory()
            val crsWGS84 = crsFactory.createFromName("EPSG:4326")
            val crsSource = crsFactory.createFromName("EPSG:$epsgCode")
            val transform = CoordinateTransformFactory().createTransform(crsSource, crsWGS84)
            val result = ProjCoordinate()
            transform.transform(ProjCoordinate(x.toDouble(), y.toDouble()), result)
            newLocation.longitude = result.x
            newLocation.latitude = result.y
        }
        // Marks the point as entered by hand rather than taken from a location provider.
        newLocation.provider = "manual"
        newLocation
    } catch (e: NumberFormatException) {
        null
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
