package com.quaronia.driver

import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// Warna merek (ungu) dan warna kartu/sheet.
val BRAND = Color(0xFF7C3AED)
val KARTU = Color(0xFFFFFFFF)

// Ketuk: satu tap menjalankan aksi.
fun Modifier.tekan(aksi: () -> Unit) = clickable(onClick = aksi)
