/*
 * Checks DxfParser.parse on in-memory DXF bytes. Projected points must come out as latitude and
 * longitude for the given EPSG code, and polylines must be sorted into open lines and closed
 * polygons by their closed flag.
 */
package com.example.mapnavigation

import org.junit.Assert.assertEquals
import org.junit.Test
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate

class DxfParserTest {
    private fun parse(bytes: ByteArray, epsgCode: String) = DxfParser().parse(bytes.inputStream(), epsgCode)

    @Test
    fun projectsPointsAndSortsPolylinesByClosure() {
        // An open LWPOLYLINE (flag 70 = 0) and a closed POLYLINE (flag 70 = 1) with two vertices
        // each; the asserts expect one line and one polygon of two points each.
        val data = parse(
            dxf(
                "POINT\n10\n200000\n20\n600000",
                "LWPOLYLINE\n70\n0\n10\n200000\n20\n600000\n10\n200100\n20\n600100",
                "POLYLINE\n70\n1\n0\nVERTEX\n10\n200000\n20\n600000\n0\nVERTEX\n10\n200100\n20\n600000\n0\nSEQEND"
            ),
            "5186"
        )
        // 5186's false origin (200000, 600000) is latitude 38, longitude 127.
        val origin = data.points.single().first
        assertEquals(38.0, origin.latitude, 1e-9)
        assertEquals(127.0, origin.longitude, 1e-9)
        assertEquals(2, data.lines.single().size)
        assertEquals(2, data.polygons.single().size)

        // 5185 has its central meridian at 125 degrees; an unknown code falls back to 5186.
        assertEquals(125.0, parse(dxf("POINT\n10\n200000\n20\n600000"), "5185").points.single().first.longitude, 1e-9)
        // 9999 has no definition, so its point must equal the 5186 result exactly.
        assertEquals(origin, parse(dxf("POINT\n10\n200000\n20\n600000"), "9999").points.single().first)
    }

    @Test
    fun koreanBeltsLandOnTheirMeridians() {
        val origin = dxf("POINT\n10\n200000\n20\n500000")
        // Korean 1985: 2096 is the east belt, 2098 the west belt.
        assertEquals(129.0028902777778, parse(origin, "2096").points.single().first.longitude, 1e-9)
        assertEquals(125.0028902777778, parse(origin, "2098").points.single().first.longitude, 1e-9)
        // The modified belts are Bessel projections, placed as proj4j's EPSG database (and AddPoiDialog) places them.
        val crs = CRSFactory()
        // For each modified belt, the expected value is proj4j's own transform of (250000, 650000)
        // from that EPSG code, and the parser must match it within 1e-9 degrees.
        for (code in listOf("5174", "5175", "5176", "5177")) {
            val expected = ProjCoordinate()
            CoordinateTransformFactory().createTransform(crs.createFromName("EPSG:$code"), crs.createFromName("EPSG:4326"))
                .transform(ProjCoordinate(250000.0, 650000.0), expected)
            val point = parse(dxf("POINT\n10\n250000\n20\n650000"), code).points.single().first
            // The code is the assert message, so a failure names the belt.
            assertEquals(code, expected.y, point.latitude, 1e-9)
            assertEquals(code, expected.x, point.longitude, 1e-9)
        }
    }
}
