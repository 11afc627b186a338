/*
 * Runs a real download through DownloadService2 under Robolectric, taking url, file_path and size
 * from system properties and printing each progress update. It binds the service, registers a
 * listener, then idles the main looper until a non-START update arrives or thirty seconds pass,
 * and unbinds.
 */
package com.zendelia.tool.downloader

import android.content.Intent
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The binding client's part, under Robolectric as host:
// mvn test -Dtest=DownloadExample -Durl=... -Dfile_path=... -Dsize=...
@RunWith(RobolectricTestRunner::class)
class DownloadExample {
    @Test
    fun run() {
        val intent = Intent(RuntimeEnvironment.getApplication(), DownloadService2::class.java)
            .putExtra("url", System.getProperty("url", ""))
            .putExtra("file_path", System.getProperty("file_path"))
            .putExtra("size", System.getProperty("size", "0").toLong())
        val controller = Robolectric.buildService(DownloadService2::class.java, intent).create()
        val binder = controller.get().onBind(intent) as DownloadService2.DownloadBinder
        var done = false
        binder.getService().setProgressListener(object : DownloadService2.ProgressListener {
            override fun onProgress(progress: DownloadProgress) {
                println(progress)
                // Either COMPLETED or ERROR ends the wait loop.
                done = progress.state != DownloadState.START
            }
        })
        val deadline = System.currentTimeMillis() + 30_000
        while (!done && System.currentTimeMillis() < deadline) {
            // Listener calls reach this test only as the main looper is idled.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        controller.unbind()
    }
}
