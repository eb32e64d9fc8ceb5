package com.example.domain.model

/** Status of one Xtream list of the device; label is the word the messages embed. */
enum class ListStatus(val label: String) {
    ACTIVE("ativa"),
    INACTIVE("inativa"),
    EXPIRED("vencida"),
    BLOCKED("bloqueada");

    companion object {
        fun fromServer(value: String?): ListStatus =
            entries.firstOrNull { it.name.equals(value?.trim(), ignoreCase = true) } ?: INACTIVE
    }
}
