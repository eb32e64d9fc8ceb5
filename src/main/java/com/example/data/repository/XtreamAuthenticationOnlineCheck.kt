/*
 * Runs the online Xtream authentication test only for active lists, passing the list's dns,
 * username and password to the repository's auth client.
 */
package com.example.data.repository

import com.example.domain.model.DeviceListModel
import com.example.domain.model.ListStatus
import com.example.domain.model.XtreamAuthResult

/**
 * Executa o teste online de autenticação Xtream; só é permitido para listas ativas.
 */
internal class XtreamAuthenticationOnlineCheck(
	private val list: DeviceListModel,
	private val repository: DeviceRepository
) {

	suspend operator fun invoke(): XtreamAuthResult {
		// Any status other than ACTIVE returns NotAllowed, with the status label in the message,
		// and makes no network call.
		if (list.status != ListStatus.ACTIVE) {
			return XtreamAuthResult.NotAllowed(
				"Lista ${list.status.label}. Teste de conexão não permitido."
			)
		}
		return repository.xtreamAuthClient.testAuthentication(
			dns = list.dns,
			username = list.username,
			password = list.password
		)
	}
}
