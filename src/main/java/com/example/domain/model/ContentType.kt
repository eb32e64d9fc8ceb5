/*
 * Content categories: live TV channels, movies and series.
 */
package com.example.domain.model

enum class ContentType {
    LIVE_TV, MOVIE, SERIES
}
