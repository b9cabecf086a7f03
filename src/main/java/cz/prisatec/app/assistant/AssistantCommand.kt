package cz.prisatec.app.assistant

/**
 * Definice statických příkazů asistenta (jednoduché klíčové slovo -> URL).
 */
data class AssistantCommand(
    val triggers: List<String>,
    val url: String,
    val label: String
) {
    fun matches(normalizedQuery: String): Boolean {
        // The match is a plain substring test, so "shop" also matches inside "eshop" and longer
        // words. The query must already be normalized, because the triggers have no diacritics.
        return triggers.any { normalizedQuery.contains(it) }
    }

    fun speakText(): String {
        return "Otevírám $label"
    }
}
