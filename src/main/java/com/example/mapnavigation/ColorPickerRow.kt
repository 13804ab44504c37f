/*
 * Draws a labelled row of six fixed colour swatches and reports a tap as that swatch's ARGB Int.
 * The caller keeps the chosen colour and passes it back in as color, so what shows as selected is
 * only what the caller stores. The label, the row and the spacer are emitted without a container
 * of their own, so they stack only when the caller places them in a Column.
 */
package com.example.mapnavigation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// 색상 견본: 이름과 색
private val swatches = listOf(
    "검정" to Color.Black,
    "빨강" to Color.Red,
    "초록" to Color.Green,
    "파랑" to Color.Blue,
    "노랑" to Color.Yellow,
    "흰색" to Color.White
)

/**
 * The label and a row of colour swatches. Tapping one calls onColorChange with its ARGB value;
 * the current colour is drawn smaller inside a thick ring.
 */
@Composable
fun ColorPickerRow(label: String, color: Int, onColorChange: (Int) -> Unit) {
    Text(label, style = MaterialTheme.typography.labelLarge)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        swatches.forEach { (name, swatch) ->
            val argb = swatch.toArgb()
            // Selection is exact ARGB equality, so a colour outside the six swatches leaves none
            // of them selected.
            val selected = argb == color
            // Modifier order shapes the circle: the border rings the full 32dp, then the padding
            // insets the fill. A selected swatch is therefore a 20dp dot (32 - 2 × 6) inside a 3dp
            // ring, and an unselected one nearly fills its 1dp outline.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .selectable(selected = selected) { onColorChange(argb) }
                    .semantics { contentDescription = "$label $name" }
                    .border(
                        if (selected) 3.dp else 1.dp,
                        if (selected) MaterialTheme.colorScheme.primary else Color.Gray,
                        CircleShape
                    )
                    .padding(if (selected) 6.dp else 1.dp)
                    .background(swatch, CircleShape)
            )
        }
    }
    Spacer(modifier = Modifier.height(16.dp))
}
