/*
 * Tests WatchdogService against a real EVPlay process driven through the su stub. The service is
 * built under Robolectric and time is advanced with idleFor. Assertions read the foreground
 * notification, the service's static status getters and EVPlay's pid from pgrep. Tests simulate
 * responsiveness by writing a millisecond timestamp to the heartbeat file. Each test begins and
 * ends with EVPlay force-stopped and no heartbeat file.
 */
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
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Duration
import kotlin.system.measureTimeMillis

const val EVPLAY = "com.example.evplayv2"

/** Runs a command through stubs/su, which the build puts first on PATH, and returns its output. */
fun su(vararg command: String): String {
    val process = ProcessBuilder("su", "0", *command).start()
    // Reads all output before waitFor, so a large output cannot fill the pipe and stall the child.
    return process.inputStream.bufferedReader().readText().also { process.waitFor() }
}

/**
 * Runs the shadowed clock on a second at a time, each time waiting until the main looper and the
 * watchdog's thread have run what fell due; 0 only waits.
 */
fun idleFor(seconds: Int) {
    // The range is inclusive, so idleFor(5) makes six passes. The first pass only drains; the
    // other five each advance 1 s.
    for (second in 0..seconds) {
        if (second > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Drains every looper, including the watchdog's own thread, so checks that fell due have
        // finished.
        ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() }
    }
}

@RunWith(RobolectricTestRunner::class)
class WatchdogServiceTest {
    private val heartbeat = File("/data/local/tmp/evplay_heartbeat")
    private val looper = shadowOf(Looper.getMainLooper())
    private val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications = shadowOf(manager)

    /**
     * Matches only command lines that start with the package name followed by a space or their
     * end. Gives an empty string when no such process exists.
     */
    private fun evplayPid() = su("pgrep", "-f", "^$EVPLAY( |$)").trim()
    private fun notificationText() =
        notifications.getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    /**
     * idleFor(0) lets the service's first check complete before any assertion.
     */
    private fun startWatchdog() =
        Robolectric.buildService(WatchdogService::class.java).create().startCommand(0, 1).also { idleFor(0) }

    /**
     * Runs both before and after, so a failed test cannot leave EVPlay running or a heartbeat for
     * the next one.
     */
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
        // The first check found EVPlay stopped and relaunched it.
        assertTrue(evplayPid().isNotEmpty())

        idleFor(5)
        assertEquals("Monitoring EVPlay...", notificationText())
        assertTrue(WatchdogService.getTargetAppStatus() && WatchdogService.getTargetAppResponding())

        // With a process listing larger than the pipe, EVPlay is still seen running, then seen gone
        val crowd = List(20) { ProcessBuilder("sleep", "60", "0".repeat(4000)).start() }
        // Twenty processes with 4000-character arguments add about 80 000 bytes to the listing.
        idleFor(5)
        assertTrue(WatchdogService.getTargetAppStatus())
        su("am", "force-stop", EVPLAY)
        // The next check finds EVPlay gone and relaunches it.
        idleFor(5)
        crowd.forEach { it.destroy() }
        assertEquals("EVPlay restarted", notificationText())

        // Once destroyed, the service makes no more checks, so EVPlay stays stopped.
        service.destroy()
        stopEVPlay()
        idleFor(5)
        assertEquals("", evplayPid())
    }

    @Test
    fun forceRestartsEVPlayWithStaleHeartbeat() {
        startWatchdog()
        val frozen = evplayPid()
        Thread.sleep(25_000) // past the grace period, which the service reads from the wall clock
        // A timestamp 40 000 ms old must be treated as stale.
        heartbeat.writeText("${System.currentTimeMillis() - 40_000}")
        // The force restart sleeps and waits on su off the main looper, which stays free
        assertTrue(measureTimeMillis { looper.idleFor(Duration.ofSeconds(5)) } < 1000)
        // Waits for the restart on the watchdog's thread to finish.
        idleFor(0)
        assertFalse(heartbeat.exists())
        val relaunched = evplayPid()
        assertTrue(relaunched.isNotEmpty())
        // A different pid shows EVPlay was killed and started anew.
        assertNotEquals(frozen, relaunched)
        assertEquals("EVPlay restarted", notificationText())
    }

    @Test
    fun unusableOrOutOfRangeHeartbeatCountsAsResponding() {
        startWatchdog()
        val running = evplayPid()
        Thread.sleep(25_000)
        val now = System.currentTimeMillis()
        // Covers a missing file, empty text, non-numeric text, a time two hours old (7 200 000 ms)
        // and one a minute ahead.
        for (content in listOf(null, "", "not a number", "${now - 7_200_000}", "${now + 60_000}")) {
            if (content == null) heartbeat.delete() else heartbeat.writeText(content)
            idleFor(5)
            assertTrue("heartbeat: $content", WatchdogService.getTargetAppResponding())
            assertEquals("heartbeat: $content", "Monitoring EVPlay...", notificationText())
        }
        // An unchanged pid shows that none of these cases caused a restart.
        assertEquals(running, evplayPid())
    }
}
