/*
 * Lets a downstream collector of domain credentials receive local device entities, turning each
 * emitted entity into DeviceCredentials before passing it on.
 */
package com.example.data.repository

import com.example.data.local.entity.DeviceInfoEntity
import com.example.domain.model.ActivationStatus
import com.example.domain.model.DeviceCredentials
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector transformador que converte DeviceInfoEntity -> DeviceCredentials.
 */
internal class DeviceCredentialsMapCollector(
	private val collector: FlowCollector<DeviceCredentials?>
) : FlowCollector<DeviceInfoEntity?> {

	override suspend fun emit(value: DeviceInfoEntity?) {
		// A null entity becomes null and is still forwarded, so downstream sees the absence rather
		// than having the emission skipped.
		val credentials = value?.let {
			DeviceCredentials(
				deviceId = it.deviceId,
				key = it.activationKey,
				status = ActivationStatus.fromStorage(it.status),
				createdAt = it.createdAt,
				lastCheckedAt = it.lastCheckedAt
			)
		}
		collector.emit(credentials)
	}
}
