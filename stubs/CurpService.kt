/*
 * Stand-in for the CURP web service the app calls, which can't be reached here: an HTTP server on
 * 127.0.0.1 that looks people up in stubs/people.csv, pushes the result through PushService, and
 * serves each CURP's PDF, made with PDFBox. start() points the app at it through "api.url".
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.concurrent.ConcurrentHashMap

object CurpService {
    private class Person(val curp: String, val names: List<String>, val birthdate: String, val sex: String, val state: String)

    private val STATES = ("AS BC BS CC CL CM CS CH DF DG GT GR HG JC MC MN MS NT NL OC PL QT QR SP SL SR " +
            "TC TS TL VZ YN ZS NE").split(" ")
    private val people = File("stubs/people.csv").readLines().drop(1).map { line ->
        val f = line.split(",")
        Person(f[0], f.subList(1, 4), f[4], f[5], f[6])
    }
    /** CURPs whose PDF has been made: a lookup answers with its URL at once. */
    private val made = ConcurrentHashMap.newKeySet<String>()

    /** The server's base URL: it starts at first use. */
    private val url: String by lazy {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/api/v1") { exchange -> answer(exchange, ::api) }
        server.createContext("/curp/") { exchange -> answer(exchange, ::pdf) }
        server.start()
        "http://127.0.0.1:${server.address.port}/"
    }

    /** Starts the server once and points the app at it; returns its base URL. */
    fun start(): String = url.also { System.setProperty("api.url", it) }

    private fun answer(exchange: HttpExchange, handler: (HttpExchange) -> Unit) {
        try {
            handler(exchange)
        } finally {
            exchange.close()
        }
    }

    private fun api(exchange: HttpExchange) {
        val headers = exchange.requestHeaders
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val byCode = exchange.requestURI.path == "/api/v1/"
        if (exchange.requestMethod != "POST") return exchange.send(405, "")
        if (if (byCode) headers.getFirst("X-CLIENT-KEY") == null || headers.getFirst("X-CLIENT-SECRET") == null
            else headers.getFirst("Authorization") == null) {
            return exchange.send(401, """{"message":"Unauthorized"}""")
        }
        val variables = try {
            if (byCode) Gson().fromJson(body, JsonObject::class.java).getAsJsonObject("variables")
            else JsonObject().apply { addProperty("curp", Gson().fromJson(body, String::class.java)) }
        } catch (e: RuntimeException) {
            null
        } ?: return exchange.send(200, """{"errors":[{"message":"Cannot read the request"}]}""")
        val token = variables.text("fcmToken")
        val curp = variables.text("curp")
        val personal = variables.get("personal")?.takeUnless { it.isJsonNull }?.asJsonObject
        val (code, person) = when {
            curp != null -> lookUp { it.curp == curp.uppercase() }
            personal != null -> lookUp(personal)
            else -> return exchange.send(200, """{"errors":[{"message":"No curp or personal data"}]}""")
        }
        val downloadUrl = person?.let { "${url}curp/${it.curp}.pdf" }
        if (person != null && person.curp in made) {
            return exchange.send(200, """{"data":{"processCURP":{"downloadUrl":"$downloadUrl"}}}""")
        }
        exchange.send(200, """{"data":{"processCURP":{"downloadUrl":null}}}""")
        if (person != null) made.add(person.curp)
        val data = mutableMapOf("message" to code)
        downloadUrl?.let { data["curpUrl"] = it }
        PushService.send(token, data, "CURP", code)
    }

    private fun lookUp(matches: (Person) -> Boolean): Pair<String, Person?> =
        people.firstOrNull(matches)?.let { "SUCCESS" to it } ?: ("NOT_FOUND" to null)

    private fun lookUp(personal: JsonObject): Pair<String, Person?> {
        fun field(name: String) = personal.text(name)?.trim() ?: ""
        val dateFormat = SimpleDateFormat("dd/MM/yyyy").apply { isLenient = false }
        val birthdate = field("birthdate")
        val readable = Regex("""\d\d/\d\d/\d{4}""").matches(birthdate) &&
                runCatching { dateFormat.parse(birthdate) }.isSuccess &&
                field("sexe") in listOf("H", "M") && field("state") in STATES
        if (!readable) return "INCORRECT_DATA" to null
        val names = listOf(field("firstname"), field("lastname1"), field("lastname2"))
        return lookUp { person ->
            person.birthdate == birthdate && person.sex == field("sexe") && person.state == field("state") &&
                    person.names.zip(names).all { (a, b) -> a.equals(b, ignoreCase = true) }
        }
    }

    private fun JsonObject.text(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

    private fun pdf(exchange: HttpExchange) {
        val curp = exchange.requestURI.path.removePrefix("/curp/").removeSuffix(".pdf")
        val person = people.firstOrNull { it.curp == curp && it.curp in made } ?: return exchange.send(404, "")
        val out = ByteArrayOutputStream()
        PDDocument().use { document ->
            val page = PDPage(PDRectangle.LETTER)
            document.addPage(page)
            PDPageContentStream(document, page).use { content ->
                content.setNonStrokingColor(0.0f, 0.4f, 0.35f)
                content.addRect(0f, 692f, 612f, 100f)
                content.fill()
                content.beginText()
                content.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 28f)
                content.setNonStrokingColor(0f, 0f, 0f)
                content.newLineAtOffset(72f, 600f)
                content.showText(person.curp)
                content.newLineAtOffset(0f, -40f)
                content.showText(person.names.joinToString(" ").uppercase())
                content.endText()
            }
            document.save(out)
        }
        exchange.responseHeaders.add("Content-Type", "application/pdf")
        exchange.send(200, out.toByteArray())
    }

    private fun HttpExchange.send(status: Int, body: String) {
        responseHeaders.add("Content-Type", "application/json")
        send(status, body.toByteArray())
    }

    private fun HttpExchange.send(status: Int, body: ByteArray) {
        sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        responseBody.write(body)
    }
}
