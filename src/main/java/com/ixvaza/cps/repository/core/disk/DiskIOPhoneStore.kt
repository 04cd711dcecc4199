/*
 * Persists objects through PhoneStore under one fixed store name, so all keys share a single
 * namespace, and loads them cast to the requested type.
 */
package com.ixvaza.cps.repository.core.disk

import android.content.Context
import com.ixvaza.cps.utils.PhoneStore
import com.google.gson.JsonSyntaxException
import org.json.JSONException
import java.lang.reflect.Type

class DiskIOPhoneStore(private val context: Context) : DiskIO {

    private fun getStoreName(): String {
        return "IxvaZaCommons"
    }

    override fun saveObject(key: String, obj: Any) {
        PhoneStore.saveObjectToPhone(key, obj, context, getStoreName())
    }

    override fun <T>getObject(key: String, type: Type): T? {
        return try {
            // Only JSON parse errors become null; other exceptions reach the caller.
            PhoneStore.loadObjectFromPhone(key, context, getStoreName(), type) as T?
        } catch (e: JSONException) {
            null
        } catch (e: JsonSyntaxException) {
            null
        }
    }

    inline fun <reified T>getObject(key: String): T? {
        // Passes only T's erased class, so T's generic type arguments do not reach PhoneStore.
        return getObject(key, T::class.java)
    }
}
