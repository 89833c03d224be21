package com.example.evpwatch

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun stopEVPlay() {
        su("am", "force-stop", EVPLAY)
    }

    @Test
    fun startsWatchdogAndShowsItsStatus() {
        stopEVPlay()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(screen).nextStartedService
        assertEquals(WatchdogService::class.java.name, request.component?.className)
        // The system creates the service asked for; its first check finds EVPlay not running
        val service = Robolectric.buildService(WatchdogService::class.java, request).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("EVPlay running: no, responding: yes", screen.statusText.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("EVPlay running: yes, responding: yes", screen.statusText.text.toString())
        service.destroy()
    }
}
