/*
 * Holds card details and flattens them into a map with fixed string keys, which
 * CardDataStreamHandler passes to its event sink.
 */
package tdk.sdkIxvaza.main.sdk_ixvaza

data class CardDataModel(
    val cardHolderName: String,
    val cardReadMode: String,
    val maskedPan: String,
    val hasChip: Boolean
){
    fun toJson():Map<String, Any>{
        return mapOf(
            "cardHolderName" to cardHolderName,
            "cardReadMode" to cardReadMode,
            "maskedPan" to maskedPan,
            "hasChip" to hasChip
        )
    }
}
