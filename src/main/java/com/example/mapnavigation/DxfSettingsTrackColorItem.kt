/*
 * Shows one settings list entry whose color row reads the caller's track color state and writes
 * each picked color straight back into it.
 */
package com.example.mapnavigation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class DxfSettingsTrackColorItem(
    private val trackColor: MutableState<Int>
) {
    @Composable
    fun LazyItemScope.invoke() {
        ColorPickerRow("트랙 색상", trackColor.value) { trackColor.value = it }
    }
}
