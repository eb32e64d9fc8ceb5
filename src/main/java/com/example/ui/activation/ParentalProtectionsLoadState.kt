/*
 * Load progress of parental protections: not started, running, done or failed.
 */
package com.example.ui.activation

enum class ParentalProtectionsLoadState {
    NOT_LOADED,
    LOADING,
    LOADED,
    ERROR
}
