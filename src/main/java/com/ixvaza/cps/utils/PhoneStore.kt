/*
 * Wraps Android SharedPreferences reads and writes of strings, ints, booleans and Gson-serialized
 * objects, plus a helper that copies an input stream into a file. Each preference call opens the
 * named preferences file in private mode; no state is held between calls. Writes go through an
 * editor committed with apply, so they return before the disk write finishes while later reads
 * already see the new value. Objects stored by saveObjectToPhone as JSON strings are read back by
 * loadObjectFromPhone with a caller-supplied Type.
 */
package com.ixvaza.cps.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.lang.reflect.Type

@Deprecated("No usar directamente. Utilizar DiskIO y su implementacion de PhoneStore")
class PhoneStore {

    companion object {

        /**
         * These are the two preferences file names; USER_KEYS is the default file for getFromPhone
         * and setToPhone, and it is the only file that clear empties.
         */
        const val SHARED_KEYS = "IxvaZaCommons"
        const val USER_KEYS = "IxvaZa"

        @JvmStatic
        @JvmOverloads
        fun getFromPhone(key: String, contextKey: String = USER_KEYS, context: Context): String? {
            return obtainString(key, context, contextKey)
        }


        @JvmStatic
        fun getFromPhoneInt(key: String, contextKey: String, context: Context): Int {
            // Missing keys read as 0.
            return getFromPhoneInt(key, contextKey, 0, context)
        }

        @JvmStatic
        fun getFromPhoneInt(key: String, contextKey: String, defaultValue: Int, context: Context): Int {
            return context.getSharedPreferences(contextKey, Context.MODE_PRIVATE).getInt(key, defaultValue)
        }

        @JvmStatic
        fun setToPhoneInt(key: String, value: Int, contextKey: String, context: Context) {
            val settings = context.getSharedPreferences(contextKey, Context.MODE_PRIVATE)
            val editor: SharedPreferences.Editor = settings.edit()
            editor.putInt(key, value)
            editor.apply()
        }

        @JvmStatic
        fun setToPhoneBoolean(key: String, value: Boolean, contextKey: String, context: Context) {
            val settings = context.getSharedPreferences(contextKey, Context.MODE_PRIVATE)
            val editor = settings.edit()
            editor.putBoolean(key, value)
            editor.apply()
        }

        @JvmStatic
        fun getFromPhoneBoolean(key: String, contextKey: String, defaultValue: Boolean, context: Context): Boolean {
            return context.getSharedPreferences(contextKey, Context.MODE_PRIVATE)
                    .getBoolean(key, defaultValue)
        }

        /**
         * Guarda un valor con el key en el telefono en la lista de shared preferences indicada (por defecto, la de IxvaZa)
         */
        @JvmStatic
        @JvmOverloads
        fun setToPhone(key: String, value: String?, contextKey: String = USER_KEYS, context: Context) {
            val settings = context.getSharedPreferences(contextKey, Context.MODE_PRIVATE)
            val editor = settings.edit()
            editor.putString(key, value)
            editor.apply()
        }

        /**
         * This writes exactly as setToPhone does, also committing with apply, but it has no
         * default for contextKey.
         */
        @JvmStatic
        fun setToPhoneAsync(key: String, value: String?, contextKey: String, context: Context) {
            val settings = context.getSharedPreferences(contextKey, Context.MODE_PRIVATE)
            val editor = settings.edit()
            editor.putString(key, value)
            editor.apply()
        }


        @JvmStatic
        fun contains(key: String, context: Context, contextKey: String): Boolean {
            return context.getSharedPreferences(contextKey, Context.MODE_PRIVATE).contains(key)
        }


        @JvmStatic
        @JvmOverloads
        fun loadObjectFromPhone(key: String, context: Context, contextKey: String, type: Type, gsonBuilder: GsonBuilder = GsonBuilder()): Any? {
            val prefs = context.getSharedPreferences(contextKey, Context.MODE_PRIVATE)
            // For a missing key Gson is handed an empty string, for which it returns null; the
            // cast to the wanted type is left to the caller.
            return gsonBuilder.create().fromJson(prefs.getString(key, ""), type)
        }

        @JvmStatic
        fun writeFileToDisk(inputStream: InputStream?, file: File): File {
            var outputStream: FileOutputStream? = null
            try {
                // The stream is copied in 100-byte chunks until read returns -1 at end of stream.
                val data = ByteArray(100)
                var total: Int

                outputStream = FileOutputStream(file)

                total = inputStream!!.read(data)
                while (total != -1) {
                    outputStream.write(data, 0, total)
                    total = inputStream.read(data)
                }

                outputStream.flush()
            } catch (e: Exception) {
                e.printStackTrace()
                // The exception is rethrown after logging, and the finally block still runs to
                // close both streams.
                throw e
            } finally {
                try {
                    // Both closes share one try, so if closing the input stream throws, the output
                    // stream is not closed.
                    inputStream?.close()
                    outputStream?.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            return file
        }

        @JvmStatic
        fun writeFileToDisk(inputStream: InputStream, name: String): File {
            val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // The file goes to the public Downloads directory and always gets a .pdf suffix, so
            // the name "report" becomes Downloads/report.pdf.
            return writeFileToDisk(inputStream, File(downloadDir.toString() + File.separator + name + ".pdf"))
        }

        private fun obtainString(key: String, context: Context, contextKey: String): String? {
            // A missing key yields an empty string rather than null.
            return context.getSharedPreferences(contextKey, Context.MODE_PRIVATE)
                    .getString(key, "")
        }

        @JvmStatic
        fun saveObjectToPhone(objectKey: String, myObject: Any, context: Context, contextKey: String) {
            val prefs = context.getSharedPreferences(contextKey, Context.MODE_PRIVATE)
            val prefsEditor = prefs.edit()
            // A default Gson is used here, so adapters registered on the GsonBuilder passed to
            // loadObjectFromPhone do not apply when saving.
            val jSonPayment = Gson().toJson(myObject)
            prefsEditor.putString(objectKey, jSonPayment)
            prefsEditor.apply()
        }

        @JvmStatic
        fun clear(context: Context) {
            val prefs = context.getSharedPreferences(USER_KEYS, Context.MODE_PRIVATE)
            val prefsEditor = prefs.edit()
            // Only keys in the USER_KEYS file are removed; the SHARED_KEYS file and any other file
            // keep their values.
            prefsEditor.clear()
            prefsEditor.apply()
        }
    }
}
