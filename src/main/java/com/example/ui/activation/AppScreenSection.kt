package com.example.ui.activation

/** Represents which of the main top-level sections is currently active. */
enum class AppScreenSection {
    /**
     * Declaration order sets each ordinal, so reordering changes ordinal values.
     */
    ACTIVATION,     // Device status, activation code, activation card
    MY_LISTS,       // List of all saved lists
    CONTENT_CATEGORIES, // Categorias de Conteúdo
    LIVE_PLAYER     // Dedicated Live TV player screen
}
