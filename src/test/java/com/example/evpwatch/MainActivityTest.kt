package com.example.evpwatch

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
        // The system creates the service asked for a second later, so the screen's refreshes at 5 s
        // and 10 s fall between its checks; its first check finds EVPlay not running
        idleFor(1)
        val service = Robolectric.buildService(WatchdogService::class.java, request).create().startCommand(0, 1)
        idleFor(4)
        assertEquals("EVPlay running: no, responding: yes", screen.statusText.text.toString())
        idleFor(5)
        assertEquals("EVPlay running: yes, responding: yes", screen.statusText.text.toString())
        service.destroy()
    }
}
