/*
 * Builds and unwraps JSON:API style envelopes, in which a resource sits under data with type, id
 * and attributes, and paging counts sit under meta. Request bodies are wrapped with asJsonApiBody.
 * Responses are unwrapped either loosely with getAttributeDataFromObj or into typed lists through
 * a Gson deserialization context.
 */
package com.ixvaza.cps.apiclient.core

import com.ixvaza.cps.apiclient.core.paging.PagedResponse
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonObject
import com.google.gson.JsonParseException

object JsonApi {

    object Keys {
        const val ATTRIBUTES = "attributes"
        const val DATA = "data"
        const val TYPE = "type"
        const val ID = "id"
        const val META = "meta"
        const val TOTAL_ITEMS = "totalItems"
        const val ITEMS_PER_PAGE = "itemsPerPage"
        const val CURRENT_PAGE = "currentPage"
    }

    private fun createResourceIdentifier(
        type: String?,
        id: String?
    ): JsonObject {
        val resource = JsonObject()
        type?.let { resource.addProperty(Keys.TYPE, type) }
        id?.let { resource.addProperty(Keys.ID, id) }
        return resource
    }

    /**
     * Example: {"name":"a"}.asJsonApiBody("user", "7") gives
     * {"data":{"type":"user","id":"7","attributes":{"name":"a"}}}; a null type or id is simply
     * omitted.
     */
    fun JsonObject.asJsonApiBody(type: String? = null, id: String? = null): JsonObject {

        val body = JsonObject()

        val resource = createResourceIdentifier(type, id)
        resource.add(Keys.ATTRIBUTES, this)

        body.add(Keys.DATA, resource)

        return body
    }

    /**
     * Each layer is unwrapped only if it is present, so {"data":{"attributes":{"x":1}}},
     * {"attributes":{"x":1}} and {"x":1} all yield {"x":1}.
     */
    fun getAttributeDataFromObj(jsonObject: JsonObject) =
        jsonObject.let { if (it[Keys.DATA] == null) it else it[Keys.DATA].asJsonObject }
            .let { if (it[Keys.ATTRIBUTES] == null) it else it[Keys.ATTRIBUTES].asJsonObject }

    /**
     * meta and all three counts must be present or Gson throws; an item whose attributes fail with
     * JsonParseException is logged and skipped, so pageData can hold fewer items than the data
     * array.
     */
    inline fun <reified T : Any> parsePagedResponse(
        jsonObject: JsonObject,
        deserializer: JsonDeserializationContext
    ): PagedResponse<T> {
        val metaObj = jsonObject[Keys.META].asJsonObject
        val totalItems = metaObj[Keys.TOTAL_ITEMS].asInt
        val itemsPerPage = metaObj[Keys.ITEMS_PER_PAGE].asInt
        val currentPage = metaObj[Keys.CURRENT_PAGE].asInt
        val attrList = jsonObject[Keys.DATA].asJsonArray
        val items = mutableListOf<T>()
        for (obj in attrList) {
            val attrObject = obj.asJsonObject[Keys.ATTRIBUTES]
            try {
                items.add(deserializer.deserialize(attrObject, T::class.java))
            } catch (e: JsonParseException) {
                e.printStackTrace()
            }
        }
        return PagedResponse(
            metadata = PagedResponse.Metadata(
                total = totalItems,
                itemsPerPage = itemsPerPage,
                realCurrentPage = currentPage,
                pageIndexNormalizer = { value -> value - 1 }
            ),
            pageData = items
        )
    }

    /**
     * Unlike parsePagedResponse, a failure on any item propagates, and no partial list is
     * returned.
     */
    inline fun <reified T> parseListResponse(
        jsonObject: JsonObject,
        deserializer: JsonDeserializationContext
    ): ArrayList<T> {
        val attrList = jsonObject[Keys.DATA].asJsonArray
        val items = arrayListOf<T>()
        for (obj in attrList) {
            val attrObject = obj.asJsonObject[Keys.ATTRIBUTES]
            items.add(deserializer.deserialize(attrObject, T::class.java))
        }
        return items
    }

}
