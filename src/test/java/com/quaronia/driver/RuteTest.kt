/*
 * Tests meters as great-circle distance and snapKeRute as projection onto the nearest route
 * segment, which returns the point and that segment's bearing, or null. After each snap the test
 * reads idxTerpilih, which must then hold the chosen segment's index.
 */
package com.quaronia.driver

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.osmdroid.util.GeoPoint

// The route rules guidance rests on: snapKeRute with meters.
class RuteTest {
    // North 0.002° (~222 m), then east 0.002°.
    private val rute = listOf(GeoPoint(0.0, 0.0), GeoPoint(0.001, 0.0), GeoPoint(0.002, 0.0),
        GeoPoint(0.002, 0.001), GeoPoint(0.002, 0.002))

    @Test
    fun metersIsHaversine() {
        // One degree of latitude is 6,371,000 × π/180 ≈ 111,195 m, so within 1 m the formula must
        // use that mean Earth radius.
        assertEquals(111_195.0, meters(0.0, 0.0, 1.0, 0.0), 1.0)
        assertEquals(0.0, meters(3.59, 98.67, 3.59, 98.67), 0.0)
    }

    @Test
    fun snapProjectsOntoNearestSegmentWithItsBearing() {
        val (p, arah) = snapKeRute(rute, GeoPoint(0.0015, 0.0003))!!
        assertEquals(0.0015, p.latitude, 1e-9)
        assertEquals(0.0, p.longitude, 1e-9)
        assertEquals(0.0, arah, 1e-6)        // north
        assertEquals(1, idxTerpilih)
        // The nearest segment here is the eastbound 3, which is 0.0005° away. The point drops
        // straight south onto it at longitude 0.0012.
        val (q, timur) = snapKeRute(rute, GeoPoint(0.0025, 0.0012))!!
        assertEquals(0.002, q.latitude, 1e-9)
        assertEquals(0.0012, q.longitude, 1e-9)
        assertEquals(90.0, timur, 1e-3)     // east
        assertEquals(3, idxTerpilih)
    }

    @Test
    fun snapStaysOnTheSegmentEnds() {
        val (p, _) = snapKeRute(rute, GeoPoint(-0.001, 0.0))!!
        assertEquals(0.0, p.latitude, 1e-12)
        val (q, _) = snapKeRute(rute, GeoPoint(0.002, 0.005))!!
        assertEquals(0.002, q.longitude, 1e-12)
    }

    @Test
    fun snapSearchesOnlyTheWindowAroundTheLastIndex() {
        val panjang = (0..60).map { GeoPoint(it * 0.001, 0.0) }
        // a point by segment 2, searched from index 50: only segments 45.. are looked at
        val (p, _) = snapKeRute(panjang, GeoPoint(0.0021, 0.0), dariIdx = 50)!!
        // 0.045 is the start of segment 45. The search begins five segments before dariIdx and
        // clamps to that window's first point.
        assertEquals(0.045, p.latitude, 1e-9)
        assertNull(snapKeRute(listOf(GeoPoint(0.0, 0.0)), GeoPoint(0.0, 0.0)))
        assertNull(snapKeRute(panjang, GeoPoint(0.0, 0.0), dariIdx = 100))
    }
}
