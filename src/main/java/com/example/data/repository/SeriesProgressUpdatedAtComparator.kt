package com.example.data.repository

import com.example.data.local.entity.SeriesProgressEntity

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Ordena registros de progresso de séries por updatedAt, do mais recente para o mais antigo.
 */
class SeriesProgressUpdatedAtComparator<T> : Comparator<T> {
    /**
     * The arguments are swapped so newer updatedAt sorts first; a non-SeriesProgressEntity
     * argument throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (b as SeriesProgressEntity).updatedAt,
        (a as SeriesProgressEntity).updatedAt
    )
}
