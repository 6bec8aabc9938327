/*
 * Stand-in for the app's web service (UrlPath, https://api.sensorhub.example:8444), which can't be
 * had here: a small working replacement of the two APIs the app calls, on the JDK's HTTP server on
 * this machine's loopback address. The devices it knows are given to it when it starts.
 *   POST /fsc/pairing {"userId","deviceId","flg"}: "1" pairs a known device that no other user
 *     holds, "0" removes that user's pairing of it; 200, else 403.
 *   POST /fsc/urineSensorDataList (SensorData JSON): its records are kept when its userId and
 *     deviceId are paired; 200, else 403.
 * A body it can't read answers 400.
 */
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class WebServiceStub(private val port: Int, knownDevices: Collection<String>) {
    private val knownDevices = knownDevices.toSet()
    /** Device id to the id of the user who paired it. */
    private val pairings = HashMap<String, String>()
    /** Every record of urineSensorDataList that the service kept, in the order received. */
    val received: MutableList<JsonObject> = CopyOnWriteArrayList()
    private lateinit var server: HttpServer

    fun start(): WebServiceStub {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/fsc/pairing") { answer(it, ::pair) }
        server.createContext("/fsc/urineSensorDataList") { answer(it, ::keep) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange, handle: (JsonObject) -> Int) {
        val code = if (exchange.requestMethod != "POST") 405 else try {
            handle(JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject)
        } catch (e: RuntimeException) { // not JSON, or a field missing or of another type
            400
        }
        exchange.sendResponseHeaders(code, -1)
        exchange.close()
    }

    private fun pair(body: JsonObject): Int {
        val userId = body.get("userId").asString
        val deviceId = body.get("deviceId").asString
        return synchronized(pairings) {
            when (body.get("flg").asString) {
                "1" -> if (deviceId in knownDevices && pairings.getOrPut(deviceId) { userId } == userId) 200 else 403
                "0" -> if (pairings.remove(deviceId, userId)) 200 else 403
                else -> 400
            }
        }
    }

    private fun keep(body: JsonObject): Int {
        val paired = synchronized(pairings) { pairings[body.get("deviceId").asString] == body.get("userId").asString }
        val records = body.getAsJsonArray("urineSensorDataList").map { it.asJsonObject }
        if (!paired) return 403
        received.addAll(records)
        return 200
    }
}
