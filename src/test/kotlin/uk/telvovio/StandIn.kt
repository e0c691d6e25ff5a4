package uk.telvovio

import java.io.Closeable
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Runs stubs/standin.py (Octopus's API, the relay and the releases feed) on a free port with [data],
 * and points the app at it through the "telvovio.octopus" and "telvovio.releases" JVM properties.
 */
class StandIn(data: JSONObject = home()) : Closeable {
    private val file = File.createTempFile("home", ".json").apply { writeText(data.toString()); deleteOnExit() }
    private val process = ProcessBuilder("python3", "stubs/standin.py", "0", file.path)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    val port = process.inputStream.bufferedReader().readLine()?.removePrefix("listening on ")?.trim()?.toInt()
        ?: error("the stand-in did not start")
    val url = "http://127.0.0.1:$port"

    init {
        System.setProperty("telvovio.octopus", url)
        System.setProperty("telvovio.releases", "$url/releases/latest")
    }

    override fun close() {
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
        file.delete()
    }

    companion object {
        /** The shipped home: one account, with gas. */
        fun home() = JSONObject(File("stubs/home.json").readText())
    }
}
