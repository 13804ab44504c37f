package com.example.ntripclient

/**
 * Events of the NTRIP and Bluetooth links, delivered on the main thread. Each one defaults to a
 * no-op, so a caller sets only what it uses.
 */
data class ConnectionCallbacks(
    val onConnected: () -> Unit = {},
    val onDisconnected: () -> Unit = {},
    val onError: (String) -> Unit = {},
    val onStatusUpdate: (String) -> Unit = {},
    val onNmeaReceived: (NmeaData) -> Unit = {},
    val onNmeaLineReceived: (String) -> Unit = {},
    val onRtcmDataReceived: (ByteArray, Int) -> Unit = { _, _ -> }
)
