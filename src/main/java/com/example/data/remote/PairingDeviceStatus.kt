/*
 * Device states that the pairing status check can report.
 */
package com.example.data.remote

enum class PairingDeviceStatus { NOT_REGISTERED, PENDING, ACTIVE, EXPIRED, BLOCKED }
