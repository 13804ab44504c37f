/*
 * Shows one settings list entry whose color row reads the caller's text color state and writes
 * each picked color straight back into it.
 */
package com.example.mapnavigation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class DxfSettingsTextColorItem(
    private val textColor: MutableState<Int>
) {
    @Composable
    fun LazyItemScope.invoke() {
        ColorPickerRow("텍스트 색상", textColor.value) { textColor.value = it }
    }
}
