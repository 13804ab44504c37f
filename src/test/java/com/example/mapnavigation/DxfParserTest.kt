package com.example.mapnavigation

import org.junit.Assert.assertEquals
import org.junit.Test

class DxfParserTest {
    private fun parse(bytes: ByteArray, epsgCode: String) = DxfParser().parse(bytes.inputStream(), epsgCode)

    @Test
    fun projectsPointsAndSortsPolylinesByClosure() {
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
        assertEquals(origin, parse(dxf("POINT\n10\n200000\n20\n600000"), "9999").points.single().first)
    }
}
