package com.quaronia.driver

/** Jawaban gagal dari server: kode HTTP dan pesan `detail`-nya. */
class ApiException(val code: Int, message: String) : Exception(message)
