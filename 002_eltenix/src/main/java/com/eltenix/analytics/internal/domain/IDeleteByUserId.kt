package com.eltenix.analytics.internal.domain

/**
 * Models that ResourceRepository.deleteByUser can drop from its cache by their user key.
 */
interface IDeleteByUserId {
    val userId: Long
}
