package com.mivitia.app

import android.content.Context

/**
 * Durable, on-device storage.
 */
object Prefs {
    private const val F = "pirin"
    private fun cfg(c: Context) = c.getSharedPreferences(F, Context.MODE_PRIVATE)

    private const val SEC = "secrets"
    private fun sec(c: Context) = c.getSharedPreferences(SEC, Context.MODE_PRIVATE)

    fun api(c: Context): String? = cfg(c).getString("api", null)
    fun client(c: Context): String? = cfg(c).getString("client", null)
    fun deviceId(c: Context): String? = cfg(c).getString("device_id", null)
    fun deviceName(c: Context): String? = cfg(c).getString("device_name", null)
    fun topic(c: Context): String? = cfg(c).getString("topic", null)
    fun lastPushId(c: Context): String? = cfg(c).getString("last_push", null)
    fun backupKeys(c: Context): Int = cfg(c).getInt("backup_keys", 0)
    fun autoBackup(c: Context): Boolean = cfg(c).getBoolean("auto_backup", true)

    /** The bearer token. */
    fun session(c: Context): String? = sec(c).getString("session", null)

    /**
     * Passphrase the last backup was made with, kept so the backup can repeat on
     * its own. Anyone who can read it can read the backup it produces.
     */
    fun backupPassphrase(c: Context): String? = sec(c).getString("backup_passphrase", null)

    /** Everything needed to treat this instance as enrolled. */
    fun enrolled(c: Context): Boolean =
        api(c) != null && deviceId(c) != null && session(c) != null

    /**
     * ntfy is reached on port 80 of the API host. Derived from the API address
     * rather than stored as a second value that could disagree.
     */
    fun ntfy(c: Context): String? =
        api(c)?.substringBefore(":8080")?.plus(":80")

    fun saveEnrolment(c: Context, api: String, client: String, deviceId: String,
                      deviceName: String, topic: String, session: String) {
        cfg(c).edit()
            .putString("api", api).putString("client", client)
            .putString("device_id", deviceId).putString("device_name", deviceName)
            .putString("topic", topic).apply()
        sec(c).edit().putString("session", session).apply()
    }

    fun setLastPushId(c: Context, id: String) {
        cfg(c).edit().putString("last_push", id).apply()
    }
    fun setBackupKeys(c: Context, n: Int) {
        cfg(c).edit().putInt("backup_keys", n).apply()
    }
    fun lastBackupAt(c: Context): Long = cfg(c).getLong("last_backup_at", 0L)
    fun setLastBackupAt(c: Context, t: Long) {
        cfg(c).edit().putLong("last_backup_at", t).apply()
    }
    fun setAutoBackup(c: Context, on: Boolean) {
        cfg(c).edit().putBoolean("auto_backup", on).apply()
    }
    fun setBackupPassphrase(c: Context, p: String?) {
        sec(c).edit().putString("backup_passphrase", p).apply()
    }
    fun clearSession(c: Context) {
        sec(c).edit().remove("session").apply()
    }

    /** The full wg.conf the server minted, stored as is. */
    fun wgConf(c: Context): String? = sec(c).getString("wg_conf", null)
    fun setWgConf(c: Context, conf: String?) {
        sec(c).edit().putString("wg_conf", conf).apply()
    }

    fun getHost(c: Context): String = cfg(c).getString("get_host", "") ?: ""
    fun setGetHost(c: Context, h: String) { cfg(c).edit().putString("get_host", h).apply() }

    /** The signer's passphrase in sealed form. */
    fun sealedPassphrase(c: Context): String? = sec(c).getString("signer_passphrase_sealed", null)
    fun setSealedPassphrase(c: Context, v: String?) {
        sec(c).edit().putString("signer_passphrase_sealed", v).apply()
    }

    fun country(c: Context): String = cfg(c).getString("country", "") ?: ""
    fun ip(c: Context): String = cfg(c).getString("ip", "") ?: ""

    /** Country and IP as entered by the user rather than derived, stored trimmed. */
    fun setWhere(c: Context, country: String, ip: String) {
        cfg(c).edit().putString("country", country.trim())
            .putString("ip", ip.trim()).apply()
    }

    /**
     * Auto-sign policy. Off by default, with a switch per category: gas
     * top-ups, railgun unshield, and yield deposit/withdraw. Value cap and
     * daily count apply only when set to a positive number.
     */
    fun autoSign(c: Context): Boolean = cfg(c).getBoolean("auto_sign", false)
    fun autoMaxUsd(c: Context): Double? =
        cfg(c).getString("auto_max_usd", "")!!.trim().toDoubleOrNull()?.takeIf { it > 0 }
    fun autoPerDay(c: Context): Int? =
        cfg(c).getString("auto_per_day", "")!!.trim().toIntOrNull()?.takeIf { it > 0 }
    fun autoGas(c: Context): Boolean = cfg(c).getBoolean("auto_gas", true)
    fun autoUnshield(c: Context): Boolean = cfg(c).getBoolean("auto_unshield", false)
    fun autoYield(c: Context): Boolean = cfg(c).getBoolean("auto_yield", false)

    fun setAutoPolicy(c: Context, on: Boolean, maxUsd: String, perDay: String, gas: Boolean, unshield: Boolean, yield: Boolean) {
        cfg(c).edit()
            .putBoolean("auto_sign", on)
            .putString("auto_max_usd", maxUsd)
            .putString("auto_per_day", perDay)
            .putBoolean("auto_gas", gas)
            .putBoolean("auto_unshield", unshield)
            .putBoolean("auto_yield", yield)
            .apply()
    }

    /**
     * Count of messages auto-signed today. Date-keyed so it resets on its own.
     */
    fun autoToday(c: Context, day: String): Int {
        val raw = cfg(c).getString("auto_today", "") ?: ""
        return if (raw.startsWith("$day:")) raw.substringAfter(":").toIntOrNull() ?: 0 else 0
    }

    // Synchronized: auto-sign runs in several coroutines at once, and each read-change-write
    // must not lose another's.
    @Synchronized fun bumpAutoToday(c: Context, day: String) {
        cfg(c).edit().putString("auto_today", "$day:${autoToday(c, day) + 1}").apply()
    }

    /** Auto-sign log, newest first, capped at 30 lines. */
    fun autoLog(c: Context): List<String> =
        (cfg(c).getString("auto_log", "") ?: "").split("\n").filter { it.isNotBlank() }

    @Synchronized fun addAutoLog(c: Context, line: String) {
        val l = (listOf(line) + autoLog(c)).take(30)
        cfg(c).edit().putString("auto_log", l.joinToString("\n")).apply()
    }
}
