/*
 * Issues and checks licence keys tied to one device: a device ID is derived by hashing the Android
 * ID, and the expected key for each supported validity period is derived from an HMAC over that
 * ID. activateLicense compares the entered key against each period's key and stores the match
 * together with its expiry time. checkStatus later recomputes the keys to check the stored one,
 * then compares its stored expiry with the clock. The device ID is cached in plain preferences,
 * while licence data lives in a store opened through getPrefs.
 */
package com.nornenor.endpointlite.license

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import java.security.MessageDigest
import java.util.Calendar
import java.util.Locale

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * License Manager
 *
 * Device ID     : SHA-256(Android_ID), first 16 hex → XXXX-XXXX-XXXX-XXXX
 * Key format    : XXXX-XXXX-XXXX-XXXX  (16 hex chars from HMAC-SHA256)
 * Key algorithm : HMAC-SHA256(deviceId|WMS_LITE|V01|days|salt, salt) → first 16 chars
 * Storage       : EncryptedSharedPreferences (AndroidKeyStore backed), plain prefs as fallback
 * Expiry        : epoch millis stored encrypted; checked on every checkStatus() call
 */
object LicenseManager {

    // —— Rotate this salt to invalidate all existing keys ——
    private const val SECRET_SALT = "SECRET_SALT_PLACEHOLDER"
    /**
     * Both values go into the HMAC message, with the version uppercased, so changing either
     * changes every computed key.
     */
    private const val APP_CODE    = "WMS_LITE"
    private const val APP_VERSION = "v01"

    // Days-valid variants tested during activation
    // 0 = permanent
    private val KNOWN_EXPIRY_DAYS = listOf(0, 30, 182, 365, 730)

    /**
     * The device ID cache is kept in ordinary private preferences, separate from the licence store
     * named by PREFS_SECURE.
     */
    private const val PREFS_DEVICE  = "ep_device"
    private const val PREFS_SECURE  = "ep_license_sec"
    /**
     * Compared against whole days left, so up to seven full days remaining counts as expiring
     * soon.
     */
    const val  EXPIRY_WARNING_DAYS  = 7

    // ────────────────────────────────────────────────────────────
    //  PUBLIC API
    // ────────────────────────────────────────────────────────────

    /** Returns the XXXX-XXXX-XXXX-XXXX device fingerprint. Deterministic per device; cached after first call. */
    fun getDeviceId(ctx: Context): String {
        val prefs = ctx.getSharedPreferences(PREFS_DEVICE, Context.MODE_PRIVATE)
        // A blank cached value is ignored and the ID is computed again.
        prefs.getString("device_id", null)?.let { if (it.isNotBlank()) return it }

        // Every device whose Android ID reads null hashes the same fallback string and so gets the
        // same ID.
        val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "UNKNOWN"
        val raw       = androidId
        // Sixteen of the 64 hex characters, which is the first eight bytes of the digest.
        val hash      = sha256(raw).take(16).uppercase()
        val id        = "${hash.substring(0,4)}-${hash.substring(4,8)}-${hash.substring(8,12)}-${hash.substring(12,16)}"

        prefs.edit().putString("device_id", id).apply()
        return id
    }

    /** Entry point: validate and persist a user-entered license key. Returns true if accepted. */
    fun activateLicense(ctx: Context, enteredKey: String): Boolean {
        val deviceId = getDeviceId(ctx)
        // Trimming and uppercasing let a lowercase entry match, but the dashes must still be typed
        // because computeKey's output includes them.
        val clean    = enteredKey.trim().uppercase()

        // Periods are tried in list order and the first matching key wins.
        for (days in KNOWN_EXPIRY_DAYS) {
            if (computeKey(deviceId, days) == clean) {
                val now    = System.currentTimeMillis()
                // Example: for 30 days, the expiry is now + 2,592,000,000 ms, while a permanent
                // key stores 0.
                val expiry = if (days == 0) 0L else now + days * 86_400_000L
                saveKey(ctx, clean, expiry, now)
                return true
            }
        }
        return false
    }

    /** Current licence status; any failure reads as unlicensed. */
    fun checkStatus(ctx: Context): Status = try { checkStatusInternal(ctx) } catch (e: Exception) { Status.UNLICENSED }

    /** Clears the stored licence. */
    fun clearLicence(ctx: Context) {
        // These are the four entries saveKey writes.
        getPrefs(ctx).edit()
            .remove("license_key").remove("expiry_ts")
            .remove("activated_at").remove("activated_key_h")
            .apply()
    }

    /** Licence expiry date string. */
    fun expiryDescription(ctx: Context): String {
        val expiry = getPrefs(ctx).getLong("expiry_ts", 0L)
        if (expiry == 0L) return "Permanent license — no expiry"
        // The calendar uses the default time zone, and the month name is always in US English.
        val cal = Calendar.getInstance(); cal.timeInMillis = expiry
        return "Licensed until ${cal.get(Calendar.DAY_OF_MONTH)} " +
               "${cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US)} ${cal.get(Calendar.YEAR)}"
    }

    /** Days remaining (or [Int.MAX_VALUE] for permanent, 0 if expired). */
    fun daysUntilExpiry(ctx: Context): Int {
        val expiry = getPrefs(ctx).getLong("expiry_ts", 0L)
        if (expiry == 0L) return Int.MAX_VALUE
        val now = System.currentTimeMillis()
        if (now >= expiry) return 0
        // Integer division drops partial days, so 6.9 days left reads as 6.
        return ((expiry - now) / 86_400_000L).toInt()
    }

    /**
     * Computes the licence key for a device ID and validity period in days (0 = permanent).
     * Example: LicenseManager.computeKey("XXXX-XXXX-XXXX-XXXX", 365)
     */
    fun computeKey(deviceId: String, days: Int): String {
        // The salt appears in the message and is also the HMAC key.
        val raw  = "${deviceId.uppercase()}|$APP_CODE|${APP_VERSION.uppercase()}|$days|$SECRET_SALT"
        val hex  = hmacSha256(raw, SECRET_SALT).take(16).uppercase()
        return "${hex.substring(0,4)}-${hex.substring(4,8)}-${hex.substring(8,12)}-${hex.substring(12,16)}"
    }

    // ────────────────────────────────────────────────────────────
    //  INTERNALS
    // ────────────────────────────────────────────────────────────

    enum class Status { UNLICENSED, ACTIVE, EXPIRING_SOON, EXPIRED }

    private fun checkStatusInternal(ctx: Context): Status {
        val prefs = getPrefs(ctx)
        val key   = prefs.getString("license_key", null)
        val expT  = prefs.getLong("expiry_ts", 0L)

        if (key.isNullOrBlank()) return Status.UNLICENSED

        val deviceId = getDeviceId(ctx)
        // The period is not stored, so it is recovered by finding which period's key equals the
        // saved one.
        val days     = KNOWN_EXPIRY_DAYS.firstOrNull { computeKey(deviceId, it) == key }
            ?: return Status.UNLICENSED
        // A zero expiry is accepted only for the permanent key; a timed key with no expiry reads
        // as unlicensed.
        if (expT == 0L)          return if (days == 0) Status.ACTIVE else Status.UNLICENSED      // permanent

        val now = System.currentTimeMillis()
        // Removing the key here makes every later call return UNLICENSED rather than EXPIRED.
        if (now >= expT)         { prefs.edit().remove("license_key").remove("expiry_ts").apply(); return Status.EXPIRED }
        // Example: with 7.9 days left this is 7, giving EXPIRING_SOON, while 8.0 days gives 8 and
        // ACTIVE.
        val left = (expT - now) / 86_400_000L
        return if (left <= EXPIRY_WARNING_DAYS) Status.EXPIRING_SOON else Status.ACTIVE
    }

    private fun saveKey(ctx: Context, key: String, expT: Long, activatedAt: Long) {
        getPrefs(ctx).edit()
            .putString("license_key",    key)
            .putLong("expiry_ts",        expT)
            .putLong("activated_at",     activatedAt)
            .putString("activated_key_h", sha256(key))
            .apply()
    }

    /**
     * Each call builds the master key and reopens the store; if that throws, a differently named
     * plain file is used, whose values are separate from the encrypted store's.
     */
    private fun getPrefs(ctx: Context): SharedPreferences = try {
        val mk = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(ctx, PREFS_SECURE, mk,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
    } catch (e: Exception) {
        ctx.getSharedPreferences("ep_license_sec_plain", Context.MODE_PRIVATE)
    }

    private fun hmacSha256(message: String, key: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(charset("UTF-8")), "HmacSHA256"))
        // Each byte becomes two lowercase hex digits, so the 32-byte result is 64 characters.
        return mac.doFinal(message.toByteArray(charset("UTF-8"))).joinToString("") { "%02x".format(it) }
    }

    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(s.toByteArray(charset("UTF-8"))).joinToString("") { "%02x".format(it) }
}
