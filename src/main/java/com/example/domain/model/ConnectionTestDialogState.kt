/*
 * Pairs a list's title with its Xtream authentication result for a connection-test dialog.
 */
package com.example.domain.model

data class ConnectionTestDialogState(
    val listTitle: String,
    val result: XtreamAuthResult
)
