package tdk.sdkIxvaza.main.sdk_ixvaza

data class DevicesModel(
    val id: String,
    val name: String
){
    /**
     * Builds the map sent for each device in a devices event; keys mirror the property names.
     */
    fun toJson():Map<String, Any>{
        return mapOf(
            "id" to id,
            "name" to name
        )
    }
}
