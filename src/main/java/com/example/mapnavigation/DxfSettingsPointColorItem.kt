/*
 * Shows one settings list entry whose color row reads the caller's point color state and writes
 * each picked color straight back into it.
 */
package com.example.mapnavigation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class DxfSettingsPointColorItem(
    private val pointColor: MutableState<Int>
) {
    @Composable
    fun LazyItemScope.invoke() {
        ColorPickerRow("포인트 색상", pointColor.value) { pointColor.value = it }
    }
}
