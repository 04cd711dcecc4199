/*
 * Holds one transaction state update and turns it into a map the Flutter channel codec can send;
 * the error fields default to false and empty.
 */
package tdk.sdkIxvaza.main.sdk_ixvaza

data class TrxStateModel(
    val stateId: String,
    val phaseLength: Int,
    val phaseId: String,
    val isError: Boolean = false,
    val codeError: String = ""
) {
    fun toJson() : Map<String, Any> {
        return mapOf(
            "stateId" to stateId,
            "phaseLength" to phaseLength,
            "phaseId" to phaseId,
            "isError" to isError,
            "codeError" to codeError,
        )
    }
}
