package uk.telvovio

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Multi-account support: the list of known Octopus accounts (number and
 * postcode), optional nicknames, which account is current, and the storage
 * keys that keep per-account values apart once a second account is known.
 */
object Accounts {
    private const val K_LIST = "accounts"        // JSON array of {n, p}
    private const val K_CHOSEN = "accountChosen"  // set once the user has made a choice
    private const val K_CHECKED = "accountsChecked"  // set once an account list has been stored
    private const val K_NAMES = "accountNames"    // JSON object of {number: nickname}
    private const val K_LEGACY = "accountLegacy"  // the account current when a second account first appeared

    const val MAX_NAME = 20

    fun list(prefs: Prefs): List<OctopusAccount> = try {
        val a = JSONArray(prefs.str(K_LIST) ?: "[]")
        (0 until a.length()).map {
            val o = a.getJSONObject(it)
            // Absent postcodes are written as "", so a blank value reads back as null.
            OctopusAccount(o.getString("n"), o.optString("p").takeIf { s -> s.isNotBlank() })
        }
    } catch (e: Exception) { emptyList() }

    /** Stored in the order given. */
    fun setList(prefs: Prefs, accounts: List<OctopusAccount>) {
        // Pin the legacy account before a second account becomes countable:
        // values stored so far under bare keys belong to it.
        if (accounts.size > 1 && prefs.str(K_LEGACY) == null) {
            val now = prefs.accountNumber?.takeIf { it.isNotBlank() }
                ?: prefs.foundAccount ?: accounts.first().number
            prefs.setStr(K_LEGACY, now)
        }
        val a = JSONArray()
        for (acct in accounts) a.put(JSONObject().put("n", acct.number).put("p", acct.postcode ?: ""))
        prefs.setStr(K_LIST, a.toString())
        prefs.setStr(K_CHECKED, "1")
    }

    /** True once an account list has been stored. */
    fun checked(prefs: Prefs): Boolean = prefs.str(K_CHECKED) == "1"

    /** Only worth showing once there is more than one account and no relay is set. */
    fun canSwitch(prefs: Prefs) = list(prefs).size > 1 && prefs.relayUrl.isNullOrBlank()

    /** Switching is possible and the user hasn't picked an account yet. */
    fun needsChoice(prefs: Prefs) = canSwitch(prefs) && prefs.str(K_CHOSEN) != "1"

    /** Which account the app is showing data for (null until one is known). */
    fun current(prefs: Prefs): String? =
        prefs.accountNumber?.takeIf { it.isNotBlank() } ?: prefs.foundAccount ?: list(prefs).firstOrNull()?.number

    fun nickname(prefs: Prefs, number: String): String? =
        names(prefs).optString(number).takeIf { it.isNotBlank() }

    /** Blank clears it, falling back to showing the number. */
    fun setNickname(prefs: Prefs, number: String, name: String?) {
        val o = names(prefs)
        // Names are trimmed and then cut to MAX_NAME (20) characters.
        if (name.isNullOrBlank()) o.remove(number) else o.put(number, name.trim().take(MAX_NAME))
        prefs.setStr(K_NAMES, o.toString())
    }

    /** The nickname if one is set, otherwise the number. */
    fun label(prefs: Prefs, number: String): String =
        nickname(prefs, number) ?: number

    /**
     * Point the app at [number] and drop the cached API state and readings.
     * Setting the same, already explicitly chosen account again clears nothing.
     */
    fun switchTo(context: Context, number: String) {
        val prefs = Prefs(context)
        // A manual choice of any account, including the current one, ends the wait ([needsChoice]).
        prefs.setStr(K_CHOSEN, "1")
        // Only an explicitly stored number counts as already chosen. A current account derived
        // from foundAccount or the list is still written, and the caches are cleared.
        if (number == current(prefs) && !prefs.accountNumber.isNullOrBlank()) return
        prefs.accountNumber = number
        prefs.clearCachedApiState()
        prefs.clearReading()
    }

    /** Record that the choice has been made, so [needsChoice] is false. */
    fun markChosen(prefs: Prefs) = prefs.setStr(K_CHOSEN, "1")

    /** Forget the list, the choice and the account number. */
    fun reset(prefs: Prefs) {
        // Nicknames and the pinned legacy account survive a reset.
        prefs.setStr(K_LIST, null)
        prefs.setStr(K_CHOSEN, null)
        prefs.setStr(K_CHECKED, null)
        prefs.accountNumber = null
    }

    /**
     * The preference key for [key] under the current account: the bare key for
     * the legacy account (or while none is pinned), "key@number" for any other.
     */
    fun storageKey(prefs: Prefs, key: String): String {
        // Until a second account has pinned a legacy one, every account shares the bare keys.
        val legacy = prefs.str(K_LEGACY) ?: return key
        val now = current(prefs) ?: return key
        if (now == legacy) return key
        // Example: legacy "111", current "222" and key "tariff" give "tariff@222"; switching back
        // to "111" uses the bare "tariff" again.
        return "$key@$now"
    }

    /**
     * An unreadable store counts as no nicknames, and the next setNickname overwrites it.
     */
    private fun names(prefs: Prefs): JSONObject = try {
        JSONObject(prefs.str(K_NAMES) ?: "{}")
    } catch (e: Exception) { JSONObject() }
}
