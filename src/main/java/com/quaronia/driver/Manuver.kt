package com.quaronia.driver

/** Jenis manuver untuk panah banner navigasi (lihat manuverDari). */
enum class Manuver { LURUS, KIRI, KANAN, TAJAM_KIRI, TAJAM_KANAN, SERONG_KIRI, SERONG_KANAN, PUTAR, BUNDARAN, TIBA }
