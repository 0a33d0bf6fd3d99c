package com.example.data

import java.io.File

/** Bersihkan foto yatim di `filesDir`. */
fun bersihkanFotoYatim(filesDir: File) = KuotaFoto.bersihkanYatim(filesDir)
