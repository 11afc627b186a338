/*
 * Runs one download per binding: the binding Intent supplies the URL, target path and expected
 * size, and onBind starts the transfer at once. startDownload recreates the target file and
 * streams the response body through OkHttp on a background callback. Each result is posted as a
 * DownloadProgress message to a main-looper Handler. The handler forwards messages to the listener
 * set through DownloadBinder, passing on START updates only when they raise the stored progress
 * fraction. Messages arriving before setProgressListener, or after unbind clears the listener,
 * reach no one, so callers should bind, fetch the service from the binder, then set the listener.
 */
package com.zendelia.tool.downloader

import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class DownloadService2 : Service() {
    private var progressListener: ProgressListener? = null
    private lateinit var binder: DownloadBinder
    private var url: String? = null
    private var filePath: String? = null
    var file: File? = null
        private set
    /**
     * Byte offset used both as the Range start and as the file seek position, and advanced by
     * every chunk written.
     */
    var downloadedBytes = 0L
    private var fileSize: Long = 0L
    /**
     * Fraction last reported to the listener. The handler compares against it on the main thread
     * to skip updates that do not increase it.
     */
    var progress = 0f

    override fun onCreate() {
        super.onCreate()
        binder = DownloadBinder()
    }

    override fun onBind(intent: Intent): IBinder? {
        url = intent.getStringExtra("url")
        filePath = intent.getStringExtra("file_path")
        fileSize = intent.getLongExtra("size", 0)
        // Both string extras are force-unwrapped, so binding without "url" or "file_path" throws;
        // a missing "size" becomes 0.
        startDownload(url!!, filePath!!, fileSize)
        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Later messages are still handled, but with no listener they go nowhere.
        this.progressListener = null
        return super.onUnbind(intent)
    }

    inner class DownloadBinder : Binder() {
        fun getService(): DownloadService2 {
            return this@DownloadService2
        }
    }

    fun setProgressListener(listener: ProgressListener) {
        this.progressListener = listener
    }

    interface ProgressListener {
        fun onProgress(progress: DownloadProgress)
    }

    /**
     * Any existing file at filePath is deleted and recreated empty before the URL is checked, so
     * an empty URL leaves an empty file and sends no request.
     */
    private fun startDownload(url: String, filePath: String, size: Long) {
        progress = 0f
        file = File(filePath)
        try {
            if (file!!.exists()) {
                file!!.delete()
            }
            file!!.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        if (TextUtils.isEmpty(url)) {
            return
        }

        val client = OkHttpClient.Builder().build()
        val request = Request.Builder()
            .url(url)
            .header("Range", "bytes=$downloadedBytes-")
            .build()
        // enqueue runs the callbacks on OkHttp worker threads, so every result is handed to the
        // main thread through handler instead of calling the listener directly.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val message = Message()
                message.what = 24017
                message.obj =
                    DownloadProgress(url, DownloadState.ERROR, message = "请求失败:${e.message}")
                handler.sendMessage(message)
            }

            override fun onResponse(call: Call, response: Response) {
                // Only a 200 or 206 response is read; any other status is reported as ERROR.
                if (response.code == 200 || response.code == 206) {
                    var inputStream: InputStream? = null
                    var randomAccessFile: RandomAccessFile? = null
                    try {
                        inputStream = response.body!!.byteStream()
                        randomAccessFile = RandomAccessFile(file, "rw")
                        // Writing starts at the same offset named in the Range header.
                        randomAccessFile.seek(downloadedBytes) // 设置文件指针位置

                        val buffer = ByteArray(2048)
                        var len = inputStream.read(buffer)
                        // Each read of up to 2048 bytes sends one START message, which can mean
                        // many messages; the handler filters them.
                        while (len != -1) {
                            randomAccessFile.write(buffer, 0, len)
                            downloadedBytes += len
                            val message = Message()
                            message.what = 24017
                            message.obj = DownloadProgress(
                                url,
                                DownloadState.START,
                                file!!.absolutePath,
                                size,
                                downloadedBytes
                            )
                            handler.sendMessage(message)
                            len = inputStream.read(buffer)
                        }
                        val message = Message()
                        message.what = 24017
                        message.obj = DownloadProgress(
                            url,
                            DownloadState.COMPLETED,
                            file!!.absolutePath,
                            size,
                            downloadedBytes
                        )
                        handler.sendMessage(message)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        val message = Message()
                        message.what = 24017
                        message.obj =
                            DownloadProgress(url, DownloadState.ERROR, message = "请求失败")
                        handler.sendMessage(message)
                    } finally {
                        inputStream?.close()
                        randomAccessFile?.close()
                    }
                } else {
                    response.close()
                    // A non-success status takes the same ERROR path as a network failure, with
                    // the status code in the message.
                    onFailure(call, IOException("HTTP ${response.code}"))
                }
            }
        })
    }

    @SuppressLint("HandlerLeak")
    val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 24017) {
                val downloadProgress = msg.obj as DownloadProgress?
                if (downloadProgress != null) {
                    // COMPLETED and ERROR messages skip the fraction check and reach the listener
                    // whenever one is set.
                    if (downloadProgress.state == DownloadState.START) {
                        // For example, with total 1000 and current 250 this gives 0.25; the
                        // message is forwarded only if progress is below 0.25, and progress then
                        // becomes 0.25.
                        val newProgress =
                            downloadProgress.current * 1.0f / downloadProgress.total
                        if (newProgress > progress) {
                            Log.e(
                                "DownloadService2",
                                "current=" + downloadProgress.current + " total=" + downloadProgress.total
                            )
                            progressListener?.onProgress(downloadProgress)
                            progress = newProgress
                        }
                    } else
                        progressListener?.onProgress(downloadProgress)
                }
            }
        }
    }
}
