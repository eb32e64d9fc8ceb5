package com.example.ui.activation

import com.example.domain.model.DeviceListModel
import com.example.domain.model.LiveStreamChannel
import com.example.domain.model.LiveStreamsLoadResult
import com.example.util.SearchUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Controller de pesquisa de Canais Ao Vivo por NOME:
 * - debounce 400ms
 * - query com mínimo de 2 caracteres trimadas (< 2 => sem loading, sem request)
 * - loading ligado para toda query válida; desligado ao publicar resultados ou erro
 * - cache por listId com TTL de 5 min (300_000 ms); só resultados Success são cacheados
 * - sem "load-all": usa somente o catálogo completo via fetchCatalog
 * - filtro por normalizeForSearch(name).contains(q), limitado a 100 resultados
 * - cancelamento/generation: digitação rápida não deixa resposta antiga sobrescrever
 * - reset(): invalida trabalho em voo e limpa estado (usar ao trocar lista)
 */
class LiveSearchController(
    private val scope: CoroutineScope,
    private val fetchCatalog: suspend (DeviceListModel) -> LiveStreamsLoadResult,
    private val nowMillis: () -> Long = System::currentTimeMillis
) {
    private val _state = MutableStateFlow(LiveSearchUiState())

    /** Estado observável: query, results, cache, loading, message. */
    val state: StateFlow<LiveSearchUiState> = _state.asStateFlow()

    private var debounceJob: Job? = null
    private var fetchJob: Job? = null

    /** Incrementa a cada reset; resultados com generation antiga são descartados. */
    private var generation = 0L

    private var cachedListId: String? = null
    private var cachedChannels: List<LiveStreamChannel>? = null
    private var cacheTimestamp: Long = 0L

    companion object {
        private const val DEBOUNCE_MS = 400L
        /** Limite de resultados filtrados (não renderizamos tudo). */
        private const val MAX_RESULTS = 100
        private const val CACHE_TTL_MS = 5 * 60_000L
    }

    /** Chame a cada mudança de query (a lista já deve ser a escolhida). Se a lista mudou, reseta. */
    fun search(list: DeviceListModel, query: String) {
        // reset() bumps generation, so jobs started for the previous list publish nothing.
        if (_state.value.listId != list.id) reset()

        if (_state.value.listId == list.id && _state.value.query == query) return

        _state.value = LiveSearchUiState(
            listId = list.id,
            query = query,
            isLoading = query.trim().length >= 2,
            hasCache = validCache(list.id) != null
        )

        // Cancelled even for short queries, so a pending search for older text neither fetches nor
        // publishes.
        debounceJob?.cancel()
        if (query.trim().length < 2) return

        val myGen = generation
        debounceJob = scope.launch {
            delay(DEBOUNCE_MS)
            if (myGen != generation) return@launch

            val cached = validCache(list.id)
            if (cached != null) {
                filterAndPublish(list.id, query, cached, myGen)
                return@launch
            }

            // Cache miss real: request remoto com loading ligado.
            if (fetchJob?.isActive == true) return@launch
            // Only one fetch runs at a time. Later debounces return early and rely on this fetch,
            // which filters by whatever query the state holds when it finishes.
            fetchJob = scope.launch {
                val result = try {
                    fetchCatalog(list)
                } catch (_: Exception) {
                    LiveStreamsLoadResult.NetworkError("Falha ao consultar canais", "")
                }
                // Checked again after the suspend point, because reset() or a list change may have
                // happened during the request.
                if (!isActive || myGen != generation || _state.value.listId != list.id) return@launch

                when (result) {
                    is LiveStreamsLoadResult.Success -> {
                        cachedListId = list.id
                        cachedChannels = result.channels
                        cacheTimestamp = nowMillis()
                        // Publica pela query ATUAL (pode ter mudado durante o fetch), sem novo loading.
                        val currentQuery = _state.value.query
                        // If the query dropped below 2 characters during the fetch, the catalog is
                        // still cached but nothing is published; search() already turned loading
                        // off.
                        if (currentQuery.trim().length >= 2) {
                            filterAndPublish(list.id, currentQuery, result.channels, myGen)
                        }
                    }
                    else -> {
                        // Erro: mantém a lista atual (não esvazia), loading off, mensagem.
                        val msg = when (result) {
                            is LiveStreamsLoadResult.Empty -> result.displayMessage
                            is LiveStreamsLoadResult.AuthError -> result.displayMessage
                            is LiveStreamsLoadResult.NetworkError -> result.displayMessage
                            is LiveStreamsLoadResult.Error -> result.displayMessage
                            else -> "Erro ao pesquisar canais"
                        }
                        // Previous results stay visible; only loading and message change.
                        _state.value = _state.value.copy(isLoading = false, message = msg)
                    }
                }
            }
        }
    }

    private suspend fun filterAndPublish(listId: String, query: String, channels: List<LiveStreamChannel>, myGen: Long) {
        val normalizedQuery = SearchUtils.normalizeForSearch(query)
        // Query e nome são normalizados antes da comparação.
        val results = withContext(Dispatchers.Default) {
            channels
                .asSequence()
                .filter { SearchUtils.normalizeForSearch(it.name).contains(normalizedQuery) }
                .take(MAX_RESULTS)
                .toList()
        }
        // Drops the results if a reset, a list change or a new query happened while filtering ran,
        // so a slower older search never overwrites newer state.
        if (myGen != generation || _state.value.listId != listId || _state.value.query != query) return
        _state.value = _state.value.copy(
            results = results,
            isLoading = false,
            message = null,
            hasCache = true
        )
    }

    private fun validCache(listId: String): List<LiveStreamChannel>? {
        if (cachedListId != listId) return null
        // The entry expires at exactly the TTL. For example, stored at 1_000 and read at 301_000
        // gives a difference of 300_000, which counts as expired.
        if (nowMillis() - cacheTimestamp >= CACHE_TTL_MS) return null
        return cachedChannels
    }

    /** Reseta o estado: cancela trabalho em voo (generation) e limpa query/resultados/cache/loading. */
    fun reset() {
        generation++
        debounceJob?.cancel()
        fetchJob?.cancel()
        debounceJob = null
        fetchJob = null
        cachedListId = null
        cachedChannels = null
        cacheTimestamp = 0L
        _state.value = LiveSearchUiState()
    }
}
