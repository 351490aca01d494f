/*
 * Draws vehicle and service icons with Compose, each on a square canvas whose shapes are given on
 * a 64-unit grid and scaled to the real pixel width. Gambar creates the canvas and computes the
 * scale and two vertical gradients, then passes them to each icon's drawing block. The helpers
 * roda and jalur multiply every grid coordinate by that scale. IkonLayanan chooses one icon from a
 * service code and centers it in a larger box.
 */
package com.quaronia.driver

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// Ikon layanan dan kendaraan digambar sendiri di Canvas dengan skala 64 unit.

private val KACA = Color(0xFF2E2840)
private val VELG = Color(0xFF3A3646)
private val AS = Color(0xFFC9C4D6)
private val LAMPU = Color(0xFFC4B5FD)
private val REM = Color(0xFFE4463B)
private val JOK = Color(0xFF3A2C5E)

@Composable
private fun Gambar(ukuran: Int, isi: DrawScope.(Float, Brush, Brush) -> Unit) {
    Canvas(modifier = Modifier.size(ukuran.dp)) {
        // k is pixels per grid unit. For example, 46 dp at density 2 is 92 px, so k = 92/64 ≈ 1.44
        // and grid x = 32 lands at 46 px. Only the width is read, so shapes assume the square
        // canvas that Modifier.size gives.
        val k = size.width / 64f
        // Both gradients span the whole canvas height, so a shape's shade depends on where it sits
        // in the icon, not on its own bounds.
        val bodi = Brush.verticalGradient(listOf(Color(0xFF9A6DF2), Color(0xFF6D28D9)), 0f, size.height)
        val atap = Brush.verticalGradient(listOf(Color(0xFFEDE7FB), Color(0xFFC9B8F5)), 0f, size.height)
        // The third argument is received as kaca by the car icons and ignored by the others.
        isi(k, bodi, atap)
    }
}

/**
 * Draws three concentric circles: the tire at radius r, the rim at 0.5r and the axle at 0.2r, all
 * in grid units. The order matters because each later circle paints over the one before it.
 */
private fun DrawScope.roda(k: Float, cx: Float, cy: Float, r: Float) {
    drawCircle(KACA, radius = r * k, center = Offset(cx * k, cy * k))
    drawCircle(VELG, radius = r * 0.5f * k, center = Offset(cx * k, cy * k))
    drawCircle(AS, radius = r * 0.2f * k, center = Offset(cx * k, cy * k))
}

/**
 * The block receives three local functions that scale grid points by k. kurva takes the control
 * point first, then the end point.
 */
private fun jalur(
    k: Float,
    gerak: ((at: (Float, Float) -> Unit, garis: (Float, Float) -> Unit, lengkung: (Float, Float, Float, Float) -> Unit) -> Unit)
): Path {
    val p = Path()
    fun at(x: Float, y: Float) = p.moveTo(x * k, y * k)
    fun garis(x: Float, y: Float) = p.lineTo(x * k, y * k)
    fun kurva(cx: Float, cy: Float, x: Float, y: Float) =
        p.quadraticBezierTo(cx * k, cy * k, x * k, y * k)
    gerak(::at, ::garis, ::kurva)
    // close joins the last point back to the start with a straight line, so blocks never repeat
    // their first point.
    p.close()
    return p
}

@Composable
fun IkonMotor(ukuran: Int = 46) {
    // The wheels are drawn first so the body path covers their upper parts.
    Gambar(ukuran) { k, bodi, _ ->
        roda(k, 14f, 35f, 8f)
        roda(k, 49f, 35f, 8f)
        // Badan motor ramping.
        drawPath(jalur(k) { at, garis, kurva ->
            at(12f, 32f)
            kurva(18f, 26f, 26f, 25f)
            garis(34f, 24f)
            garis(40f, 14f)
            garis(47f, 14f)
            kurva(52f, 15f, 54f, 22f)
            kurva(56f, 30f, 50f, 33f)
        }, bodi)
        // Jok.
        drawPath(jalur(k) { at, garis, kurva ->
            at(24f, 21f)
            kurva(30f, 19f, 37f, 20f)
            garis(35f, 25f)
            kurva(28f, 25f, 22f, 27f)
        }, JOK)
        // Stang.
        drawLine(KACA, Offset(44f * k, 14f * k), Offset(52f * k, 7f * k), strokeWidth = 3f * k, cap = StrokeCap.Round)
        drawLine(KACA, Offset(49f * k, 6f * k), Offset(57f * k, 8f * k), strokeWidth = 3f * k, cap = StrokeCap.Round)
        drawCircle(LAMPU, radius = 3f * k, center = Offset(53f * k, 20f * k))
    }
}

@Composable
fun IkonMobil(ukuran: Int = 46) {
    Gambar(ukuran) { k, bodi, kaca ->
        roda(k, 16f, 36f, 7f)
        roda(k, 47f, 36f, 7f)
        drawPath(jalur(k) { at, garis, kurva ->
            at(5f, 33f)
            kurva(4f, 24f, 10f, 22f)
            garis(20f, 21f)
            kurva(25f, 11f, 33f, 11f)
            garis(44f, 11f)
            kurva(50f, 12f, 53f, 21f)
            garis(60f, 24f)
            kurva(62f, 26f, 61f, 33f)
        }, bodi)
        // Kaca samping.
        drawPath(jalur(k) { at, garis, kurva ->
            at(24f, 14f)
            garis(43f, 14f)
            kurva(47f, 15f, 50f, 21f)
            garis(24f, 21f)
        }, kaca)
        // Kaca belakang.
        drawPath(jalur(k) { at, garis, kurva ->
            at(22f, 14f)
            kurva(20f, 17f, 18f, 21f)
            garis(22f, 21f)
        }, kaca)
        drawCircle(LAMPU, radius = 2.2f * k, center = Offset(58f * k, 28f * k))
        // This small red rectangle sits at the rear, at x 7..10, opposite the headlight at x = 58.
        drawRoundRect(REM, topLeft = Offset(7f * k, 27f * k), size = Size(3f * k, 4f * k), cornerRadius = CornerRadius(1.5f * k))
    }
}

@Composable
fun IkonMobil6(ukuran: Int = 46) {
    // Mobil yang lebih tinggi dari IkonMobil.
    Gambar(ukuran) { k, bodi, kaca ->
        roda(k, 16f, 37f, 7f)
        roda(k, 48f, 37f, 7f)
        drawPath(jalur(k) { at, garis, kurva ->
            at(5f, 34f)
            kurva(4f, 22f, 9f, 20f)
            garis(14f, 10f)
            kurva(17f, 7f, 24f, 7f)
            garis(46f, 8f)
            kurva(52f, 10f, 55f, 20f)
            garis(60f, 24f)
            kurva(62f, 27f, 61f, 34f)
        }, bodi)
        // Dua kaca samping.
        drawPath(jalur(k) { at, garis, _ ->
            at(16f, 12f)
            garis(24f, 10f)
            garis(24f, 20f)
            garis(13f, 20f)
        }, kaca)
        drawPath(jalur(k) { at, garis, kurva ->
            at(27f, 10f)
            garis(44f, 10f)
            kurva(49f, 12f, 51f, 20f)
            garis(27f, 20f)
        }, kaca)
        drawCircle(LAMPU, radius = 2.2f * k, center = Offset(58f * k, 28f * k))
    }
}

@Composable
fun IkonKirim(ukuran: Int = 46) {
    Gambar(ukuran) { k, bodi, _ ->
        drawRoundRect(bodi, topLeft = Offset(15f * k, 11f * k), size = Size(34f * k, 25f * k), cornerRadius = CornerRadius(4f * k))
        // A darker band with the same corner and width covers the top 8 units of the box.
        drawRoundRect(Color(0xFF4C1D95), topLeft = Offset(15f * k, 11f * k), size = Size(34f * k, 8f * k), cornerRadius = CornerRadius(4f * k))
        // The strip spans x 29..35, centered on grid x 32, with square corners over the full box
        // height.
        drawRoundRect(LAMPU, topLeft = Offset(29f * k, 11f * k), size = Size(6f * k, 25f * k), cornerRadius = CornerRadius(0f))
    }
}

@Composable
fun IkonMakan(ukuran: Int = 46) {
    Gambar(ukuran) { k, bodi, _ ->
        drawRoundRect(bodi, topLeft = Offset(16f * k, 14f * k), size = Size(32f * k, 22f * k), cornerRadius = CornerRadius(4f * k))
        // Compose measures angles clockwise from 3 o'clock, so a 180° start with a 180° sweep
        // draws the upper half of the oval. Its top reaches y = 8 as a handle above the box top at
        // y = 14.
        drawArc(Color(0xFF4C1D95), startAngle = 180f, sweepAngle = 180f, useCenter = false,
            topLeft = Offset(23f * k, 8f * k), size = Size(18f * k, 16f * k),
            style = Stroke(width = 3.5f * k))
        drawRoundRect(LAMPU, topLeft = Offset(28f * k, 22f * k), size = Size(8f * k, 5f * k), cornerRadius = CornerRadius(1f * k))
    }
}

/** Ikon layanan berdasarkan kode layanan; kode lain memakai ikon makanan. */
@Composable
fun IkonLayanan(kode: String, ukuran: Int = 48) {
    // The box is 1.2 times the icon size. For example, 48 gives 57.6 dp, leaving 4.8 dp around the
    // centered icon.
    Box(modifier = Modifier.size((ukuran * 1.2f).dp), contentAlignment = Alignment.Center) {
        // Matching is by exact string, so an empty or unknown code falls to IkonMakan.
        when (kode) {
            "ride_car" -> IkonMobil(ukuran)
            "ride_car6" -> IkonMobil6(ukuran)
            "ride_motor" -> IkonMotor(ukuran)
            "express" -> IkonKirim(ukuran)
            else -> IkonMakan(ukuran)
        }
    }
}
