/*
 * Checks what DeviceRepository writes to Room and reads back: device credentials, favorites,
 * parental protections and series progress. The first test clears the shared database, creates
 * credentials and marks them active. It then opens the same file with a second Room instance to
 * read the raw row. The other tests write under a listId that is new for each test instance, so
 * rows left by earlier tests never match their queries.
 */
package com.example.data.repository

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppDatabase
import com.example.data.local.entity.SeriesProgressEntity
import com.example.domain.model.ActivationStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

/** Device credentials, favorites, series progress and protections kept in Room through the repository. */
@RunWith(RobolectricTestRunner::class)
class DeviceRepositoryLocalTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val listId = "list-" + UUID.randomUUID()

    @Test
    fun credentialsAreCreatedOnceAndSurviveARestart() = runBlocking {
        // The database object lives as long as the test process: start from an empty device row.
        withContext(Dispatchers.IO) { AppDatabase.getInstance(context).clearAllTables() }
        val first = DeviceRepository(context).getOrCreateDeviceCredentials()
        assertEquals(ActivationStatus.WAITING_ACTIVATION, first.status)
        // The device id must be twelve upper-case hex characters.
        assertTrue(first.deviceId.matches(Regex("[0-9A-F]{12}")))
        // A new repository is used for each step, so only stored state, not fields of one object,
        // can carry the change.
        DeviceRepository(context).updateDeviceStatus(ActivationStatus.ACTIVE)

        // A second database object on the same file stands for the app started again.
        val path = AppDatabase.getInstance(context).openHelper.readableDatabase.path!!
        // Built on the file path of the shared instance so it reads the same rows, and closed
        // before the assertions.
        val reopened = Room.databaseBuilder(context, AppDatabase::class.java, path).build()
        // The device row is read with id 0.
        val row = reopened.deviceInfoDao().getDeviceInfo(0)!!
        reopened.close()
        assertEquals(first.deviceId to first.key, row.deviceId to row.activationKey)
        // The status is stored as the enum's name string.
        assertEquals(ActivationStatus.ACTIVE.name, row.status)

        val again = DeviceRepository(context)
        // lastCheckedAt is taken from the row because it may differ after the update. Every other
        // field must equal the first credentials.
        assertEquals(first.copy(status = ActivationStatus.ACTIVE, lastCheckedAt = row.lastCheckedAt),
            again.getOrCreateDeviceCredentials())
        // first() takes the flow's current value.
        assertEquals(ActivationStatus.ACTIVE, again.observeDeviceCredentials().first()?.status)
    }

    @Test
    fun favoritesAndProtectionsAreStoredAndRemovedByTheirIds() = runBlocking {
        val repository = DeviceRepository(context)
        repository.addFavorite(listId, "VOD", "55")
        repository.addFavorite(listId, "LIVE", "7")
        // Favorite ids join the list id, type and content id with underscores, so removing with
        // the same three values finds the row.
        assertEquals(listOf("${listId}_VOD_55"), repository.getFavorites(listId, "VOD").map { it.id })
        repository.removeFavorite(listId, "VOD", "55")
        assertTrue(repository.getFavorites(listId, "VOD").isEmpty())
        // Removing VOD 55 leaves the LIVE favorite in place.
        assertEquals(1, repository.getFavorites(listId, "LIVE").size)

        repository.addParentalProtection(listId, "CATEGORY", "LIVE", "12")
        // Protection ids place the protected kind before the type and the id.
        assertEquals(listOf("${listId}_CATEGORY_LIVE_12"), repository.getParentalProtections(listId).map { it.id })
        repository.removeParentalProtection(listId, "CATEGORY", "LIVE", "12")
        assertTrue(repository.getParentalProtections(listId).isEmpty())
    }

    @Test
    fun seriesProgressIsReadBackAndOnlyUnfinishedItemsContinue() = runBlocking {
        val repository = DeviceRepository(context)
        fun progress(episode: String, position: Long, completed: Boolean, updatedAt: Long) = SeriesProgressEntity(
            episodeId = episode, seriesId = "900", seasonNum = 1, episodeNum = episode.toInt(),
            positionMs = position, durationMs = 60_000, completed = completed, updatedAt = updatedAt,
            progressKey = "${listId}_$episode", listId = listId, contentType = "SERIES", contentId = "900"
        )
        repository.saveSeriesProgress(progress("1", 60_000, completed = true, updatedAt = 1))
        repository.saveSeriesProgress(progress("2", 30_000, completed = false, updatedAt = 2))
        // This save has the same progressKey as the one before it, so it replaces that row instead
        // of adding a new one.
        repository.saveSeriesProgress(progress("2", 45_000, completed = false, updatedAt = 3))

        val saved = repository.getSeriesProgress(listId, "900")
        // Sorted by newest updatedAt first: episode 2 (updated at 3) comes before episode 1
        // (updated at 1), holding episode 2's latest position of 45 000.
        assertEquals(listOf("2" to 45_000L, "1" to 60_000L), saved.map { it.episodeId to it.positionMs })
        // Episode 1 is completed, so only episode 2 continues.
        assertEquals(listOf("2"), repository.getContinueWatching(listId).map { it.episodeId })
    }
}
