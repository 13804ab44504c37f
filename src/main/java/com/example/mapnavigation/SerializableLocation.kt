package com.example.mapnavigation

/**
 * The values of an android.location.Location that a saved track point or POI keeps.
 */
data class SerializableLocation(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val accuracy: Float,
    val time: Long
)
