// Stand-in for the driver backend at Session.BASE_URL, which can't be had: a small HTTP server on a
// loopback port (the JDK's HttpServer) with its state in memory and its orders seeded from orders.json
// beside this file. It answers every call Api.kt makes.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.UUID
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.MultipartReader
import okio.buffer
import okio.source
import org.json.JSONArray
import org.json.JSONObject

class Fail(val code: Int, message: String) : Exception(message)

class User(val id: Int, val phone: String, var name: String) {
    var isDriver = false
    var consent: Boolean? = null
    var vehicle = JSONObject()
    var online = false
    var lat: Double? = null
    var lng: Double? = null
    var pushToken: String? = null
    var verify = JSONObject().put("status", "none")
    val earnings = mutableListOf<Pair<LocalDate, Int>>()
    val withdrawals = mutableListOf<JSONObject>()
    val balance get() = earnings.sumOf { it.second } - withdrawals.sumOf { it.getInt("amount") }
}

class Message(val id: Int, val from: Int, val text: String)   // from 0 = the passenger

class Order(val json: JSONObject) {
    val id = json.getInt("id")
    var status = "waiting"
    var driverId = 0
    val messages = mutableListOf<Message>()
    val proofs = mutableListOf<String>()
    val pickup: JSONObject get() = json.getJSONObject("pickup")
    val drop: JSONObject get() = json.getJSONObject("drop")
}

class Backend(seed: File = File("stubs/backend/orders.json")) {
    val minWithdraw = 10_000
    val feePercent = 10
    val hazardKinds = mapOf("banjir" to "Banjir", "tutup" to "Jalan ditutup", "macet" to "Macet parah",
        "kecelakaan" to "Kecelakaan")

    val otps = mutableMapOf<String, String>()
    val users = mutableMapOf<String, User>()          // by phone
    val tokens = mutableMapOf<String, User>()
    val orders = mutableListOf<Order>()
    val hazards = mutableListOf<JSONObject>()
    val complaints = mutableListOf<JSONObject>()
    val sos = mutableListOf<JSONObject>()
    private var nextId = 1
    // Paths the network fails for, as a test sets it: they answer 503.
    var down: (String) -> Boolean = { false }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://${server.address.hostString}:${server.address.port}"

    init {
        val arr = JSONArray(seed.readText())
        for (i in 0 until arr.length()) {
            val o = Order(arr.getJSONObject(i))
            o.json.optJSONArray("messages")?.let { m ->
                for (k in 0 until m.length()) o.messages += Message(nextId++, 0, m.getString(k))
            }
            o.json.remove("messages")
            orders += o
        }
        server.createContext("/") { handle(it) }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val (code, body) = try {
            200 to route(ex)
        } catch (e: Fail) {
            e.code to JSONObject().put("detail", e.message)
        } catch (e: Exception) {
            400 to JSONObject().put("detail", "Permintaan tidak valid: ${e.message}")
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): Any {
        val path = ex.requestURI.path.trimStart('/')
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val post = ex.requestMethod == "POST"
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val parts = mutableMapOf<String, ByteArray>()
        var b = JSONObject()
        if (type.startsWith("multipart/")) {
            MultipartReader(ex.requestBody.source().buffer(), type.substringAfter("boundary=")).use { r ->
                while (true) {
                    val p = r.nextPart() ?: break
                    val name = Regex("name=\"([^\"]*)\"").find(p.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1)
                    if (name != null) parts[name] = p.body.readByteArray()
                }
            }
        } else if (post) {
            b = JSONObject(ex.requestBody.readBytes().decodeToString().ifBlank { "{}" })
        }

        if (down(path)) throw Fail(503, "Jaringan terputus")
        when (path) {
            "api/otp/request" -> return otpRequest(b.optString("phone").trim())
            "api/otp/verify" -> return otpVerify(b)
            "api/config" -> return config()
        }
        val u = tokens[ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
            ?: throw Fail(401, "Sesi berakhir, silakan login lagi")
        if (path.startsWith("api/driver/") && !u.isDriver) throw Fail(403, "Akun ini belum terdaftar sebagai driver")
        Regex("api/driver/jobs/(\\d+)/accept").matchEntire(path)?.let { return accept(u, it.groupValues[1].toInt()) }
        Regex("api/driver/orders/(\\d+)/(status|nav|proof)").matchEntire(path)?.let {
            val o = order(it.groupValues[1].toInt())
            if (o.driverId != u.id) throw Fail(403, "Order ini bukan milik Anda")
            return when (it.groupValues[2]) {
                "status" -> setStatus(u, o, b.optString("status"))
                "nav" -> nav(u, o, q.getValue("lat").toDouble(), q.getValue("lng").toDouble())
                else -> proof(o, parts)
            }
        }
        Regex("api/orders/(\\d+)/messages").matchEntire(path)?.let {
            val o = order(it.groupValues[1].toInt())
            if (o.driverId != u.id) throw Fail(403, "Order ini bukan milik Anda")
            return if (post) sendMessage(u, o, b.optString("text").trim()) else messages(u, o)
        }
        val lat = q["lat"]?.toDouble()
        val lng = q["lng"]?.toDouble()
        return when (path) {
            "api/become-driver" -> becomeDriver(u, b)
            "api/me" -> userJson(u).put("location_consent", u.consent ?: JSONObject.NULL)
            "api/consent/location" -> {
                u.consent = b.getBoolean("agree")
                JSONObject().put("location_consent", u.consent)
            }
            "api/driver/vehicle" -> if (post) setVehicle(u, b).also { u.online = false } else u.vehicle
            "api/driver/status" -> {
                u.online = b.getBoolean("online")
                if (b.has("lat") && b.has("lng")) { u.lat = b.getDouble("lat"); u.lng = b.getDouble("lng") }
                JSONObject().put("online", u.online)
            }
            "api/driver/location" -> {
                u.lat = b.getDouble("lat"); u.lng = b.getDouble("lng")
                JSONObject().put("ok", true)
            }
            "api/push/register" -> {
                u.pushToken = b.getString("token")
                JSONObject().put("ok", true)
            }
            "api/driver/jobs" -> jobs(u)
            "api/driver/summary" -> summary(u)
            "api/driver/hotspots" -> hotspots(lat, lng)
            "api/driver/report" -> report(u, b)
            "api/driver/hazards" -> hazardsNear(lat, lng)
            "api/driver/withdraw" -> withdraw(u, b)
            "api/complaint" -> {
                if (b.optString("text").isBlank()) throw Fail(400, "Isi keluhan masih kosong")
                complaints += b.put("user_id", u.id)
                JSONObject().put("ok", true).put("id", complaints.size)
            }
            "api/sos" -> {
                sos += b.put("user_id", u.id)
                JSONObject().put("ok", true).put("id", sos.size).put("message", "Sinyal darurat diterima operator")
            }
            "api/driver/verify" -> if (post) verify(u, parts) else u.verify
            else -> throw Fail(404, "Tidak ditemukan: $path")
        }
    }

    private fun otpRequest(phone: String): JSONObject {
        if (!phone.matches(Regex("\\d{8,15}"))) throw Fail(400, "Nomor HP harus 8-15 angka")
        val code = (100_000..999_999).random().toString()
        otps[phone] = code
        return JSONObject().put("ok", true).put("dev_code", code)
    }

    private fun otpVerify(b: JSONObject): JSONObject {
        val phone = b.optString("phone").trim()
        val name = b.optString("name").trim()
        if (otps[phone] == null || otps[phone] != b.optString("code").trim()) throw Fail(400, "Kode OTP salah")
        var u = users[phone]
        if (u == null && name.isEmpty()) return JSONObject().put("need_name", true)
        if (u == null) u = User(nextId++, phone, name).also { users[phone] = it }
        otps.remove(phone)
        val token = UUID.randomUUID().toString()
        tokens[token] = u
        return JSONObject().put("access_token", token).put("user", userJson(u))
    }

    private fun userJson(u: User) = JSONObject().put("id", u.id).put("name", u.name).put("phone", u.phone)
        .put("is_driver", u.isDriver)

    private fun config() = JSONObject().put("min_withdraw", minWithdraw).put("fee_percent", feePercent)
        .put("job_radius_km", 10).put("hazard_kinds", JSONObject(hazardKinds))

    private fun setVehicle(u: User, b: JSONObject): JSONObject {
        val type = b.optString("vehicle_type")
        if (type != "motor" && type != "mobil") throw Fail(400, "Jenis kendaraan harus motor atau mobil")
        if (b.optString("plate").isBlank()) throw Fail(400, "Plat nomor wajib diisi")
        u.vehicle = JSONObject().put("vehicle_type", type).put("plate", b.getString("plate").trim())
            .put("vehicle_desc", b.optString("vehicle_desc")).put("seats", b.optInt("seats", if (type == "motor") 2 else 4))
        return u.vehicle
    }

    private fun becomeDriver(u: User, b: JSONObject): JSONObject {
        setVehicle(u, b)
        u.isDriver = true
        return JSONObject().put("user", userJson(u))
    }

    private fun order(id: Int) = orders.firstOrNull { it.id == id } ?: throw Fail(404, "Order tidak ditemukan")

    private fun orderJson(o: Order) = JSONObject(o.json.toString()).put("status", o.status)

    private fun active(u: User) = orders.firstOrNull { it.driverId == u.id && it.status in listOf("accepted", "arrived", "ontrip") }

    // Kinds a vehicle may take: a motor takes rides, parcels and food; a car takes car rides, six-seaters only with 6 seats
    private fun serves(u: User, kind: String) = when (u.vehicle.optString("vehicle_type")) {
        "motor" -> kind in listOf("ride_motor", "express", "food")
        "mobil" -> kind == "ride_car" || (kind == "ride_car6" && u.vehicle.optInt("seats") >= 6)
        else -> false
    }

    private fun jobs(u: User): JSONObject {
        val lat = u.lat
        val lng = u.lng
        val list = JSONArray()
        if (u.online && lat != null && lng != null) {
            orders.filter { it.status == "waiting" && serves(u, it.json.getString("kind")) }
                .map { it to meters(lat, lng, it.pickup.getDouble("lat"), it.pickup.getDouble("lng")) }
                .filter { it.second <= 10_000 }
                .sortedBy { it.second }
                .forEach { list.put(orderJson(it.first).put("jarak_m", it.second.roundToInt())) }
        }
        return JSONObject().put("active", active(u)?.let { orderJson(it) } ?: JSONObject.NULL).put("jobs", list)
    }

    private fun accept(u: User, id: Int): JSONObject {
        val o = order(id)
        if (o.status != "waiting") throw Fail(409, "Order sudah diambil driver lain")
        if (active(u) != null) throw Fail(409, "Selesaikan order aktif Anda dulu")
        o.status = "accepted"
        o.driverId = u.id
        return orderJson(o)
    }

    private fun setStatus(u: User, o: Order, status: String): JSONObject {
        val next = mapOf("accepted" to "arrived", "arrived" to "ontrip", "ontrip" to "completed")
        if (next[o.status] != status) throw Fail(400, "Status tidak bisa diubah dari ${o.status} ke $status")
        o.status = status
        if (status == "completed") {
            val fare = o.json.getInt("fare")
            u.earnings += LocalDate.now() to fare - fare * feePercent / 100
        }
        return orderJson(o)
    }

    // Route from the driver to the target: north/south first, then east/west, a point every ~50 m
    private fun nav(u: User, o: Order, lat: Double, lng: Double): JSONObject {
        val pickup = o.status in listOf("accepted", "arrived")
        if (!pickup && o.status != "ontrip") throw Fail(400, "Order sudah selesai")
        val t = if (pickup) o.pickup else o.drop
        val tLat = t.getDouble("lat")
        val tLng = t.getDouble("lng")
        val coords = JSONArray().put(JSONArray().put(lng).put(lat))
        fun leg(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
            val d = meters(aLat, aLng, bLat, bLng)
            val n = ceil(d / 50).toInt()
            for (i in 1..n) coords.put(JSONArray().put(aLng + (bLng - aLng) * i / n).put(aLat + (bLat - aLat) * i / n))
            return d
        }
        val d1 = leg(lat, lng, tLat, lng)
        val corner = coords.length() - 1
        val d2 = leg(tLat, lng, tLat, tLng)
        val steps = JSONArray()
        if (d1 >= 5 && d2 >= 5) {
            val right = (tLat > lat) == (tLng > lng)
            steps.put(JSONObject().put("text", "Belok ${if (right) "kanan" else "kiri"} menuju ${t.getString("addr")}")
                .put("dist", d1.roundToInt()).put("lat", tLat).put("lng", lng)
                .put("mod", if (right) "turn right" else "turn left").put("idx", corner))
        }
        steps.put(JSONObject().put("text", "Tiba di ${t.getString("addr")}").put("dist", (if (steps.length() > 0) d2 else d1 + d2).roundToInt())
            .put("lat", tLat).put("lng", tLng).put("mod", "arrive").put("idx", coords.length() - 1))
        val km = (d1 + d2) / 1000
        return JSONObject().put("phase", if (pickup) "pickup" else "dropoff").put("target", t)
            .put("geometry", JSONObject().put("type", "LineString").put("coordinates", coords))
            .put("steps", steps).put("km", (km * 100).roundToInt() / 100.0)
            .put("eta_min", maxOf(1, (km / 25 * 60).roundToInt()))
            .put("nav_mode", u.vehicle.optString("vehicle_type"))
            .put("order", JSONObject().put("status", o.status).put("kind", o.json.getString("kind"))
                .put("passenger", o.json.getJSONObject("passenger")))
    }

    private fun messages(u: User, o: Order) = JSONArray().apply {
        o.messages.forEach { put(JSONObject().put("id", it.id).put("mine", it.from == u.id).put("text", it.text)) }
    }

    private fun sendMessage(u: User, o: Order, text: String): JSONObject {
        if (text.isEmpty()) throw Fail(400, "Pesan kosong")
        val m = Message(nextId++, u.id, text)
        o.messages += m
        return JSONObject().put("id", m.id).put("mine", true).put("text", m.text)
    }

    private fun proof(o: Order, parts: Map<String, ByteArray>): JSONObject {
        val file = parts["file"] ?: throw Fail(400, "Foto bukti belum ada")
        val name = "bukti${o.id}-${o.proofs.size + 1}.jpg"
        o.proofs += name
        return JSONObject().put("ok", true).put("file", name).put("size", file.size)
    }

    private fun summary(u: User): JSONObject {
        val today = u.earnings.filter { it.first == LocalDate.now() }
        return JSONObject().put("balance", u.balance).put("today_earning", today.sumOf { it.second })
            .put("today_trips", today.size).put("total_trips", u.earnings.size)
    }

    private fun withdraw(u: User, b: JSONObject): JSONObject {
        val amount = b.optInt("amount")
        if (listOf("bank", "account_name", "account_no").any { b.optString(it).isBlank() })
            throw Fail(400, "Lengkapi bank, nama dan nomor rekening")
        if (amount < minWithdraw) throw Fail(400, "Minimal tarik Rp $minWithdraw")
        if (amount > u.balance) throw Fail(400, "Saldo tidak cukup")
        u.withdrawals += b
        return JSONObject().put("ok", true).put("balance", u.balance)
    }

    // Demand per ~1 km cell from the pickups of waiting orders
    private fun hotspots(lat: Double?, lng: Double?): JSONObject {
        val cells = orders.filter { it.status == "waiting" }
            .groupBy { Pair((it.pickup.getDouble("lat") / 0.01).toInt(), (it.pickup.getDouble("lng") / 0.01).toInt()) }
            .values.sortedByDescending { it.size }
        val arr = JSONArray()
        cells.forEach { c ->
            arr.put(JSONObject().put("lat", c.map { it.pickup.getDouble("lat") }.average())
                .put("lng", c.map { it.pickup.getDouble("lng") }.average())
                .put("level", when { c.size >= 3 -> "ramai"; c.size == 2 -> "sedang"; else -> "sepi" })
                .put("skor", c.size))
        }
        val top = arr.optJSONObject(0)
        val saran = top?.let {
            val jarak = if (lat != null && lng != null)
                " (%.1f km dari Anda)".format(meters(lat, lng, it.getDouble("lat"), it.getDouble("lng")) / 1000) else ""
            JSONObject().put("text", "Permintaan ${it.getString("level")} di sekitar ${cells[0][0].pickup.getString("addr")}$jarak")
                .put("lat", it.getDouble("lat")).put("lng", it.getDouble("lng"))
        }
        return JSONObject().put("cells", arr).put("saran", saran ?: JSONObject.NULL)
    }

    private fun report(u: User, b: JSONObject): JSONObject {
        val kind = b.optString("kind")
        val label = hazardKinds[kind] ?: throw Fail(400, "Jenis laporan tidak dikenal: $kind")
        hazards += JSONObject().put("lat", b.getDouble("lat")).put("lng", b.getDouble("lng")).put("kind", kind)
            .put("label", label).put("note", b.optString("note")).put("user_id", u.id)
        return JSONObject().put("ok", true)
    }

    private fun hazardsNear(lat: Double?, lng: Double?): JSONObject {
        val near = hazards.map { it to if (lat != null && lng != null) meters(lat, lng, it.getDouble("lat"), it.getDouble("lng")) else 0.0 }
            .filter { it.second <= 10_000 }.sortedBy { it.second }
        val dekat = near.firstOrNull { lat != null && it.second <= 500 }
        return JSONObject().put("hazards", JSONArray(near.map { it.first }))
            .put("dekat", dekat?.let { JSONObject(it.first.toString()).put("jarak_m", it.second.roundToInt()) } ?: JSONObject.NULL)
    }

    private fun verify(u: User, parts: Map<String, ByteArray>): JSONObject {
        val nik = parts["nik"]?.decodeToString().orEmpty()
        if (!nik.matches(Regex("\\d{16}"))) throw Fail(400, "NIK harus 16 angka")
        listOf("ktp", "sim", "stnk", "selfie").firstOrNull { parts[it] == null }
            ?.let { throw Fail(400, "Foto ${it.uppercase()} belum ada") }
        u.verify = JSONObject().put("status", "pending").put("nik", nik)
        return u.verify
    }

    companion object {
        fun meters(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
            val h = sin((bLat - aLat) * PI / 360).pow(2) +
                cos(aLat * PI / 180) * cos(bLat * PI / 180) * sin((bLng - aLng) * PI / 360).pow(2)
            return 6_371_000.0 * 2 * asin(sqrt(h))
        }
    }
}
