/*
 * Shows a long toast reporting a file as too large, with its size in binary megabytes, so
 * 31,457,280 bytes prints as 30.0.
 */
package com.example.mapnavigation

import android.content.Context
import android.widget.Toast

fun showLargeDxfFileToast(context: Context, fileSize: Long) {
    val sizeInMb = fileSize.toDouble() / (1024 * 1024)
    Toast.makeText(context, "DXF 파일 용량이 너무 커서(%.1fMB) 처리가 불가능합니다. (최대 30MB)".format(sizeInMb), Toast.LENGTH_LONG).show()
}
