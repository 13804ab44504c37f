/*
 * Shows one settings list entry where the text size is typed into a full-width numeric field,
 * followed by a 16 dp gap. The value stays a string in caller-owned state, so whoever reads it
 * must parse it.
 */
package com.example.mapnavigation

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

class DxfSettingsTextSizeItem(
    private val textSize: MutableState<String>
) {
    @Composable
    fun LazyItemScope.invoke() {
        Text("글자 크기 (m)", style = MaterialTheme.typography.labelLarge)
        // An edit is kept only if it is empty or made of digits with at most one dot: "12.5", "3."
        // and "." pass, while "1.2.3" or "-1" are dropped and the old text stays.
        OutlinedTextField(
            value = textSize.value,
            onValueChange = { if (it.isEmpty() || it.matches(Regex("^\\d*\\.?\\d*$"))) textSize.value = it },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        Spacer(modifier = Modifier.height(16.dp))
    }
}
