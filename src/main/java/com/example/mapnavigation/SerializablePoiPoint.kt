/*
 * Holds a named POI with its icon index in serializable form.
 */
package com.example.mapnavigation

data class SerializablePoiPoint(
    val name: String,
    val location: SerializableLocation,
    val iconIndex: Int = 1
)
