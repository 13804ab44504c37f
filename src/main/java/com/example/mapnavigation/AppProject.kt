/*
 * Holds one project as an immutable value: map and altitude offsets, calibration settings, the
 * recording interval, tracks, points, optional map and theme URIs and NTRIP fields.
 */
package com.example.mapnavigation

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * When no date is given, each new instance formats the current time in the device locale, and
 * copy() keeps the existing date unless a new one is passed.
 */
data class AppProject(

    val name: String = "Project",

    val date: String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()),

    val epsgCode: String = "5186",

    val mapOffsetX: Float = 0f,

    val mapOffsetY: Float = 0f,

    val altitudeOffset: Float = 0f,

    val isCalibrationEnabled: Boolean = false,

    val calOffsetX: Float = 0f,

    val calOffsetY: Float = 0f,

    val recordingInterval: Float = 5f,

    val tracks: List<SerializableLocation> = emptyList(),

    val pois: List<SerializablePoiPoint> = emptyList(),

    val mapUri: String? = null,

    val themeUri: String? = null, // 테마 파일 URI

    val ntripServer: String? = null,

    val ntripPort: String? = null,

    val ntripUser: String? = null,

    val ntripPassword: String? = null,

    val ntripMountpoint: String? = null

)
