/*
 * Draws one settings list entry for picking a coordinate system: a label, an exposed dropdown and
 * a 16 dp gap. The open flag, the chosen value and the option list all come from the caller, so
 * any change made here lands in state the caller owns and triggers recomposition there.
 */
package com.example.mapnavigation

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class DxfSettingsEpsgItem(
    private val epsgExpanded: MutableState<Boolean>,
    private val epsg: MutableState<String>,
    private val epsgOptions: List<String>
) {
    @Composable
    fun LazyItemScope.invoke() {
        Text("좌표계 선택", style = MaterialTheme.typography.labelLarge)
        // The Boolean the box passes to onExpandedChange is ignored, and the flag is toggled
        // instead, so a tap on an open box closes it.
        ExposedDropdownMenuBox(
            expanded = epsgExpanded.value, 
            onExpandedChange = { epsgExpanded.value = !epsgExpanded.value }
        ) {
            EpsgDropdownMenuContent(epsg, epsgExpanded, epsgOptions)
        }
        Spacer(modifier = Modifier.height(16.dp))
    }
}
