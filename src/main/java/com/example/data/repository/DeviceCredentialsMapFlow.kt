/*
 * Presents a flow of device entities as a flow of credentials, mapping each value as it arrives.
 */
package com.example.data.repository

import com.example.data.local.entity.DeviceInfoEntity
import com.example.domain.model.DeviceCredentials
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Mapeador de entidade local para o domínio de credenciais.
 */
internal class DeviceCredentialsMapFlow(
	private val source: Flow<DeviceInfoEntity?>
) : Flow<DeviceCredentials?> {

	override suspend fun collect(collector: FlowCollector<DeviceCredentials?>) {
		// Every collect call collects the source again, and each value goes through
		// DeviceCredentialsMapCollector before reaching the caller.
		source.collect(DeviceCredentialsMapCollector(collector))
	}
}
