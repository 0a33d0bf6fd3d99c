package com.example.ui.theme

import androidx.compose.material3.Typography

/** Tipografi aplikasi: bawaan Material 3; ukuran teks layar diatur per `Text` (sp). */
val typography = Typography()
