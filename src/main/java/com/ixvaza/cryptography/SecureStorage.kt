/*
 * Stores strings in EncryptedSharedPreferences under a Keystore master key, with AES256-SIV for
 * names and AES256-GCM for values. Construction throws if the key or file cannot be set up.
 */
package com.ixvaza.cryptography

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.io.IOException
import java.security.GeneralSecurityException

class SecureStorage @Throws(IOException::class, GeneralSecurityException::class) constructor(context: Context) : Storage {

    private val preferences: SharedPreferences = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC).let { key ->
        EncryptedSharedPreferences.create(
            fileName,
            key,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Returns null when the name was never stored.
     */
    override fun get(name: String): String? = preferences.getString(name, null)

    /**
     * apply() writes asynchronously and reports no failure to the caller.
     */
    override fun put(name: String, value: String): Unit = preferences.edit().putString(name, value).apply()

    companion object {
        const val fileName = "ixvaza_crypto"
    }
}
