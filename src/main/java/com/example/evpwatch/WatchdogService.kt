/*
 * Runs a foreground service that checks every five seconds, on its own background thread, whether
 * the target package is running and whether its heartbeat file was updated recently, using root
 * shell commands. If the app is gone it restarts it; if the heartbeat is stale it force-stops and
 * then restarts it. Each start command posts a repeating runnable that calls checkTargetApp, which
 * chooses between restartTargetApp, forceRestartTargetApp and a plain status update. Every outcome
 * replaces the one ongoing notification, and the last result is kept in companion flags read
 * through the two getters. onStartCommand must run first, since it calls startForeground and posts
 * the loop; onDestroy cancels the loop and quits the thread.
 */
package com.example.evpwatch

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

class WatchdogService : Service() {
    companion object {
        private const val TAG = "WatchdogService"
        private const val TARGET_PACKAGE = "com.example.evplayv2"
        /**
         * The delay is posted after each check ends, so the real gap is five seconds plus the
         * check's own time, which can include a two-second sleep and several su calls.
         */
        private const val CHECK_INTERVAL_MS = 5000L
        /**
         * A heartbeat aged 30,000 ms still counts as responding; 30,001 ms does not.
         */
        private const val HEARTBEAT_TIMEOUT_MS = 30000L
        /**
         * Measured from serviceStartTime, so for the first 25 seconds of each service instance
         * only a missing process triggers action.
         */
        private const val BOOT_GRACE_PERIOD_MS = 25000L
        /**
         * One hour; checkHeartbeat returns true for anything older instead of treating it as
         * frozen.
         */
        private const val HEARTBEAT_MAX_AGE_MS = 3600000L
        private const val HEARTBEAT_FILE = "/data/local/tmp/evplay_heartbeat"
        private const val NOTIFICATION_CHANNEL_ID = "watchdog_channel"
        /**
         * Shared by startForeground and updateNotification, so each status replaces the same
         * notification.
         */
        private const val NOTIFICATION_ID = 1

        /**
         * The flags are written by the check on the watchdog's own thread and read through the
         * getters.
         */
        @Volatile
        private var isTargetAppRunning = false

        /**
         * Kept in the companion so the values outlive a service instance within the process;
         * isAppRunningFallback returns the last running value when its lists show nothing.
         */
        @Volatile
        private var isTargetAppResponding = false

        fun getTargetAppStatus(): Boolean = isTargetAppRunning
        fun getTargetAppResponding(): Boolean = isTargetAppResponding
    }

    // The checks block on su calls and sleeps, so they run on their own thread, not the main one.
    private val handler = Handler(HandlerThread(TAG).apply { start() }.looper)
    /**
     * Held so startWatchdog and onDestroy can cancel the exact runnable that keeps reposting
     * itself.
     */
    private var watchdogRunnable: Runnable? = null
    /**
     * Set when the instance is constructed and never reset by later start commands.
     */
    private val serviceStartTime = System.currentTimeMillis()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        Log.d(TAG, "Watchdog service created")
    }

    /**
     * Runs on every start, including a sticky recreation where intent is null; the intent is never
     * read, so that case needs no handling.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "Watchdog service started - monitoring $TARGET_PACKAGE")

        // BootReceiver starts this service with startForegroundService, so startForeground must be
        // called here promptly or the system treats the start as failed.
        startForeground(NOTIFICATION_ID, createNotification("Monitoring EVPlay..."))
        startWatchdog()

        // Asks the system to recreate the service after it is killed, which runs onStartCommand
        // again and restarts the loop.
        return START_STICKY
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "EVP Watchdog",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Monitors EVPlay app status"
            setShowBadge(false)
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    private fun createNotification(status: String): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT lets every rebuilt notification reuse one
        // PendingIntent; FLAG_IMMUTABLE is required on Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle("EVP Watch")
            .setContentText(status)
            .setSmallIcon(android.R.drawable.ic_menu_info_details)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .build()
    }

    private fun startWatchdog() {
        // Stop a loop left from an earlier start so only one keeps running
        watchdogRunnable?.let { handler.removeCallbacks(it) }
        watchdogRunnable = object : Runnable {
            override fun run() {
                checkTargetApp()
                // Because each run reposts only after it finishes and one handler thread runs
                // them, checks never overlap.
                handler.postDelayed(this, CHECK_INTERVAL_MS)
            }
        }
        handler.post(watchdogRunnable!!)
    }

    private fun checkTargetApp() {
        try {
            val isRunning = isAppRunning(TARGET_PACKAGE)
            // When the app is not running, the heartbeat is skipped and responding is set true, so
            // the when below restarts the app rather than force-stopping it.
            val isResponding = if (isRunning) checkHeartbeat() else true

            // The flags are published before any restart, so the getters report the state that
            // caused the action, not its result.
            isTargetAppRunning = isRunning
            isTargetAppResponding = isResponding

            when {
                !isRunning -> {
                    Log.w(TAG, "$TARGET_PACKAGE not running - attempting restart")
                    updateNotification("EVPlay not running - restarting...")
                    restartTargetApp()
                }
                !isResponding -> {
                    Log.w(TAG, "$TARGET_PACKAGE frozen (heartbeat stale) - force restarting")
                    updateNotification("EVPlay frozen - force restarting...")
                    forceRestartTargetApp()
                }
                else -> {
                    Log.d(TAG, "Watchdog check passed - $TARGET_PACKAGE is running and responding")
                    updateNotification("Monitoring EVPlay...")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Watchdog check failed", e)
            // On any exception both flags go false and no restart is tried; the next run, five
            // seconds later, tries again.
            isTargetAppRunning = false
            isTargetAppResponding = false
            updateNotification("Watchdog error occurred")
        }
    }

    private fun isAppRunning(packageName: String): Boolean {
        try {
            val process = Runtime.getRuntime().exec(arrayOf("su", "0", "ps", "-A"))
            // The output is read to its end first, so a listing larger than the pipe can't stall ps
            val reader = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))
            val output = reader.use { it.readText() }

            // If ps has not finished within three seconds it is killed, and the ActivityManager
            // check decides instead.
            val completed = process.waitFor(3, TimeUnit.SECONDS)
            if (!completed) {
                Log.e(TAG, "Process check timed out")
                process.destroyForcibly()
                return isAppRunningFallback(packageName)
            }

            if (process.exitValue() != 0) {
                Log.e(TAG, "Process check failed with exit code: ${process.exitValue()}")
                return isAppRunningFallback(packageName)
            }

            // This is a substring match on the whole listing, so any process name containing the
            // package, such as one with a ":suffix", counts as running.
            val running = output.contains(packageName)
            if (running) {
                Log.d(TAG, "$packageName is running")
            } else {
                Log.d(TAG, "$packageName not running")
            }
            return running
        } catch (e: Exception) {
            Log.e(TAG, "Failed to check if app is running", e)
            return isAppRunningFallback(packageName)
        }
    }

    private fun isAppRunningFallback(packageName: String): Boolean {
        try {
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            activityManager.getRunningServices(100)?.forEach { service ->
                if (service.service.packageName == packageName) {
                    return true
                }
            }

            // Processes here are matched by exact name, unlike the substring match on the ps
            // output.
            activityManager.runningAppProcesses?.forEach { process ->
                if (process.processName == packageName) {
                    return true
                }
            }

            // Since Android 8 both lists hold only this app's own, so the last known status stands
            return isTargetAppRunning
        } catch (e: Exception) {
            Log.e(TAG, "Fallback detection failed", e)
            return false
        }
    }

    private fun restartTargetApp() {
        try {
            Log.d(TAG, "Restarting $TARGET_PACKAGE")

            // The exit code of each attempt decides whether the next one runs; 0 means success.
            var result = Runtime.getRuntime().exec(arrayOf("su", "0", "am", "start", "-n", "$TARGET_PACKAGE/com.example.evplayv1.MainActivity")).waitFor()

            if (result != 0) {
                Log.w(TAG, "Method 1 failed, trying monkey")
                result = Runtime.getRuntime().exec(arrayOf("su", "0", "monkey", "-p", TARGET_PACKAGE, "-c", "android.intent.category.LAUNCHER", "1")).waitFor()
            }

            if (result != 0) {
                Log.w(TAG, "Method 2 failed, trying pm")
                // The exit code of pm enable is ignored; only the result of the following am start
                // counts.
                Runtime.getRuntime().exec(arrayOf("su", "0", "pm", "enable", TARGET_PACKAGE)).waitFor()
                result = Runtime.getRuntime().exec(arrayOf("su", "0", "am", "start", "-a", "android.intent.action.MAIN", "-c", "android.intent.category.LAUNCHER", TARGET_PACKAGE)).waitFor()
            }

            // Only the last attempt's result is reported, and it overwrites the status set by
            // checkTargetApp.
            if (result == 0) {
                Log.d(TAG, "$TARGET_PACKAGE restart successful")
                updateNotification("EVPlay restarted")
            } else {
                Log.e(TAG, "All restart methods failed")
                updateNotification("Restart failed")
            }

        } catch (e: Exception) {
            Log.e(TAG, "Failed to restart $TARGET_PACKAGE", e)
            updateNotification("Error restarting EVPlay")
        }
    }

    private fun updateNotification(status: String) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, createNotification(status))
    }

    private fun checkHeartbeat(): Boolean {
        try {
            // For example, if the service started 10,000 ms ago, this returns true without reading
            // the file.
            if (System.currentTimeMillis() - serviceStartTime < BOOT_GRACE_PERIOD_MS) {
                Log.d(TAG, "Grace period active, skipping heartbeat check")
                return true
            }

            // A missing file, empty content, a non-number or a timestamp over an hour old all
            // return true, so only a readable timestamp between 30 seconds and an hour old forces
            // a restart.
            val checkExists = Runtime.getRuntime().exec(arrayOf("su", "0", "test", "-f", HEARTBEAT_FILE))
            if (checkExists.waitFor() != 0) {
                Log.d(TAG, "Heartbeat file does not exist")
                return true
            }

            val process = Runtime.getRuntime().exec(arrayOf("su", "0", "cat", HEARTBEAT_FILE))
            val reader = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))
            val content = reader.use { it.readText() }.trim()
            process.waitFor()

            if (content.isEmpty()) {
                Log.d(TAG, "Heartbeat file is empty")
                return true
            }

            val lastHeartbeat = content.toLongOrNull()
            if (lastHeartbeat == null) {
                Log.w(TAG, "Invalid heartbeat timestamp: $content")
                return true
            }

            // A value 45,000 ms before now gives an age under the hour but over 30,000, so the app
            // is reported frozen; a timestamp ahead of the clock gives a negative age and passes.
            val age = System.currentTimeMillis() - lastHeartbeat

            if (age > HEARTBEAT_MAX_AGE_MS) {
                Log.d(TAG, "Heartbeat too old (${age}ms), likely from previous boot")
                return true
            }

            val isResponding = age <= HEARTBEAT_TIMEOUT_MS
            Log.d(TAG, "Heartbeat check: ${age}ms ago, responding: $isResponding")
            return isResponding
        } catch (e: Exception) {
            Log.e(TAG, "Failed to check heartbeat", e)
            // Errors count as responding, so a failed read never kills the app.
            return true
        }
    }

    private fun forceRestartTargetApp() {
        try {
            Log.d(TAG, "Force killing $TARGET_PACKAGE")
            Runtime.getRuntime().exec(arrayOf("su", "0", "am", "force-stop", TARGET_PACKAGE)).waitFor()

            // This blocks the watchdog thread, so no other check runs during the pause.
            Thread.sleep(2000)

            // Deleting the stale file makes later checks return true until the app writes a new
            // timestamp; otherwise the old value would force another stop five seconds later.
            Runtime.getRuntime().exec(arrayOf("su", "0", "rm", "-f", HEARTBEAT_FILE)).waitFor()

            restartTargetApp()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to force restart $TARGET_PACKAGE", e)
            updateNotification("Force restart failed")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the pending repost first, so no check stays queued when the looper quits.
        watchdogRunnable?.let { handler.removeCallbacks(it) }
        // quitSafely lets messages already due finish, drops delayed ones and ends the
        // HandlerThread; a new instance creates its own thread.
        handler.looper.quitSafely()
        Log.d(TAG, "Watchdog service stopped")
    }

}
