package app.velletra

/** Starts the stand-ins of stubs/ (python3) on loopback, once per test JVM; each gives its base URL. */
object Stubs {
    const val KEY = "sk-test"
    const val TOKEN = "maya-token"
    val openAi by lazy { start("openai.py", "--key", KEY) }
    val maya by lazy { start("maya.py", "--token", TOKEN) }
    val news by lazy { start("news.py") }

    private fun start(file: String, vararg args: String): String {
        val p = ProcessBuilder(listOf("python3", "stubs/$file", "--port", "0") + args)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        return "http://127.0.0.1:" + p.inputStream.bufferedReader().readLine().removePrefix("listening on ").trim()
    }
}
