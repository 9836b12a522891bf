// Stand-in for the duty website's /epms/api/save_live_location.php, which can't be had here.
// It listens on 127.0.0.1 at a free port, takes a form POST of user_id, latitude, longitude, accuracy
// and time, keeps each accepted row in arrival order and answers 200; a missing field, or a user_id,
// latitude, longitude or accuracy that is not a number, gets 400.
package locationapi

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class LocationApiServer {
    val rows = CopyOnWriteArrayList<Map<String, String>>()
    private val path = "/epms/api/save_live_location.php"
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}$path"

    init {
        server.createContext(path) { exchange ->
            val form = exchange.requestBody.readBytes().decodeToString().split('&')
                .map { it.split('=', limit = 2) }
                .associate { it[0] to URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }
            val numbers = listOf("user_id", "latitude", "longitude", "accuracy")
            val ok = exchange.requestMethod == "POST" && "time" in form &&
                numbers.all { form[it]?.toDoubleOrNull() != null }
            if (ok) rows.add(form)
            exchange.sendResponseHeaders(if (ok) 200 else 400, -1)
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
