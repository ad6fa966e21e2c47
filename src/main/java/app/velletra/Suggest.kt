/*
 * Suggests a spending category for a merchant name. A tag remembered in Store for that merchant
 * comes first, then an ordered keyword table, and "Misc" is the fallback when neither matches.
 */
package app.velletra

object Suggest {
    // Ordered: the first rule whose keyword occurs in the merchant wins.
    private val rules: List<Pair<String, List<String>>> = listOf(
        "Fuel" to listOf("petrol", "hpcl", "bpcl", "iocl", "indian oil", "fuel", "shell"),
        "Food" to listOf(
            "zomato", "swiggy", "restaurant", "cafe", "pizza", "domino", "taco", "momos",
            "popeyes", "theobroma", "kfc", "mcdonald", "burger", "waffle", "fast food"
        ),
        "Groceries" to listOf("blinkit", "zepto", "bigbasket", "dmart", "vegetable", "grocery", "instamart"),
        "Shopping" to listOf("amazon", "flipkart", "myntra", "ajio", "cotton king", "meesho", "croma", "reliance digital", "nykaa"),
        "Subscription" to listOf("claude", "openai", "netflix", "spotify", "google play", "youtube", "prime", "hotstar"),
        "Transport" to listOf("parking", "irctc", "train", "railw", "uts", "metro", "uber", "ola", "rapido", "toll", "fastag"),
        "Vehicle" to listOf("tyre", "autocare", "motors", "garage", "car wash", "service centre"),
        "Health" to listOf("medic", "drug", "pharmacy", "medplus", "apollo", "hospital", "clinic", "1mg"),
        "Bills" to listOf("electricity", "recharge", "airtel", "jio", "broadband", "insurance")
    )

    /** Returns (category, matched): true when a remembered tag or a keyword rule matched, false for "Misc". */
    fun guess(merchant: String): Pair<String, Boolean> {
        // Keywords are all lowercase, so lowercasing the merchant makes matching case-insensitive.
        val m = merchant.lowercase()
        // The remembered tag is looked up with the merchant exactly as given, not lowercased.
        Store.rememberedTag(merchant)?.let { return it to true }
        // Rules are checked in order, so "Swiggy Instamart" hits Food through "swiggy" before
        // Groceries is reached.
        rules.forEach { (cat, words) ->
            if (words.any { m.contains(it) }) return cat to true
        }
        // An empty merchant with no remembered tag contains no keyword and ends here.
        return "Misc" to false
    }
}
