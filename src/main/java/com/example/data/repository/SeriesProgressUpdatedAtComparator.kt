package com.example.data.repository

import com.example.data.local.entity.SeriesProgressEntity

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Ordena registros de progresso de séries por updatedAt, do mais recente para o mais antigo.
 */
class SeriesProgressUpdatedAtComparator : Comparator<SeriesProgressEntity> {
    /**
     * The arguments are swapped so newer updatedAt sorts first.
     */
    override fun compare(a: SeriesProgressEntity, b: SeriesProgressEntity): Int = compareValues(
        b.updatedAt,
        a.updatedAt
    )
}
