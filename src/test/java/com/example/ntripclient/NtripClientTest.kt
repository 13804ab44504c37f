/*
 * Checks that NtripClient.parseGga turns a GGA sentence into signed decimal degrees and yields an
 * empty NmeaData for short or non-numeric sentences.
 */
package com.example.ntripclient

import org.junit.Assert.assertEquals
import org.junit.Test

class NtripClientTest {
    @Test
    fun parseGgaSignsHemispheresAndRejectsBrokenSentences() {
        val fix = NtripClient.parseGga("\$GPGGA,123519,3730.000,S,12730.000,W,1,08,0.9,545.4,M,46.9,M,,*47")
        // 3730.000 is 37 degrees 30 minutes, so 37.5, negated for S; 12730.000 W likewise gives
        // -127.5.
        assertEquals(NmeaData(-37.5, -127.5, 545.4, 1, 8, 0.9), fix)
        assertEquals(NmeaData(), NtripClient.parseGga("\$GPGGA,123519,3730.000,N"))
        assertEquals(NmeaData(), NtripClient.parseGga("\$GPGGA,x,y,N,z,E,q,s,h,a"))
    }
}
