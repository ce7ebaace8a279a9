// Stand-in for the lyrics web APIs that LyricsRepository calls: lrclib-style /api/get and /api/search,
// lyrics.ovh-style /v1/{artist}/{title}. A local HTTP server on 127.0.0.1 answering from a folder of
// "<artist> - <title>.lrc" (synced) and "<artist> - <title>.txt" (plain) files; 404 when none fits.
package com.evbevex.aura.music.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class LyricsServer(private val folder: File) {

    private class Entry(val artist: String, val title: String, val synced: String?, val plain: String?) {
        /** Seconds from the LRC "[length: m:ss]" tag, when the synced file has one. */
        val seconds: Int? = synced?.let { Regex("""\[length:\s*(\d+):(\d{2})""").find(it) }
            ?.destructured?.let { (m, s) -> m.toInt() * 60 + s.toInt() }

        /**
         * lrclib's records also carry id, albumName and instrumental, which are missing here.
         */
        fun json(): JSONObject = JSONObject()
            .put("trackName", title)
            .put("artistName", artist)
            .putOpt("duration", seconds)
            .put("syncedLyrics", synced ?: JSONObject.NULL)
            .put("plainLyrics", plain ?: JSONObject.NULL)
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/get") { ex ->
            val q = query(ex)
            val track = q["track_name"] ?: return@createContext send(ex, 400, JSONObject().put("error", "track_name is required"))
            // Matching ignores album_name and duration, whereas lrclib's get also uses them to
            // pick a record.
            val hit = entries().firstOrNull { e ->
                norm(e.title) == norm(track) && norm(e.artist) == norm(q["artist_name"].orEmpty())
            }
            if (hit == null) send(ex, 404, JSONObject().put("message", "Failed to find specified track"))
            else send(ex, 200, hit.json())
        }
        server.createContext("/api/search") { ex ->
            val q = query(ex)
            val words = norm(q["q"].orEmpty()).split(" ").filter { it.isNotEmpty() }
            // Only q is read, so a request carrying track_name without q gets 400 here, while
            // lrclib accepts track_name in place of q.
            if (words.isEmpty()) return@createContext send(ex, 400, JSONObject().put("error", "q is required"))
            val found = entries().filter { e ->
                val tokens = norm("${e.artist} ${e.title}").split(" ")
                words.all { it in tokens }
            }
            send(ex, 200, JSONArray(found.map { it.json() }))
        }
        server.createContext("/v1/") { ex ->
            val parts = ex.requestURI.path.removePrefix("/v1/").split("/", limit = 2)
            val hit = entries().firstOrNull { e ->
                parts.size == 2 && norm(e.artist) == norm(parts[0]) && norm(e.title) == norm(parts[1])
            }?.plain
            if (hit == null) send(ex, 404, JSONObject().put("error", "No lyrics found"))
            else send(ex, 200, JSONObject().put("lyrics", hit))
        }
        server.start()
    }

    fun stop() = server.stop(0)

    /** Read at every request, so files added later are served too. */
    private fun entries(): List<Entry> = folder.listFiles().orEmpty()
        .filter { it.extension == "lrc" || it.extension == "txt" }
        .groupBy { it.nameWithoutExtension }
        .filterKeys { " - " in it }
        .map { (name, files) ->
            val synced = files.firstOrNull { it.extension == "lrc" }?.readText()
            val plain = files.firstOrNull { it.extension == "txt" }?.readText()
                ?: synced?.lineSequence()
                    ?.map { it.replace(Regex("""\[[^\]]*]"""), "").trim() }
                    ?.filter { it.isNotEmpty() }?.joinToString("\n")
            Entry(name.substringBefore(" - "), name.substringAfter(" - "), synced, plain)
        }

    private fun norm(text: String) =
        text.lowercase().replace(Regex("""[^\p{L}\p{N}]+"""), " ").trim()

    private fun query(ex: HttpExchange): Map<String, String> = ex.requestURI.rawQuery.orEmpty()
        .split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun send(ex: HttpExchange, code: Int, body: Any) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
