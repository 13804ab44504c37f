package com.example.mapnavigation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// EPSG 4326은 경위도, 그 밖의 좌표계는 투영 좌표(X는 동거, Y는 북거)입니다.
@Composable
fun xCoordLabel(epsgCode: String) = Text(if (epsgCode == "4326") "경도" else "X (동거)")

@Composable
fun yCoordLabel(epsgCode: String) = Text(if (epsgCode == "4326") "위도" else "Y (북거)")
