package com.example.mapnavigation

import android.content.Context

/**
 * The package's versionName split at its dots, e.g. "1.0.0" gives ["1", "0", "0"].
 */
fun getAppVersion(context: Context): List<String> =
    context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty().split(".")
