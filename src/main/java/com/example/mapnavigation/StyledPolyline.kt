package com.example.mapnavigation

import org.mapsforge.core.model.LatLong

/** A styled polyline to be drawn on the map. */
data class StyledPolyline(
    val points: List<LatLong>,
    val strokeColor: Int,
    val strokeWidth: Float,
)
