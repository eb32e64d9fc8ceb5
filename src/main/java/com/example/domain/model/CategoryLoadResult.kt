package com.example.domain.model

/**
 * Resultado do carregamento de categorias.
 */
sealed class CategoryLoadResult {
	/** Carregado com êxito. */
	data class Success(
		val categories: List<XtreamCategory>,
		val type: CategoryType
	) : CategoryLoadResult()

	/** Nenhuma categoria retornada. */
	data class Empty(
		val displayMessage: String,
		val type: CategoryType
	) : CategoryLoadResult()

	/** Erro genérico. */
	data class Error(
		val displayMessage: String,
		val type: CategoryType,
		val isAuthError: Boolean = false
	) : CategoryLoadResult()

	/** Autenticação recusada. */
	data class AuthError(
		val displayMessage: String,
		val type: CategoryType
	) : CategoryLoadResult()

	/** Falha de rede. */
	data class NetworkError(
		val displayMessage: String,
		val type: CategoryType
	) : CategoryLoadResult()

	/** Erro ao processar a resposta. */
	data class ParseError(
		val displayMessage: String,
		val type: CategoryType
	) : CategoryLoadResult()
}
