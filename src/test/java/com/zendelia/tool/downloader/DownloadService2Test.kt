/*
 * Tests DownloadService2 under Robolectric against a local MockWebServer, binding it with a URL, a
 * file in a temporary folder and an expected size. A listener collects every update in updates,
 * and idleUntil alternates sleeping and idling the main looper until a condition holds or ten
 * seconds pass. The tests check file contents, the order and count of START, COMPLETED and ERROR
 * updates, and that unbinding stops delivery.
 */
package com.zendelia.tool.downloader

import android.content.Intent
import android.os.Looper
import java.io.File
import kotlin.random.Random
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class DownloadService2Test {
    @get:Rule
    val folder = TemporaryFolder()
    private val server = MockWebServer()
    private val updates = mutableListOf<DownloadProgress>()
    /**
     * The fixed seed gives the same 10,000 bytes on every run.
     */
    private val body = Random(7).nextBytes(10_000)
    private lateinit var file: File
    private lateinit var controller: ServiceController<DownloadService2>

    @After
    fun tearDown() = server.shutdown()

    private fun bind(url: String, size: Long): DownloadService2.DownloadBinder {
        file = folder.newFile()
        // Twenty thousand bytes of 1 let a test see whether the file was replaced, emptied or left
        // alone; reading back exactly the 10,000-byte body shows it was overwritten, not appended.
        file.writeBytes(ByteArray(20_000) { 1 })
        val intent = Intent(RuntimeEnvironment.getApplication(), DownloadService2::class.java)
            .putExtra("url", url)
            .putExtra("file_path", file.path)
            .putExtra("size", size)
        controller = Robolectric.buildService(DownloadService2::class.java, intent).create()
        val binder = controller.get().onBind(intent) as DownloadService2.DownloadBinder
        binder.getService().setProgressListener(object : DownloadService2.ProgressListener {
            override fun onProgress(progress: DownloadProgress) {
                updates += progress
            }
        })
        return binder
    }

    private fun serveBody(): String {
        server.enqueue(MockResponse().setBody(Buffer().write(body)))
        return server.url("/file").toString()
    }

    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            // Sleeping first gives background work time to post before the looper is drained.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun downloadReplacesFileAndReportsRisingStartThenCompleted() {
        val url = serveBody()
        val binder = bind(url, body.size.toLong())
        idleUntil { updates.lastOrNull()?.state == DownloadState.COMPLETED }

        assertSame(controller.get(), binder.getService())
        assertArrayEquals(body, file.readBytes())
        // The final update is COMPLETED, so every earlier one must be START.
        val starts = updates.dropLast(1)
        assertTrue(starts.isNotEmpty() && starts.all { it.state == DownloadState.START })
        // The sorted distinct list equals the original only when current strictly rises: 0, 4096,
        // 10000 passes, 4096, 4096 fails.
        assertEquals(starts.map { it.current }.sorted().distinct(), starts.map { it.current })
        val size = body.size.toLong()
        assertEquals(
            DownloadProgress(url, DownloadState.COMPLETED, file.absolutePath, size, size),
            updates.last()
        )
    }

    @Test
    fun closedPortReportsOneError() {
        // Starting and then shutting down gives a URL whose port refuses connections.
        server.start()
        val url = server.url("/file").toString()
        server.shutdown()
        bind(url, 10)
        idleUntil { updates.isNotEmpty() }

        assertEquals(listOf(DownloadState.ERROR), updates.map { it.state })
        assertTrue(updates[0].message!!.startsWith("请求失败:"))
    }

    @Test
    fun emptyUrlLeavesEmptyFileAndReportsNothing() {
        bind("", 10)
        // One idle is enough since no update is expected; length 0 shows the 20,000 prefilled
        // bytes were still cleared.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(0, file.length())
        assertTrue(updates.isEmpty())
    }

    @Test
    fun unbindClearsListenerForQueuedUpdates() {
        bind(serveBody(), body.size.toLong())
        // Unbinding at once means updates queued during the download must be dropped, so progress
        // is polled through downloadedBytes rather than the listener.
        val service = controller.unbind().get()
        idleUntil { service.downloadedBytes == body.size.toLong() }
        // This flushes anything posted after the last byte was counted.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(updates.isEmpty())
    }

    @Test
    fun non200AnswerWritesNothingAndReportsOneError() {
        // A 404 must leave the file empty and give exactly one ERROR.
        server.enqueue(MockResponse().setResponseCode(404).setBody("missing"))
        bind(server.url("/file").toString(), 7)
        idleUntil { updates.isNotEmpty() }

        assertEquals(0, file.length())
        assertEquals(listOf(DownloadState.ERROR), updates.map { it.state })
    }

    @Test
    fun zeroSizeForwardsOnlyFirstStartAndCompleted() {
        // With size 0, only the first START and the final COMPLETED reach the listener, and the
        // final current still counts all 10,000 bytes.
        bind(serveBody(), 0)
        idleUntil { updates.lastOrNull()?.state == DownloadState.COMPLETED }

        assertEquals(listOf(DownloadState.START, DownloadState.COMPLETED), updates.map { it.state })
        assertEquals(body.size.toLong(), updates.last().current)
    }
}
