/*
 * Exposes the driver backend's HTTP endpoints as suspend functions on a single object. Most calls
 * go through get or post into exec, which builds the URL, adds a bearer token when the session has
 * one, runs the blocking call on the IO dispatcher and returns the raw body text. Each public
 * method builds its JSON body and reads fields from the reply. The two multipart uploads repeat
 * that request path inline. Every call shares one OkHttpClient and the stored session, and a 401
 * from exec or verifySubmit clears that session.
 */
package com.quaronia.driver

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Klien API tipis (OkHttp + baca/tulis JSON manual).
 * Auth otomatis lewat [Session.token]; 401 membersihkan sesi tersimpan. */
object Api {
    /**
     * One client serves every request, including multipart uploads, so OkHttp can reuse its
     * connections; a connect attempt fails after 15 s and a stalled read after 20 s.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    /**
     * Content type for every JSON POST body that exec sends.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * The system property rbt.base_url, when set, takes precedence over Session.BASE_URL. Base and
     * path are joined with a single "/", so callers pass paths such as "api/me" with no leading
     * slash.
     */
    private fun url(path: String) =
        (System.getProperty("rbt.base_url") ?: Session.BASE_URL).trimEnd(*charArrayOf()) + "/" + path.trimStart(*charArrayOf())

    /**
     * Shared JSON request path. A null body means GET, and any JSONObject means POST. The call
     * returns the unparsed response text so each caller can choose between JSONObject and
     * JSONArray.
     */
    private suspend fun exec(ctx: Context, path: String, body: JSONObject?): String =
        withContext(Dispatchers.IO) {
            val bld = Request.Builder().url(url(path))
            // The header is added only when a token is stored. Pre-login calls such as the OTP
            // requests go out without it.
            Session.token(ctx)?.let { bld.header("Authorization", "Bearer $it") }
            if (body == null) bld.get()
            else bld.post(body.toString().toRequestBody(JSON))
            // execute() blocks, which is why the call runs inside withContext(IO). use closes the
            // response after the body has been read.
            client.newCall(bld.build()).execute().use { resp ->
                val txt = resp.body?.string().orEmpty()
                // The session is cleared before the error is thrown, so a 401 always logs out even
                // though the caller still receives an ApiException.
                if (resp.code == 401) Session.clear(ctx)
                if (!resp.isSuccessful) {
                    // The server's "detail" field becomes the message, or "Error <code>" when that
                    // field is absent. A body that is not JSON, including an empty one, falls to
                    // the catch branch and produces the network-trouble text with the code.
                    val msg = try { JSONObject(txt).optString("detail", "Error ${resp.code}") }
                              catch (e: Exception) { "Gangguan jaringan (${resp.code})" }
                    throw ApiException(resp.code, msg)
                }
                // On success the text is returned as is, even if empty. Callers that wrap it in
                // JSONObject would then throw.
                txt
            }
        }

    private suspend fun get(ctx: Context, path: String) = exec(ctx, path, null)
    /**
     * When no body is given, an empty JSONObject is sent, so the request is still a POST with body
     * "{}".
     */
    private suspend fun post(ctx: Context, path: String, body: JSONObject = JSONObject()) =
        exec(ctx, path, body)

    /**
     * Returns the "dev_code" field of the reply, or an empty string when the server omits it.
     */
    suspend fun otpRequest(ctx: Context, phone: String): String =
        JSONObject(post(ctx, "api/otp/request", JSONObject().put("phone", phone))).optString("dev_code", "")

    /**
     * A name is sent only when it is not blank. This lets the same call serve both the first
     * verify and the retry after the server asks for a name.
     */
    suspend fun otpVerify(ctx: Context, phone: String, code: String, name: String = ""): JSONObject {
        val r = JSONObject(post(ctx, "api/otp/verify",
            JSONObject().put("phone", phone).put("code", code).apply { if (name.isNotBlank()) put("name", name) }))
        // When the server sets need_name, the raw reply is returned and no session is saved. The
        // caller must call again with a name.
        if (r.optBoolean("need_name")) return r
        // Otherwise "user" and "access_token" are required, and getJSONObject/getString throw
        // JSONException if either is missing. The session stores the token and the user's name,
        // defaulting to "Driver".
        val u = r.getJSONObject("user")
        Session.save(ctx, r.getString("access_token"), u.optString("name", "Driver"))
        return u
    }

    suspend fun becomeDriver(ctx: Context, vehicleType: String, plate: String, desc: String = ""): JSONObject =
        JSONObject(post(ctx, "api/become-driver",
            JSONObject().put("vehicle_type", vehicleType).put("plate", plate).put("vehicle_desc", desc)))
            .getJSONObject("user")

    // Navigasi order dari posisi sekarang; arah hadap hanya dikirim bila >= 0
    suspend fun nav(ctx: Context, oid: Int, lat: Double, lng: Double, heading: Double? = null): JSONObject {
        // Heading is truncated, not rounded. For example, 271.9 is sent as "&heading=271", while
        // null or negative values send no parameter.
        val h = if (heading != null && heading >= 0.0) "&heading=${heading.toInt()}" else ""
        return JSONObject(get(ctx, "api/driver/orders/$oid/nav?lat=$lat&lng=$lng$h"))
    }

    suspend fun setMapConsent(ctx: Context, agree: Boolean): JSONObject =
        JSONObject(post(ctx, "api/consent/location", JSONObject().put("agree", agree)))

    suspend fun me(ctx: Context) = JSONObject(get(ctx, "api/me"))
    suspend fun config(ctx: Context) = JSONObject(get(ctx, "api/config"))

    // Armada: kendaraan saat ini / ganti kendaraan
    suspend fun vehicleGet(ctx: Context) = JSONObject(get(ctx, "api/driver/vehicle"))
    suspend fun vehicleSet(ctx: Context, type: String, plate: String = "", desc: String = "", seats: Int = 4):
        JSONObject = JSONObject(post(ctx, "api/driver/vehicle",
        JSONObject().put("vehicle_type", type).put("plate", plate)
            .put("vehicle_desc", desc).put("seats", seats)))

    /**
     * Position is sent only when both lat and lng are given. One coordinate alone is dropped.
     */
    suspend fun setOnline(ctx: Context, online: Boolean, lat: Double? = null, lng: Double? = null) {
        val b = JSONObject().put("online", online)
        if (lat != null && lng != null) b.put("lat", lat).put("lng", lng)
        post(ctx, "api/driver/status", b)
    }
    suspend fun sendLocation(ctx: Context, lat: Double, lng: Double) {
        post(ctx, "api/driver/location", JSONObject().put("lat", lat).put("lng", lng))
    }
    suspend fun pushRegister(ctx: Context, token: String) =
        post(ctx, "api/push/register", JSONObject().put("token", token))
    /**
     * Merges the reply into one array. The "active" order, if present, comes first, followed by
     * the "jobs" entries; an active order plus 2 jobs yields 3 items with the active one at index
     * 0.
     */
    suspend fun jobs(ctx: Context): JSONArray {
        val d = JSONObject(get(ctx, "api/driver/jobs"))
        val out = JSONArray()
        d.optJSONObject("active")?.let { out.put(it) }
        val list = d.optJSONArray("jobs") ?: JSONArray()
        for (i in 0 until list.length()) out.put(list.getJSONObject(i))
        return out
    }
    suspend fun accept(ctx: Context, orderId: Int) {
        post(ctx, "api/driver/jobs/$orderId/accept")
    }
    suspend fun setOrderStatus(ctx: Context, orderId: Int, status: String) {
        post(ctx, "api/driver/orders/$orderId/status", JSONObject().put("status", status))
    }

    // Chat order: ambil riwayat + kirim pesan
    suspend fun messages(ctx: Context, oid: Int): List<Msg> {
        // The endpoint must return a top-level JSON array. An object reply makes JSONArray throw.
        val arr = JSONArray(get(ctx, "api/orders/$oid/messages"))
        return (0 until arr.length()).map {
            val m = arr.getJSONObject(it)
            // Missing fields fall back to 0, false and "" through the opt getters.
            Msg(m.optInt("id"), m.optBoolean("mine"), m.optString("text"))
        }
    }
    suspend fun sendMessage(ctx: Context, oid: Int, text: String) =
        post(ctx, "api/orders/$oid/messages", JSONObject().put("text", text))

    // Saldo + tarik tunai
    suspend fun summary(ctx: Context) = JSONObject(get(ctx, "api/driver/summary"))

    // Heatmap permintaan: sel ramai di sekitar posisi + saran dari server
    suspend fun hotspots(ctx: Context, lat: Double?, lng: Double?):
        Pair<List<Hotspot>, JSONObject?> {
        // Coordinates are added to the query only when both are known. Otherwise the server
        // chooses the area.
        val q = if (lat != null && lng != null) "?lat=$lat&lng=$lng" else ""
        val d = JSONObject(get(ctx, "api/driver/hotspots$q"))
        // A missing "cells" array gives an empty list rather than an error.
        val arr = d.optJSONArray("cells") ?: JSONArray()
        val cells = (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // A missing lat, lng or skor becomes NaN through optDouble, and a missing level
            // becomes "".
            Hotspot(o.optDouble("lat"), o.optDouble("lng"),
                o.optString("level"), o.optDouble("skor"))
        }
        // The server's "saran" object is passed through unparsed, and is null when absent.
        return cells to d.optJSONObject("saran")
    }

    // Lapor gangguan jalan di suatu lokasi
    suspend fun reportHazard(ctx: Context, kind: String, lat: Double, lng: Double,
        note: String = "") =
        post(ctx, "api/driver/report",
            JSONObject().put("kind", kind).put("lat", lat).put("lng", lng)
                .put("note", note))

    /**
     * Follows the same pattern as hotspots. The query is sent only with both coordinates, and a
     * missing "hazards" array gives an empty list.
     */
    suspend fun hazards(ctx: Context, lat: Double?, lng: Double?):
        Pair<List<Hazard>, JSONObject?> {
        val q = if (lat != null && lng != null) "?lat=$lat&lng=$lng" else ""
        val d = JSONObject(get(ctx, "api/driver/hazards$q"))
        val arr = d.optJSONArray("hazards") ?: JSONArray()
        val cells = (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Hazard(o.optDouble("lat"), o.optDouble("lng"), o.optString("kind"),
                o.optString("label"), o.optString("note"))
        }
        // The "dekat" object is returned raw, or null when absent.
        return cells to d.optJSONObject("dekat")
    }

    suspend fun withdraw(ctx: Context, amount: Int, bank: String, accName: String, accNo: String) =
        post(ctx, "api/driver/withdraw",
            JSONObject().put("amount", amount).put("bank", bank)
                .put("account_name", accName).put("account_no", accNo))

    // Ada kendala: kirim keluhan berkategori, opsional dengan ID order
    suspend fun complaint(ctx: Context, category: String, text: String,
        orderId: Int? = null): JSONObject {
        // Role is always "driver". order_id is added only when an order is given.
        val b = JSONObject().put("category", category).put("text", text)
            .put("role", "driver")
        orderId?.let { b.put("order_id", it) }
        return JSONObject(post(ctx, "api/complaint", b))
    }

    // Tombol Darurat: kirim lokasi, opsional ID order + catatan
    suspend fun sos(ctx: Context, lat: Double, lng: Double, orderId: Int? = null,
        note: String = ""): JSONObject {
        // A note is included only when it is not blank, and order_id only when it is non-null.
        val b = JSONObject().put("lat", lat).put("lng", lng).put("role", "driver")
        orderId?.let { b.put("order_id", it) }
        if (note.isNotBlank()) b.put("note", note)
        return JSONObject(post(ctx, "api/sos", b))
    }

    // Verifikasi driver: ambil status / kirim dokumen (multipart)
    suspend fun verifyGet(ctx: Context) = JSONObject(get(ctx, "api/driver/verify"))
    /**
     * Builds its own multipart request instead of using exec, because the body is a form rather
     * than JSON.
     */
    suspend fun verifySubmit(ctx: Context, nik: String, ktp: ByteArray?, sim: ByteArray?, stnk: ByteArray?, selfie: ByteArray?): JSONObject {
        return withContext(Dispatchers.IO) {
            val jpg = "image/jpeg".toMediaType()
            val body = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("nik", nik)
            // Each image part is optional, and a null array leaves its field out of the form.
            // Every part is labelled image/jpeg with a fixed file name.
            ktp?.let { body.addFormDataPart("ktp", "ktp.jpg", it.toRequestBody(jpg)) }
            sim?.let { body.addFormDataPart("sim", "sim.jpg", it.toRequestBody(jpg)) }
            stnk?.let { body.addFormDataPart("stnk", "stnk.jpg", it.toRequestBody(jpg)) }
            selfie?.let { body.addFormDataPart("selfie", "selfie.jpg", it.toRequestBody(jpg)) }
            val bld = Request.Builder().url(url("api/driver/verify"))
            Session.token(ctx)?.let { bld.header("Authorization", "Bearer $it") }
            bld.post(body.build())
            client.newCall(bld.build()).execute().use { resp ->
                val txt = resp.body?.string().orEmpty()
                // Follows the same 401 rule as exec: the stored session is cleared before the
                // error is raised.
                if (resp.code == 401) Session.clear(ctx)
                if (!resp.isSuccessful) {
                    // The error text comes from "detail" when the body is JSON, otherwise from a
                    // generic send-failure message.
                    val msg = try { JSONObject(txt).optString("detail", "Gagal mengirim (${resp.code})") }
                              catch (e: Exception) { "Gagal mengirim" }
                    throw ApiException(resp.code, msg)
                }
                // A successful reply must be a JSON object, or JSONException is thrown.
                JSONObject(txt)
            }
        }
    }

    // Foto bukti angkut: unggah JPEG multipart
    suspend fun uploadProof(ctx: Context, oid: Int, jpeg: ByteArray): String {
        // A single "file" part is named after the order. Order 42, for example, uploads as
        // "bukti42.jpg".
        return withContext(Dispatchers.IO) {
            val body = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("file", "bukti$oid.jpg",
                    jpeg.toRequestBody("image/jpeg".toMediaType()))
                .build()
            val bld = Request.Builder().url(url("api/driver/orders/$oid/proof"))
            Session.token(ctx)?.let { bld.header("Authorization", "Bearer $it") }
            bld.post(body)
            // Unlike exec and verifySubmit, this path does not clear the session on 401; it only
            // throws.
            client.newCall(bld.build()).execute().use { resp ->
                val txt = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    val msg = try { JSONObject(txt).optString("detail", "Gagal unggah (${resp.code})") }
                              catch (e: Exception) { "Gagal unggah" }
                    throw ApiException(resp.code, msg)
                }
                // Returns the raw response text without parsing it.
                txt
            }
        }
    }
}
