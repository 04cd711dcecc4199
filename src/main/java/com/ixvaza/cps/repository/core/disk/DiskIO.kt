/*
 * Stores objects under string keys and reads them back as a requested type.
 */
package com.ixvaza.cps.repository.core.disk

import java.lang.reflect.Type

interface DiskIO {
    fun saveObject(key: String, obj: Any)
    fun <T>getObject(key: String, type: Type): T?
}
