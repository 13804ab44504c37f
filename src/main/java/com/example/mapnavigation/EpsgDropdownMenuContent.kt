/*
 * Shows the chosen EPSG code in a read-only field and lists the options in the dropdown of the
 * enclosing ExposedDropdownMenuBox. Both pieces read and write the caller's MutableState objects,
 * so the caller sees the choice and the open flag directly.
 */
package com.example.mapnavigation

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * A read-only field showing the chosen code, anchoring a menu with one item per option.
 * Choosing an item stores it in epsg and closes the menu.
 */
@Composable
fun ExposedDropdownMenuBoxScope.EpsgDropdownMenuContent(
    epsg: MutableState<String>,
    expanded: MutableState<Boolean>,
    options: List<String>
) {
    // onValueChange does nothing and the field is read-only, so the menu is the only way epsg
    // changes.
    OutlinedTextField(
        value = epsg.value,
        onValueChange = {},
        readOnly = true,
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
        modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth()
    )
    // Dismissing closes the menu and leaves the chosen code unchanged.
    ExposedDropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
        options.forEach { option ->
            DropdownMenuItem(
                text = { Text(option) },
                onClick = {
                    epsg.value = option
                    expanded.value = false
                }
            )
        }
    }
}
