/*
 * Runs an Android foreground service that hosts an embedded NanoHTTPD server on port 8080, so
 * devices on the same Wi‑Fi network can stream local video files. A bound client gets the service
 * through LocalBinder and calls startServing with file paths. That call makes the service
 * foreground, replaces the served list, starts the server once and publishes the server URL
 * through stateSubject. Each request names its file by the decimal hashCode of the path in a
 * "hash" parameter, and gets either the whole file or a 206 slice when a Range header is sent.
 * onCreate must run before startServing or stopServer, because it assigns server.
 */
package com.callevex.component.casting

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.lime.video.player.R
import com.callevex.util.Logger
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.math.BigInteger
import java.net.InetAddress
import java.net.UnknownHostException
import java.nio.ByteOrder
import io.reactivex.subjects.BehaviorSubject

class CastServer : Service() {
    private val tag = "CastServer"
    /**
     * Being a BehaviorSubject, it replays the last published URL to each new subscriber; only
     * startServing feeds it.
     */
    var stateSubject = BehaviorSubject.create<String>()
        private set
    private var binder: Binder? = null
    private var filePaths = ArrayList<String>()

    /**
     * The channel id set here must match the channel that startForegroundNotification creates on
     * Android O and later.
     */
    fun buildNotification(context: Context, title: String): Notification {
        return NotificationCompat.Builder(context, "float_player_cast")
                .setSmallIcon(R.drawable.ic_app_notification)
                .setContentTitle(title)
                .setSound(null)
                .setOngoing(true)
                .setChannelId("float_player_cast")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build()
    }

    fun findFileByHash(hash: String?): String? {
        // Compares String.hashCode() as a decimal string, so a path whose hashCode is -12345
        // matches "hash=-12345". A null hash matches nothing, and when two paths share a hash the
        // earlier one in the list wins.
        return filePaths.firstOrNull { it.hashCode().toString() == hash }
    }

    inner class LocalBinder : Binder() {
        fun getService(): CastServer = this@CastServer
    }

    /**
     * Paths from an earlier call stop being served because the list is cleared. The wasStarted
     * check keeps a second call from starting the server twice.
     */
    fun startServing(files: Array<String>) {
        startForegroundNotification()
        filePaths.clear()
        filePaths.addAll(files)
        if (!server.wasStarted()) {
            server.start()
        }
        // Publish the server URL to subscribers
        stateSubject.onNext(getServerUrl(this@CastServer))
    }

    /**
     * On O and later, any existing channel is deleted and created again so that its no-badge and
     * silent settings take effect. The same id, 94, is then used for startForeground.
     */
    fun startForegroundNotification() {
        val notification = buildNotification(this@CastServer, getString(R.string.casting))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(94)

            if (notificationManager.getNotificationChannel(notification.channelId) != null) {
                notificationManager.deleteNotificationChannel(notification.channelId)
            }

            val channel = NotificationChannel(notification.channelId,
                    "float_player_cast",
                    NotificationManager.IMPORTANCE_DEFAULT).apply {
                setShowBadge(false)
                setSound(null, null)
            }
            notificationManager.createNotificationChannel(channel)
            notificationManager.notify(94, notification)
        }

        startForeground(94, notification)
    }

    /**
     * Also reached from onDestroy, onTaskRemoved and the "stop" command, so it can run more than
     * once for one service.
     */
    fun stopServer() {
        Logger.log("CastVideoController stopServer")
        server.stop()
        stopSelf()
        stopForeground(true)
    }

    /**
     * Stays null until onCreate has created the LocalBinder.
     */
    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    lateinit var server: NanoHTTPD

    override fun onCreate() {
        super.onCreate()
        binder = LocalBinder()
        server = object : NanoHTTPD(8080) {
            override fun serve(session: IHTTPSession?): Response {
                try {
                    // NanoHTTPD stores header names in lower case, so the key is "range".
                    val range = session?.headers?.get("range")
                    // getValue throws when there is no "hash" parameter; the outer catch takes
                    // that, and the request falls through to super.serve.
                    val hash = session?.parameters?.getValue("hash")?.get(0)
                    val filePath = findFileByHash(hash)
                    return try {
                        range?.let {
                            serveRange(filePath, "video/mp4", range)
                        } ?: serveFile(filePath, "video/mp4")
                    } catch (e: IOException) {
                        Logger.log(e)
                        newFixedLengthResponse(Response.Status.NOT_FOUND,
                                "video/mp4", "File not found")
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
                // Reached only when a throwable other than IOException escaped the inner try.
                return super.serve(session)
            }

            private fun serveFile(filePath: String?, mimeType: String): Response {
                val content = FileInputStream(filePath)
                return newChunkedResponse(Response.Status.OK, mimeType, content)
            }

            private fun serveRange(filePath: String?, mimeType: String, range: String): Response {
                val file = File(filePath)
                // Example for a 1000-byte file: "bytes=0-" gives 0-999 with 1000 bytes,
                // "bytes=200-299" gives 100 bytes, and "bytes=-500" gives start 500 and end 999.
                val range = range.trim { it <= ' ' }
                // The first six characters are dropped on the assumption that the value starts
                // with "bytes=".
                val rangeValue = range.substring("bytes=".length)
                val fileLength = file.length()
                val start: Long
                var end: Long
                if (rangeValue.startsWith("-")) {
                    end = fileLength - 1
                    val offset = rangeValue.substring("-".length).toLong()
                    start = fileLength - offset
                } else {
                    // Trailing empty parts are dropped, so "200-" gives one element and end falls
                    // back to the last byte.
                    val range = rangeValue.split("-".toRegex()).dropLastWhile { it.isEmpty() }
                    start = range[0].toLong()
                    end = if (range.size > 1) {
                        range[1].toLong()
                    } else {
                        fileLength - 1
                    }
                }
                // Clamps an end past the file, for example "bytes=900-5000" on a 1000-byte file
                // gives 900-999.
                if (end > fileLength - 1) {
                    end = fileLength - 1
                }
                // A start beyond the end gives 416, for example "bytes=1200-" on a 1000-byte file
                // yields start 1200 and end 999.
                return if (start <= end) {
                    val fileInputStream = FileInputStream(file)
                    // Skipping moves the stream to start, and the fixed-length response then sends
                    // exactly contentLength bytes from that point.
                    fileInputStream.skip(start)
                    val contentLength = end - start + 1
                    newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mimeType, fileInputStream, contentLength).apply {
                        addHeader("Content-Length", "" + contentLength)
                        // For "bytes=200-299" on a 1000-byte file this gives "bytes 200-299/1000".
                        addHeader("Content-Range", "bytes $start-$end/$fileLength")
                        addHeader("Content-Type", mimeType)
                    }
                } else {
                    newChunkedResponse(Response.Status.RANGE_NOT_SATISFIABLE, mimeType, null)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        stopServer()
    }

    /**
     * "stop" is the only command handled. START_NOT_STICKY keeps the system from recreating the
     * service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            when (it.getStringExtra("cmd")) {
                "stop" -> {
                    Logger.log("CastVideoController CMD stop")
                    stopServer()
                }
            }
        }
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        stopServer()
    }

    companion object {
        /**
         * Stops the service by delivering the "stop" command through an intent, so callers need no
         * binding.
         */
        fun stop(context: Context) {
            val intent = Intent(context, CastServer::class.java)
            intent.putExtra("cmd", "stop")
            context.startService(intent)
        }

        /**
         * WifiManager gives the IPv4 address with the first octet in the low byte. On
         * little-endian hosts the bytes are reversed into network order. If the top bit is set,
         * the Int is negative, and toLong plus toByteArray still give exactly four bytes. With no
         * address, ipAddress is 0 and toByteArray yields one byte, so getByAddress throws and null
         * is returned.
         */
        fun getLocalIpAddress(context: Context): String? {
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            val ipInt = wifiInfo.ipAddress
            val intReversed = if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) Integer.reverseBytes(ipInt) else ipInt
            val byteArray = BigInteger.valueOf(intReversed.toLong()).toByteArray()
            return try {
                InetAddress.getByAddress(byteArray).hostAddress
            } catch (ex: UnknownHostException) {
                null
            }
        }

        fun getServerUrl(context: Context): String {
            // The port here must match the one passed to NanoHTTPD in onCreate.
            return "http://${getLocalIpAddress(context)}:8080"
        }
    }
}
