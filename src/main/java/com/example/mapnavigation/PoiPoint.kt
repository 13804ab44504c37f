package com.example.mapnavigation

import android.location.Location

// 위치, 이름, 아이콘 인덱스를 가진 POI 데이터 클래스
data class PoiPoint(val location: Location, val name: String, val iconIndex: Int = 1)
