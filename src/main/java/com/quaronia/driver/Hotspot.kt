package com.quaronia.driver

/** Sel ramai permintaan di sekitar driver; level ramai, sedang, atau lainnya. */
data class Hotspot(val lat: Double, val lng: Double, val level: String, val skor: Double)

/** Gangguan jalan live (banjir, tutup, …) yang dilaporkan driver. */
data class Hazard(val lat: Double, val lng: Double, val kind: String, val label: String, val note: String)
