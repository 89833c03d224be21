package com.example.evpwatch

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

const val EVPLAY = "com.example.evplayv2"

/** Runs a command through stubs/su, which the build puts first on PATH, and returns its output. */
fun su(vararg command: String): String {
    val process = ProcessBuilder("su", "0", *command).start()
    return process.inputStream.bufferedReader().readText().also { process.waitFor() }
}

@RunWith(RobolectricTestRunner::class)
class WatchdogServiceTest {
    private val heartbeat = File("/data/local/tmp/evplay_heartbeat")
    private val looper = shadowOf(Looper.getMainLooper())
    private val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications = shadowOf(manager)

    private fun evplayPid() = su("pgrep", "-f", "^$EVPLAY( |$)").trim()
    private fun notificationText() =
        notifications.getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun startWatchdog() =
        Robolectric.buildService(WatchdogService::class.java).create().startCommand(0, 1)

    @Before
    @After
    fun stopEVPlay() {
        su("am", "force-stop", EVPLAY)
        heartbeat.delete()
    }

    @Test
    fun startsInForegroundAndRelaunchesEVPlay() {
        val service = startWatchdog()
        assertEquals("EVP Watchdog", manager.getNotificationChannel("watchdog_channel").name)
        assertEquals(1, shadowOf(service.get()).lastForegroundNotificationId)
        val notification = notifications.getNotification(1)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
        assertEquals("EVPlay restarted", notificationText())
        assertTrue(evplayPid().isNotEmpty())

        looper.idleFor(Duration.ofSeconds(5))
        assertEquals("Monitoring EVPlay...", notificationText())
        assertTrue(WatchdogService.getTargetAppStatus() && WatchdogService.getTargetAppResponding())

        service.destroy()
        stopEVPlay()
        looper.idleFor(Duration.ofSeconds(5))
        assertEquals("", evplayPid())
    }

    @Test
    fun forceRestartsEVPlayWithStaleHeartbeat() {
        startWatchdog()
        val frozen = evplayPid()
        Thread.sleep(25_000) // past the grace period, which the service reads from the wall clock
        heartbeat.writeText("${System.currentTimeMillis() - 40_000}")
        looper.idleFor(Duration.ofSeconds(5))
        assertFalse(heartbeat.exists())
        val relaunched = evplayPid()
        assertTrue(relaunched.isNotEmpty())
        assertNotEquals(frozen, relaunched)
        assertEquals("EVPlay restarted", notificationText())
    }

    @Test
    fun unusableOrOutOfRangeHeartbeatCountsAsResponding() {
        startWatchdog()
        val running = evplayPid()
        Thread.sleep(25_000)
        val now = System.currentTimeMillis()
        for (content in listOf(null, "", "not a number", "${now - 7_200_000}", "${now + 60_000}")) {
            if (content == null) heartbeat.delete() else heartbeat.writeText(content)
            looper.idleFor(Duration.ofSeconds(5))
            assertTrue("heartbeat: $content", WatchdogService.getTargetAppResponding())
            assertEquals("heartbeat: $content", "Monitoring EVPlay...", notificationText())
        }
        assertEquals(running, evplayPid())
    }
}
