package com.example.ntripclient

/**
 * One GGA fix as parseGga reads it; a field that is missing or unreadable stays null.
 */
data class NmeaData(
    val lat: Double? = null,
    val lon: Double? = null,
    val altitude: Double? = null,
    val quality: Int? = null,
    val satellites: Int? = null,
    val hdop: Double? = null
)
