package com.example.mapnavigation

import org.mapsforge.core.model.LatLong

/** A styled polygon to be drawn on the map. */
data class StyledPolygon(
    val points: List<LatLong>,
    val fillColor: Int,
    val strokeColor: Int,
    val strokeWidth: Float,
)
