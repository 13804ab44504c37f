/*
 * Shows a Material 3 alert dialog about the app, with a title, a version line and a short license
 * notice. The caller controls whether it is visible: the Close button, a tap outside and a back
 * press all call onDismissRequest, so the caller must stop composing the dialog there. The other
 * button does not dismiss; it opens a fixed web address with an ACTION_VIEW intent, using the
 * context captured during composition.
 */
package com.example.mapnavigation

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable

fun AboutDialog(onDismissRequest: () -> Unit) {

    // The context is read here because a CompositionLocal can only be read in composable scope,
    // and the onClick lambda runs outside composition.
    val context = LocalContext.current

    

    AlertDialog(

        onDismissRequest = onDismissRequest,

        confirmButton = {

            Button(

                onClick = {

                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/AvUKpzarJd8?si=E0NioOvNFDIRg8d2"))

                    context.startActivity(intent)

                }

            ) {

                Text("Creator", color = MaterialTheme.colorScheme.primary)

            }

        },

        dismissButton = {

            Button(onClick = onDismissRequest) {

                Text("Close")

            }

        },

        title = {

            Text("About Map Navigation", style = MaterialTheme.typography.headlineSmall)

        },

        text = {

            Column(

                verticalArrangement = Arrangement.spacedBy(8.dp)

            ) {

                // The result of getAppVersion must destructure into at least three components,
                // which are joined with dots, so components 1, 4 and 2 render as "Version: 1.4.2".
                val (major, minor, patch) = getAppVersion(LocalContext.current)

                Text(

                    text = "Version: $major.$minor.$patch",

                    style = MaterialTheme.typography.titleMedium

                )

                Column {

                    Text(

                        text = "License: MIT License",

                        style = MaterialTheme.typography.bodyMedium

                    )

                    Column(

                        modifier = Modifier

                            .fillMaxWidth()

                            .padding(

                                top = 8.dp,

                                start = 4.dp

                            ) // 제목 아래에 적절히 들여쓰기

                    ) {

                        Text(

                            text = "Copyright (c) 2026 Jordan Vale",

                            style = MaterialTheme.typography.bodySmall,

                            color = MaterialTheme.colorScheme.secondary, // 더 은은하고 감성적인 색상

                        )

                        // Only a cut-down excerpt of the license is shown, and on a narrow dialog
                        // the wrapped text can reach the line cap and end in an ellipsis.
                        Row {

                            Text(

                                text = "Permission is hereby granted, free of charge,\n" +

                                        "to any person obtaining a copy of this software...",

                                modifier = Modifier

                                    .padding(end = 8.dp)

                                    .fillMaxWidth(),

                                maxLines = 3, // 최대 3줄만 보여줌

                                overflow = TextOverflow.Ellipsis, // 넘치면 ... 처리

                                style = MaterialTheme.typography.bodySmall, // 부드러운 느낌의 폰트

                                color = MaterialTheme.colorScheme.secondary, // 너무 튀지 않는 테마 색상

                            )

                        }

                    }

                }

            }

        }

    )

}
