/*
 * Exercises DeviceRepository's Xtream calls against a stubs/xtream_server.py process, started with
 * its JSON data before each test and stopped after it. Every test builds on one ACTIVE
 * DeviceListModel whose dns is the server's base URL, and changes a single field with copy to
 * reach each failure: a wrong password, a closed port or an EXPIRED status. Successes are cast
 * with as, so any other outcome fails with a ClassCastException. Error, Empty, AuthError and
 * NetworkError results are compared as whole values, messages and category ids included.
 */
package com.example.data.remote

import androidx.test.core.app.ApplicationProvider
import com.example.data.repository.DeviceRepository
import com.example.data.repository.fetchCategoriesOnline
import com.example.data.repository.fetchLiveStreamsForCategoryOnline
import com.example.data.repository.fetchSeriesDetailsOnline
import com.example.data.repository.fetchSeriesForCategoryOnline
import com.example.data.repository.fetchVodDetailsOnline
import com.example.data.repository.fetchVodStreamsForCategoryOnline
import com.example.domain.model.CategoryLoadResult
import com.example.domain.model.CategoryType
import com.example.domain.model.DeviceListModel
import com.example.domain.model.ListStatus
import com.example.domain.model.LiveStreamsLoadResult
import com.example.domain.model.SeriesDetailsLoadResult
import com.example.domain.model.SeriesLoadResult
import com.example.domain.model.ShortEpgFetchResult
import com.example.domain.model.VodDetailsLoadResult
import com.example.domain.model.VodStreamsLoadResult
import com.example.domain.model.XtreamAuthResult
import com.example.domain.model.XtreamCategory
import com.example.testutil.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.ServerSocket

/** The Xtream clients, through the repository, against the stand-in stubs/xtream_server.py run as a real process. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class XtreamClientsTest {
    private lateinit var server: StubServer
    private lateinit var repository: DeviceRepository
    private lateinit var list: DeviceListModel

    @Before
    fun startServer() {
        // The script and data paths are relative to the working directory of the test run.
        server = StubServer.start("stubs/xtream_server.py", "--data", "stubs/xtream_data.json")
        repository = DeviceRepository(ApplicationProvider.getApplicationContext())
        list = DeviceListModel("1", "Lista", "Demo", ListStatus.ACTIVE, server.baseUrl, "demo", "demo123")
    }

    @After
    fun stopServer() = server.stop()

    /**
     * The item calls only need the id and type, so the category name is left empty.
     */
    private fun category(id: String, type: CategoryType) = XtreamCategory(id, "", type)

    @Test
    fun connectionTestPassesAndWrongPasswordFails() = runBlocking {
        val ok = repository.testListConnection(list) as XtreamAuthResult.Success
        assertEquals("Active", ok.status)
        // expDate is compared as the string the server sent, not as a parsed date.
        assertEquals("1924905600", ok.expDate)

        val refused = repository.testListConnection(list.copy(password = "errada"))
        assertEquals(XtreamAuthResult.InvalidCredentials("Usuário ou senha inválidos"), refused)
    }

    @Test
    fun unreachableServerIsANetworkError() = runBlocking {
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
        // so the connection attempt fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        val result = repository.testListConnection(list.copy(dns = "http://127.0.0.1:$closedPort"))
        assertEquals(XtreamAuthResult.NetworkError("Não foi possível conectar ao servidor de conteúdo"), result)
    }

    @Test
    fun categoriesOfEachKindLoadWithTheirItems() = runBlocking {
        // associateWith keeps the order of the entries and maps each type to its category names,
        // in the order the server returns them.
        val names = CategoryType.entries.associateWith { type ->
            (repository.fetchCategoriesOnline(list, type) as CategoryLoadResult.Success).categories.map { it.categoryName }
        }
        assertEquals(listOf("Notícias", "Esportes", "Adultos", "Regionais"), names[CategoryType.LIVE])
        assertEquals(listOf("Ação", "Comédia", "Documentários"), names[CategoryType.VOD])
        assertEquals(listOf("Drama", "Infantil"), names[CategoryType.SERIES])

        val movies = repository.fetchVodStreamsForCategoryOnline(list, category("10", CategoryType.VOD)) as VodStreamsLoadResult.Success
        assertEquals(listOf("2001", "2002"), movies.movies.map { it.streamId })
        val series = repository.fetchSeriesForCategoryOnline(list, category("20", CategoryType.SERIES)) as SeriesLoadResult.Success
        assertEquals(listOf("Estação Central"), series.series.map { it.name })
        // Category 21 has no series, and that comes back as Empty rather than as a Success with an
        // empty list.
        val noSeries = repository.fetchSeriesForCategoryOnline(list, category("21", CategoryType.SERIES))
        assertTrue(noSeries is SeriesLoadResult.Empty)
        val expired = repository.fetchSeriesForCategoryOnline(list.copy(status = ListStatus.EXPIRED), category("20", CategoryType.SERIES))
        // Changing only the status to EXPIRED yields an Error carrying the category id.
        assertEquals(SeriesLoadResult.Error("Lista vencida. Consulta não permitida.", "20"), expired)
    }

    @Test
    fun liveChannelsOfACategoryAndTheEmptyCategory() = runBlocking {
        val sports = repository.fetchLiveStreamsForCategoryOnline(list, category("2", CategoryType.LIVE)) as LiveStreamsLoadResult.Success
        assertEquals(listOf("Esporte Total", "Arena Futebol", "Mundo dos Esportes"), sports.channels.map { it.name })
        // The first channel's num is 3, independent of its position in the list.
        assertEquals(3, sports.channels.first().num)

        val regional = repository.fetchLiveStreamsForCategoryOnline(list, category("4", CategoryType.LIVE))
        assertEquals(LiveStreamsLoadResult.Empty("Nenhum canal encontrado nesta categoria", "4"), regional)
    }

    @Test
    fun wrongPasswordOnAnActionIsAnAuthErrorWithoutFallback() = runBlocking {
        val result = repository.fetchLiveStreamsForCategoryOnline(list.copy(password = "errada"), category("2", CategoryType.LIVE))
        // A refused password on a data call gives AuthError with the category id, not Empty or
        // Error.
        assertEquals(LiveStreamsLoadResult.AuthError("Não foi possível autenticar esta lista", "2"), result)
    }

    @Test
    fun vodAndSeriesDetailsLoad() = runBlocking {
        val movie = (repository.fetchVodDetailsOnline(list, "2001") as VodDetailsLoadResult.Success).details
        assertEquals("Resgate na Serra", movie.title)
        assertEquals("12", movie.ageRating)
        assertEquals("mp4", movie.containerExtension)

        val details = (repository.fetchSeriesDetailsOnline(list, "3001") as SeriesDetailsLoadResult.Success).details
        assertEquals(listOf(1, 2), details.seasons.map { it.seasonNumber })
        // episodesBySeason is keyed by season number. Season 1 holds three episodes, and each
        // episode in season 2 carries seasonNum 2.
        assertEquals(listOf("4001", "4002", "4003"), details.episodesBySeason[1]?.map { it.id })
        val secondSeason = details.episodesBySeason[2].orEmpty()
        assertEquals(listOf(2, 2), secondSeason.map { it.seasonNum })
        assertEquals("Nova Linha", secondSeason.first().title)
    }

    @Test
    fun shortEpgGivesTheCurrentAndNextProgramme() = runBlocking {
        // The EPG client is called directly with the list's fields instead of through a repository
        // fetch.
        val epg = repository.xtreamEpgClient.fetchShortEpg(list.dns, list.username, list.password, "1001") as ShortEpgFetchResult.Success
        assertTrue(epg.currentProgram!!.isNowPlaying)
        // Both timestamps must be non-null, and the next programme must start no earlier than the
        // current one ends.
        assertTrue(epg.nextProgram!!.startTimestamp!! >= epg.currentProgram!!.endTimestamp!!)
    }
}
