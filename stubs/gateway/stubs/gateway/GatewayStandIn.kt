// Stand-in for the payments gateway server: a small HTTP server on 127.0.0.1 that serves the SDK's
// gateway contract (sales, refunds, annulments, their confirmations, reversals and deferred error
// links). It checks the Authorization header and each request's JSON, approves what is valid,
// declines what breaks a rule, keeps what it approved and computes authorization codes and the
// response TLV from each request.
package stubs.gateway

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Instant
import java.time.YearMonth

class GatewayStandIn(private val token: String) {

    /** One approved sale, refund or cancel. remaining is what can still be refunded or cancelled. */
    class Approved(
        val kind: String,
        val applicationKey: String,
        val refNumber: String,
        val parentRefNumber: String?,
        val amount: BigDecimal,
        val authorizationCode: String
    ) {
        var remaining: BigDecimal = amount
        var confirmed = false
        var reversed = false
    }

    private class Reject(val status: Int, val code: String, val detail: String, val processorCode: String? = null) :
        Exception(detail)

    private val approved = LinkedHashMap<String, Approved>()
    private val deferredErrors = ArrayList<JsonObject>()
    private var server: HttpServer? = null

    /** Starts on a free port and returns the base URL to give the SDK as its endpoint. */
    fun start(): String {
        val httpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        httpServer.createContext("/v1/") { exchange -> handle(exchange) }
        httpServer.start()
        server = httpServer
        return "http://127.0.0.1:${httpServer.address.port}/"
    }

    fun stop() {
        server?.stop(0)
    }

    @Synchronized
    fun approved(refNumber: String): Approved? = approved[refNumber]

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/v1/")
        val (status, body) = try {
            if (exchange.requestHeaders.getFirst("Authorization") != token) {
                401 to remoteError("Unauthorized", "Missing or wrong token")
            } else if (exchange.requestMethod == "GET" && path.startsWith("errors/")) {
                val error = deferredErrors.getOrNull(path.removePrefix("errors/").toIntOrNull() ?: -1)
                if (error == null) 404 to remoteError("Not found", path) else 200 to JsonObject().apply { add("data", error) }
            } else {
                val json = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
                when (path) {
                    "sales" -> 201 to process("SALE", json)
                    "refunds" -> 201 to process("REFUND", json)
                    "annulments" -> 201 to process("CANCEL", json)
                    "sales/confirm", "refunds/confirm", "annulments/confirm" -> confirm(json)
                    "reversals" -> reverse(json)
                    else -> 404 to remoteError("Not found", path)
                }
            }
        } catch (reject: Reject) {
            reject.status to processError(reject)
        } catch (e: Exception) {
            400 to processError(Reject(400, "INVALID_JSON", e.message ?: "Malformed request"))
        }
        val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun process(kind: String, json: JsonObject): JsonObject {
        val applicationKey = json.text("applicationKey")
        val refNumber = json.text("refNumber")
        json.text("terminalId")
        Instant.parse(json.text("date"))
        if (!json.text("timeZone").matches(Regex("[+-]\\d\\d:\\d\\d"))) invalid("timeZone")
        json.obj("merchant").text("merchantId")
        json.obj("context").obj("establishment").text("legalName")
        val billing = json.obj("billingInfo")
        if (!billing.text("currencyCode").matches(Regex("[A-Z]{3}"))) invalid("billingInfo.currencyCode")
        val amount = billing.obj("totals").amount("net")
        billing.obj("totals").amount("taxes")
        val cardInfo = json.obj("paymentMethod").obj("cardInfo")
        cardInfo.text("brand")
        if (cardInfo.text("cardType") !in setOf("CREDIT", "DEBIT")) invalid("cardType")
        val cardData = cardInfo.getAsJsonArray("sensitiveData")?.firstOrNull()?.asJsonObject ?: invalid("sensitiveData")
        if (cardData.text("type") != "CARD_DATA") invalid("sensitiveData.type")
        listOf("dukpt", "rsaAes", "tdes").firstNotNullOfOrNull { cardData.getAsJsonObject(it) }?.text("encryptedData")
            ?: invalid("sensitiveData.encryptedData")
        json.obj("paymentMethod").obj("entryMode").text("cardDataSource")
        // A card past its expiry month (expirationDate YYMM..., in clear) is declined by the processor, code "54".
        cardInfo.member("expirationDate")?.asString?.takeIf { it.matches(Regex("\\d{4,}")) }?.let {
            if (YearMonth.of(2000 + it.take(2).toInt(), it.substring(2, 4).toInt()) < YearMonth.now()) {
                throw Reject(422, "EXPIRED_CARD", "Card expired", "54")
            }
        }
        if (approved.containsKey(refNumber)) throw Reject(400, "DUPLICATED", "refNumber $refNumber already used")

        val parentRefNumber = if (kind == "SALE") null else json.text("parentRefNumber")
        if (parentRefNumber != null) {
            val sale = approved[parentRefNumber]
            if (sale == null || sale.kind != "SALE" || sale.reversed || sale.applicationKey != applicationKey) {
                throw Reject(422, "ORIGINAL_NOT_FOUND", "No approved sale $parentRefNumber", "25")
            }
            if (amount > sale.remaining) throw Reject(422, "AMOUNT_EXCEEDED", "Amount exceeds sale $parentRefNumber", "13")
            sale.remaining -= amount
        }
        val code = authorizationCode("$kind|$applicationKey|$refNumber|${amount.toPlainString()}|${approved.size}")
        approved[refNumber] = Approved(kind, applicationKey, refNumber, parentRefNumber, amount, code)
        return data {
            addProperty("authorizationCode", code)
            // Tag 89 carries the authorization code, tag 8A the response code "00".
            addProperty("processorResponseTags", "8906" + code.toByteArray().toHex() + "8A023030")
        }
    }

    private fun confirm(json: JsonObject): Pair<Int, JsonObject?> {
        val operation = approved[json.text("refNumber")]
        if (operation == null || operation.reversed || operation.applicationKey != json.text("applicationKey")) {
            return 404 to remoteError("Not found", "No approved operation to confirm")
        }
        operation.confirmed = true
        return 204 to null
    }

    private fun reverse(json: JsonObject): Pair<Int, JsonObject> {
        val operation = approved[json.text("parentRefNumber")]
        if (operation == null || operation.reversed || json.text("reason") !in setOf("TIMEOUT", "CHIP_DECLINE", "INVALID_RESPONSE", "PROCESSOR_TIMEOUT")) {
            return 404 to remoteError("Not found", "No approved operation to reverse")
        }
        operation.reversed = true
        operation.parentRefNumber?.let { approved[it]?.apply { remaining += operation.amount } }
        return 201 to data { addProperty("authorizationCode", authorizationCode("REVERSAL|${operation.refNumber}")) }
    }

    private fun processError(reject: Reject): JsonObject {
        val error = JsonObject().apply {
            addProperty("code", reject.code)
            addProperty("detail", reject.detail)
        }
        reject.processorCode?.let {
            deferredErrors.add(JsonObject().apply {
                addProperty("code", it)
                addProperty("message", reject.detail)
                // The response code "05" (declined) for the reader.
                addProperty("emvTags", "8A023035")
            })
            error.addProperty("link", "errors/${deferredErrors.size - 1}")
        }
        return JsonObject().apply { add("errors", JsonArray().apply { add(error) }) }
    }

    private fun remoteError(title: String, message: String) = JsonObject().apply {
        addProperty("title", title)
        addProperty("message", message)
    }

    private fun data(fill: JsonObject.() -> Unit) = JsonObject().apply { add("data", JsonObject().apply(fill)) }

    private fun authorizationCode(seed: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest((token + seed).toByteArray())
        return BigInteger(1, digest).mod(BigInteger.valueOf(1_000_000)).toString().padStart(6, '0')
    }

    private fun ByteArray.toHex() = joinToString("") { "%02X".format(it) }

    private fun invalid(field: String): Nothing = throw Reject(400, "INVALID_DATA", "Missing or invalid $field")

    private fun JsonObject.member(name: String): JsonElement? = get(name)?.takeUnless { it.isJsonNull }

    private fun JsonObject.obj(name: String): JsonObject =
        member(name)?.takeIf { it.isJsonObject }?.asJsonObject ?: invalid(name)

    private fun JsonObject.text(name: String): String =
        member(name)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() } ?: invalid(name)

    private fun JsonObject.amount(name: String): BigDecimal =
        member(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asBigDecimal
            ?.takeIf { it.signum() >= 0 } ?: invalid(name)
}
