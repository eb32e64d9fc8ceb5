package com.example.util

object ParentalControlManager {
    private val ADULT_KEYWORDS = listOf(
        "adulto", "adultos", "xxx", "18+", "+18", "porn", "porno",
        "erotic", "erotico", "erótica", "erotica", "for adults", "18 +", "+ 18"
    )

    fun isAdultContentName(name: String?): Boolean {
        if (name.isNullOrBlank()) return false
        val cleaned = name.lowercase()
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")

        for (keyword in ADULT_KEYWORDS) {
            if (cleaned.contains(keyword)) {
                return true
            }
        }
        return false
    }
}
