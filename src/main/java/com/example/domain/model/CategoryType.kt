package com.example.domain.model

/** The three Xtream category kinds. */
enum class CategoryType { LIVE, VOD, SERIES }
