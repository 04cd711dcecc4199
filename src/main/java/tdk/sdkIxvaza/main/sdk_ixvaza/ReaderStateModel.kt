/*
 * Holds a reader state with its phase id and length, flattened into a string-keyed map for
 * ReaderStreamHandler's event sink.
 */
package tdk.sdkIxvaza.main.sdk_ixvaza

data class ReaderStateModel(
    val stateId: String,
    val phaseLength: Int,
    val phaseId:String,
){
    fun toJson():Map<String, Any>{
        return mapOf(
            "stateId" to stateId,
            "phaseLength" to phaseLength,
            "phaseId" to phaseId
        )
    }
}
