/*
 * Converts a DXF text drawing into map geometry. parse reads group code/value line pairs through
 * readNextPair and picks out LINE, LWPOLYLINE, POLYLINE with its VERTEX records, TEXT, MTEXT and
 * POINT entities. It reprojects every coordinate from a chosen projected system to WGS84
 * latitude/longitude through toLatLong. Results come back as a DxfData of open lines, closed
 * polygons and labelled points. The pair currently being examined lives in two instance fields
 * that every parsing step reads and advances.
 */
package com.example.mapnavigation

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.InputStreamReader
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateReferenceSystem
import org.locationtech.proj4j.CoordinateTransform
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate
import org.mapsforge.core.model.LatLong

class DxfParser {
    /**
     * These hold the most recently read group code and value; every branch of parse tests and
     * overwrites them, so one instance should parse only one stream at a time.
     */
    private var nextCode: String? = null
    private var nextValue: String? = null

    private val crsFactory = CRSFactory()
    private val transFactory = CoordinateTransformFactory()
    /**
     * This is the target system for every transform; it is built once per instance and reused by
     * each parse call.
     */
    private val wgs84: CoordinateReferenceSystem = crsFactory.createFromName("EPSG:4326")

    // EPSG 코드별 proj4 정의 맵
    val epsgDefs = mapOf(
        "5174" to "+proj=tmerc +lat_0=38 +lon_0=127.0028902777778 +k=1 +x_0=200000 +y_0=500000 +ellps=bessel +units=m +no_defs",
        "5175" to "+proj=tmerc +lat_0=38 +lon_0=127.0028902777778 +k=1 +x_0=200000 +y_0=550000 +ellps=bessel +units=m +no_defs",
        "5176" to "+proj=tmerc +lat_0=38 +lon_0=129.0028902777778 +k=1 +x_0=200000 +y_0=500000 +ellps=bessel +units=m +no_defs",
        "5177" to "+proj=tmerc +lat_0=38 +lon_0=131.0028902777778 +k=1 +x_0=200000 +y_0=500000 +ellps=bessel +units=m +no_defs",
        "5181" to "+proj=tmerc +lat_0=38 +lon_0=127 +k=1 +x_0=200000 +y_0=500000 +ellps=GRS80 +units=m +no_defs",
        "5185" to "+proj=tmerc +lat_0=38 +lon_0=125 +k=1 +x_0=200000 +y_0=600000 +ellps=GRS80 +units=m +no_defs",
        "5186" to "+proj=tmerc +lat_0=38 +lon_0=127 +k=1 +x_0=200000 +y_0=600000 +ellps=GRS80 +units=m +no_defs",
        "5187" to "+proj=tmerc +lat_0=38 +lon_0=129 +k=1 +x_0=200000 +y_0=600000 +ellps=GRS80 +units=m +no_defs",
        "5188" to "+proj=tmerc +lat_0=38 +lon_0=131 +k=1 +x_0=200000 +y_0=600000 +ellps=GRS80 +units=m +no_defs",
        "5189" to "+proj=tmerc +lat_0=38 +lon_0=127.5 +k=1 +x_0=200000 +y_0=600000 +ellps=GRS80 +units=m +no_defs",
        "2096" to "+proj=tmerc +lat_0=38 +lon_0=129.0028902777778 +k=1 +x_0=200000 +y_0=500000 +ellps=bessel +units=m +no_defs",
        "2097" to "+proj=tmerc +lat_0=38 +lon_0=127.0028902777778 +k=1 +x_0=200000 +y_0=500000 +ellps=bessel +units=m +no_defs",
        "2098" to "+proj=tmerc +lat_0=38 +lon_0=125.0028902777778 +k=1 +x_0=200000 +y_0=500000 +ellps=bessel +units=m +no_defs"
    )

    /**
     * Each entry of lines or polygons is one entity's points in reading order; a LINE always
     * contributes exactly two points, and each text or point entity adds one pair.
     */
    data class DxfData(
        val lines: List<List<LatLong>> = emptyList(),
        val polygons: List<List<LatLong>> = emptyList(),
        val points: List<Pair<LatLong, String>> = emptyList()
    )

    /**
     * Reads one code line and one value line, both trimmed; it returns false at end of input, when
     * the last code has no value line, or on any read error, which quietly ends parsing.
     */
    private fun readNextPair(reader: BufferedReader): Boolean {
        return try {
            nextCode = reader.readLine()?.trim()
            nextValue = reader.readLine()?.trim()
            nextCode != null && nextValue != null
        } catch (_: Exception) { false }
    }

    fun parse(inputStream: InputStream, epsgCode: String): DxfData {
        // The whole stream is buffered in memory; the caller keeps ownership of the stream and it
        // is not closed here.
        val allBytes = inputStream.readBytes()

        // Text is always decoded as CP949; no encoding declared inside the drawing is consulted.
        val reader = BufferedReader(InputStreamReader(ByteArrayInputStream(allBytes), "CP949"))
        val lines = mutableListOf<List<LatLong>>()
        val polygons = mutableListOf<List<LatLong>>()
        val points = mutableListOf<Pair<LatLong, String>>()
        
        // EPSG 정의 결정 (맵에 없으면 기본값으로 5186 사용)
        val epsgDef = epsgDefs[epsgCode] ?: epsgDefs["5186"]!!

        
        // The proj4 parameters come from the map, so a code outside it is projected with the 5186
        // definition while the CRS name still carries the requested code.
        val sourceCRS = crsFactory.createFromParameters("EPSG:$epsgCode", epsgDef)
        val transform = transFactory.createTransform(sourceCRS, wgs84)

        var hasNext = readNextPair(reader)
        // Each entity branch stops on the next code 0 pair without consuming it, so this loop
        // re-examines that pair as the next entity; only unmatched pairs are skipped by reading
        // ahead.
        while (hasNext) {
            if (nextCode == "0") {
                when (nextValue) {
                    "LINE" -> {
                        // Coordinates absent from the record or not parseable stay 0.0 and are
                        // still transformed like any other point.
                        var x1 = 0.0; var y1 = 0.0; var x2 = 0.0; var y2 = 0.0
                        hasNext = readNextPair(reader)
                        while (hasNext && nextCode != "0") {
                            when (nextCode) {
                                "10" -> x1 = nextValue?.toDoubleOrNull() ?: 0.0
                                "20" -> y1 = nextValue?.toDoubleOrNull() ?: 0.0
                                "11" -> x2 = nextValue?.toDoubleOrNull() ?: 0.0
                                "21" -> y2 = nextValue?.toDoubleOrNull() ?: 0.0
                            }
                            hasNext = readNextPair(reader)
                        }
                        lines.add(listOf(toLatLong(transform, x1, y1), toLatLong(transform, x2, y2)))
                    }
                    "LWPOLYLINE" -> {
                        val pts = mutableListOf<LatLong>()
                        var isClosed = false
                        // A vertex is emitted on its 20 code using the last 10 seen, so X must
                        // precede Y; for example 10=100, 20=200, 20=300 yields (100,200) and then
                        // (100,300).
                        var tempX = 0.0
                        hasNext = readNextPair(reader)
                        while (hasNext && nextCode != "0") {
                            when (nextCode) {
                                "10" -> tempX = nextValue?.toDoubleOrNull() ?: 0.0
                                "20" -> {
                                    val tempY = nextValue?.toDoubleOrNull() ?: 0.0
                                    pts.add(toLatLong(transform, tempX, tempY))
                                }
                                "70" -> isClosed = ((nextValue?.toIntOrNull() ?: 0) and 1) != 0
                            }
                            hasNext = readNextPair(reader)
                        }
                        // Bit 1 of code 70 decides the target: 1 or 129 makes a polygon, while 0
                        // or 128 makes an open line; an entity with no vertices is dropped.
                        if (pts.isNotEmpty()) if (isClosed) polygons.add(pts) else lines.add(pts)
                    }
                    "POLYLINE" -> {
                        val pts = mutableListOf<LatLong>()
                        var isClosed = false
                        hasNext = readNextPair(reader)
                        // The header pairs only contribute the closed flag; any 10/20 values they
                        // carry are ignored.
                        while (hasNext && nextCode != "0") {
                            if (nextCode == "70") isClosed = ((nextValue?.toIntOrNull() ?: 0) and 1) != 0
                            hasNext = readNextPair(reader)
                        }
                        // Vertices follow as separate VERTEX entities, each read until the next
                        // code 0 pair.
                        while (hasNext && nextCode == "0" && nextValue == "VERTEX") {
                            var vx = 0.0; var vy = 0.0
                            hasNext = readNextPair(reader)
                            while (hasNext && nextCode != "0") {
                                when (nextCode) {
                                    "10" -> vx = nextValue?.toDoubleOrNull() ?: 0.0
                                    "20" -> vy = nextValue?.toDoubleOrNull() ?: 0.0
                                }
                                hasNext = readNextPair(reader)
                            }
                            pts.add(toLatLong(transform, vx, vy))
                        }
                        // Consuming SEQEND keeps the outer loop from seeing it; if any other
                        // entity follows instead, its pair is left for the outer loop.
                        if (hasNext && nextCode == "0" && nextValue == "SEQEND") hasNext = readNextPair(reader)
                        if (pts.isNotEmpty()) if (isClosed) polygons.add(pts) else lines.add(pts)
                    }
                    "TEXT", "MTEXT", "POINT" -> {
                        var tx = 0.0; var ty = 0.0; var tText = ""
                        hasNext = readNextPair(reader)
                        // Codes 1 and 3 are appended in reading order, so MTEXT split into several
                        // 3 chunks plus a final 1 joins into one string.
                        while (hasNext && nextCode != "0") {
                            when (nextCode) {
                                "10" -> tx = nextValue?.toDoubleOrNull() ?: 0.0
                                "20" -> ty = nextValue?.toDoubleOrNull() ?: 0.0
                                "1", "3" -> tText += nextValue ?: ""
                            }
                            hasNext = readNextPair(reader)
                        }
                        // Removes formatting codes of the form backslash, letter of either case, up
                        // to the next semicolon, e.g. "\\fArial;Gate" becomes "Gate".
                        val cleanText = Regex("\\\\[A-Za-z].*?;").replace(tText, "").trim()
                        // A POINT without 1 or 3 codes gets an empty label.
                        points.add(Pair(toLatLong(transform, tx, ty), cleanText))
                    }
                    else -> hasNext = readNextPair(reader)
                }
            } else hasNext = readNextPair(reader)
        }
        return DxfData(lines, polygons, points)
    }

    /**
     * Source x is the easting and y the northing; proj4j returns longitude in x and latitude in y
     * for the WGS84 target, so the axes are swapped into the latitude-first LatLong.
     */
    private fun toLatLong(transform: CoordinateTransform, x: Double, y: Double): LatLong {
        val src = ProjCoordinate(x, y)
        val dest = ProjCoordinate()
        transform.transform(src, dest)
        return LatLong(dest.y, dest.x)
    }
}
