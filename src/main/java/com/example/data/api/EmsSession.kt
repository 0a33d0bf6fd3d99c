/*
 * Keeps login state in one private SharedPreferences file: save stores tokens, user fields,
 * permissions and an owner key after login, saveProfile adds the operational profile, and the
 * getters read them back on each access. init must run first; until then getters return null, an
 * empty string or an empty set, and writes are skipped. clear wipes all keys but keeps the device
 * id.
 */
package com.example.data.api

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * Persistensi sesi login (SharedPreferences). Menyimpan token, profil
 * pengguna, hak akses (permissions), dan kunci cache-owner (user|unit)
 * untuk mendeteksi pergantian akun.
 */
object EmsSession {
    private const val PREFS = "ems_session"
    private const val K_ACCESS = "access_token"
    private const val K_REFRESH = "refresh_token"
    private const val K_USER_NAME = "user_name"
    private const val K_USER_ROLE = "user_role"
    private const val K_UNIT_NAME = "unit_name"
    private const val K_DEVICE = "device_id"
    // Profil operasional
    private const val K_NIP = "user_nip"
    private const val K_UNIT_TYPE = "unit_type"
    private const val K_PARENT = "parent_unit"
    private const val K_TEAM = "team_name"
    // Hak akses & owner cache
    private const val K_PERMS = "permissions"
    private const val K_OWNER = "cache_owner"

    /**
     * Null until init, and every read and write uses a safe call, so nothing fails before init.
     */
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        // Only the first call sets the file; later calls, even with another context, change
        // nothing.
        if (prefs == null) {
            prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        }
    }

    var accessToken: String?
        get() = prefs?.getString(K_ACCESS, null)
        /**
         * Outside this object, only save and updateAccess change the token.
         */
        private set(v) { prefs?.edit()?.putString(K_ACCESS, v)?.apply() }

    var refreshToken: String?
        get() = prefs?.getString(K_REFRESH, null)
        private set(v) { prefs?.edit()?.putString(K_REFRESH, v)?.apply() }

    val userName: String get() = prefs?.getString(K_USER_NAME, "") ?: ""
    val userRole: String get() = prefs?.getString(K_USER_ROLE, "") ?: ""
    val unitName: String get() = prefs?.getString(K_UNIT_NAME, "") ?: ""

    // Profil operasional
    val nip: String get() = prefs?.getString(K_NIP, "") ?: ""
    val unitType: String get() = prefs?.getString(K_UNIT_TYPE, "") ?: ""
    val parentUnit: String get() = prefs?.getString(K_PARENT, "") ?: ""
    val teamName: String get() = prefs?.getString(K_TEAM, "") ?: ""

    /** User id dari kunci cache-owner ("<user>|<unit>"). */
    val userId: String get() = prefs?.getString(K_OWNER, null)?.substringBefore('|') ?: ""

    /** Simpan profil lengkap pengguna beserta nama unit induk. */
    fun saveProfile(me: EmsMe, parentUnitName: String?) {
        // Only this method writes NIP, unit type, parent unit and team; it also overwrites the
        // name and unit name that save wrote.
        prefs?.edit()?.apply {
            putString(K_USER_NAME, me.name)
            putString(K_NIP, me.nip ?: "")
            putString(K_UNIT_NAME, me.unit_name ?: "")
            putString(K_UNIT_TYPE, me.unit_type ?: "")
            putString(K_PARENT, parentUnitName ?: "")
            // Only the first team is kept; an empty list stores an empty string.
            putString(K_TEAM, me.teams.firstOrNull()?.name ?: "")
            apply()
        }
    }

    /** Hak akses efektif pengguna. */
    val permissions: Set<String> get() = prefs?.getStringSet(K_PERMS, emptySet()) ?: emptySet()

    fun can(permission: String): Boolean = permissions.contains(permission)

    val isLoggedIn: Boolean get() = !accessToken.isNullOrBlank()

    /** ID unik perangkat, dibuat sekali lalu disimpan. */
    val deviceId: String get() {
        // Without init the fallback is returned and nothing is stored.
        val p = prefs ?: return "gardu-load-unknown"
        val existing = p.getString(K_DEVICE, null)
        if (!existing.isNullOrBlank()) return existing
        // Takes the first 12 characters of the UUID text: 8 hex digits, a hyphen and 3 more.
        val generated = "gardu-load-" + UUID.randomUUID().toString().take(12)
        p.edit().putString(K_DEVICE, generated).apply()
        return generated
    }

    /**
     * Simpan hasil login. Mengembalikan `true` jika pemilik cache (user|unit)
     * berbeda dari yang tersimpan sebelumnya.
     */
    fun save(res: LoginResponse): Boolean {
        // For user 42 in unit 7 the key is "42|7"; with no unit it is "42|", and userId takes the
        // part before the bar, "42".
        val owner = "${res.user.id}|${res.user.unit_id ?: ""}"
        val previousOwner = prefs?.getString(K_OWNER, null)
        prefs?.edit()?.apply {
            putString(K_OWNER, owner)
            putString(K_ACCESS, res.access_token)
            putString(K_REFRESH, res.refresh_token)
            putString(K_USER_NAME, res.user.name)
            putString(K_USER_ROLE, res.user.role_label ?: res.user.role)
            putString(K_UNIT_NAME, res.user.unit_name ?: "")
            putStringSet(K_PERMS, res.permissions.toSet())
            apply()
        }
        // Before init, previousOwner is null, so this returns true while nothing is saved.
        return previousOwner != owner
    }

    fun updateAccess(token: String) {
        accessToken = token
    }

    fun clear() {
        // Read before clearing, since clear removes every key; writing it back afterwards keeps
        // the device id across logouts.
        val deviceId = prefs?.getString(K_DEVICE, null)
        prefs?.edit()?.clear()?.apply()
        if (deviceId != null) prefs?.edit()?.putString(K_DEVICE, deviceId)?.apply()
    }
}
