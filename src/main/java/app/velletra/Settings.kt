package app.velletra

// ---- Model ----
data class Settings(
    val salary: Double = 40000.0,
    val salaryDay: Int = 1,
    val monthLimit: Double = 30000.0,
    val warnPct: Int = 80,
    val upiLite: Double = 0.0,
    val jupiterPot: Double = 1000.0,
    val aiOn: Boolean = false,
    val openAiKey: String = "",
    val aiDailyLimit: Int = 30,
    val aiCalls: Int = 0,
    val aiDay: String = "",
    val themeMode: Int = 0,
    val myNames: String = "",
    val dailyCap: Double = 0.0,
    val aiProvider: Int = 0,
    val claudeKey: String = "",
    val lastScan: Long = 0,
    val chatModel: Int = 0,
    val mayaUrl: String = "",
    val mayaToken: String = "",
    val cardMode: Int = 1,
    // Where the OpenAI chat calls and the news search go; a stand-in on this machine can be set here.
    val openAiUrl: String = "https://api.openai.com/v1/chat/completions",
    val newsUrl: String = "https://news.google.com/rss/search",
)
