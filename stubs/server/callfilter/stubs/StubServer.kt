// Stand-in for CallFilter's servers (api.service.example, api.updates.example, api.reviews.example),
// written for this project: an HTTPS server on 127.0.0.1:443 for the tests and the start command.
package callfilter.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StubServer(
    private val dir: File = File("stubs/server"),
    private val port: Int = 443
) {
    /** A form post received: the request path and its URL-decoded fields. */
    data class Post(val path: String, val form: Map<String, String>)

    /** Form posts received, oldest first. */
    val posts: List<Post> get() = postList

    /**
     * Handler threads add to this list while tests read it, so it must tolerate concurrent access.
     */
    private val postList = CopyOnWriteArrayList<Post>()
    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null

    @Synchronized
    fun start() {
        // A second start() does nothing while the server is running.
        if (server != null) return
        // This password must match the one server.jks was made with.
        val password = "callfilter".toCharArray()
        val keyStore = KeyStore.getInstance("JKS")
        File(dir, "server.jks").inputStream().use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keyStore, password)
        // The first TLS provider: under Robolectric that is Conscrypt. The JDK's engine fails to set itself up once
        // Conscrypt is installed, so an engine is made now, while the providers are the ones the context was made with.
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(keyManagers.keyManagers, null, null)
        ssl.createSSLEngine()
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
        https.httpsConfigurator = HttpsConfigurator(ssl)
        // The exchange is closed in finally, so it is released even when handle() throws.
        https.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        // Daemon threads do not keep the JVM alive after the tests end.
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "StubServer").apply { isDaemon = true } }
        https.executor = pool
        https.start()
        server = https
        executor = pool
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        when {
            // Only this GET path is served; any other request gets a 404.
            method == "GET" && path == "/zzdata776.zip" -> respond(exchange, 200, databaseZip())
            method == "POST" && (path == "/secureRecieverv1.php" || path == "/secureReceiver2v1.php") -> {
                val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                postList.add(Post(path, parseForm(body)))
                respond(exchange, 200, "OK".toByteArray())
            }
            else -> respond(exchange, 404, "Not found".toByteArray())
        }
    }

    private fun respond(exchange: HttpExchange, code: Int, body: ByteArray) {
        // The length is given in advance. It is never 0 here, which would switch the response to
        // chunked encoding.
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }

    /** The database zip: per three-digit prefix a db<prefix>.zdata entry, plus counter.dat. */
    fun databaseZip(): ByteArray {
        // Blank lines and lines starting with "#" are skipped. The other lines split on whitespace
        // into number, type and category.
        val numbers = File(dir, "numbers.txt").readLines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .map { it.split(Regex("\\s+")) }
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for ((prefix, entries) in numbers.groupBy { it[0].substring(0, 3) }.toSortedMap()) {
                // Little-endian layout: a 7-byte header ("ZI", a 4-byte count, a zero byte), then
                // 5 bytes per number. For example, 3 numbers give 7 + 15 = 22 bytes.
                val data = ByteBuffer.allocate(7 + entries.size * 5).order(ByteOrder.LITTLE_ENDIAN)
                data.put("ZI".toByteArray(Charsets.US_ASCII)).putInt(entries.size).put(0)
                for ((number, type, category) in entries) {
                    // The number without its prefix must fit in an Int, or toInt throws. Type and
                    // category are joined as decimal digits, e.g. 1 and 2 give the byte 12. Values
                    // above 255 keep only their low 8 bits.
                    data.putInt(number.substring(3).toInt()).put("$type$category".toInt().toByte())
                }
                zip.putNextEntry(ZipEntry("db$prefix.zdata"))
                zip.write(data.array())
                zip.closeEntry()
            }
            zip.putNextEntry(ZipEntry("counter.dat"))
            // counter.dat holds the total count of numbers as ASCII decimal.
            zip.write(numbers.size.toString().toByteArray(Charsets.US_ASCII))
            zip.closeEntry()
        }
        return out.toByteArray()
    }

    /**
     * Empty pieces are skipped. A field without "=" maps to "". For a repeated key, the last value
     * wins.
     */
    private fun parseForm(body: String): Map<String, String> =
        body.split("&").filter { it.isNotEmpty() }.associate { pair ->
            val parts = pair.split("=", limit = 2)
            URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
        }
}
