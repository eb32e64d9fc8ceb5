package com.example.util

import java.text.Normalizer

object SearchUtils {
    /**
     * Normaliza el texto para búsquedas globales:
     * - Convierte a minúsculas.
     * - Elimina acentos y diacríticos (áéíóúüñ -> aeiouun).
     * - Elimina espacios de inicio y fin.
     */
    fun normalizeForSearch(text: String?): String {
        if (text.isNullOrBlank()) return ""
        val lowercase = text.lowercase().trim()
        
        val normalized = Normalizer.normalize(lowercase, Normalizer.Form.NFD)
        return normalized.replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
    }

    /**
     * Determina si un nombre o texto coincide con el término de búsqueda.
     */
    fun matchesSearchQuery(text: String?, query: String): Boolean {
        val cleanQuery = normalizeForSearch(query)
        if (cleanQuery.isBlank()) return true
        if (text.isNullOrBlank()) return false
        
        val cleanText = normalizeForSearch(text)
        return cleanText.contains(cleanQuery)
    }
}
