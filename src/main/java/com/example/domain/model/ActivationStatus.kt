package com.example.domain.model

/**
 * Device activation status, as stored in device_info.status and as the admin server answers it
 * (active, not_registered, pending, expired, blocked).
 */
enum class ActivationStatus {
    WAITING_ACTIVATION,
    ACTIVE,
    NOT_REGISTERED,
    PENDING,
    EXPIRED,
    BLOCKED;

    companion object {
        /** Reads a stored or server status, in any case; anything unknown is WAITING_ACTIVATION. */
        fun fromStorage(value: String?): ActivationStatus =
            entries.firstOrNull { it.name.equals(value?.trim(), ignoreCase = true) } ?: WAITING_ACTIVATION
    }
}
