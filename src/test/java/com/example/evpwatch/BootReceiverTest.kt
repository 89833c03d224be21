/*
 * Checks which intents make BootReceiver ask for WatchdogService. Each case calls onReceive
 * directly and reads the next start request recorded on the application's shadow.
 */
package com.example.evpwatch

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Parses data as a Uri only when given. Returns the class name of the requested service, or
     * null when none was queued.
     */
    private fun startedBy(action: String, data: String?): String? {
        BootReceiver().onReceive(app, Intent(action, data?.let(Uri::parse)))
        return shadowOf(app).nextStartedService?.component?.className
    }

    @Test
    fun startsWatchdogAfterBootAndOwnUpdateOnly() {
        val watchdog = WatchdogService::class.java.name
        assertEquals(watchdog, startedBy(Intent.ACTION_BOOT_COMPLETED, null))
        assertEquals(watchdog, startedBy(Intent.ACTION_MY_PACKAGE_REPLACED, null))
        assertEquals(watchdog, startedBy(Intent.ACTION_PACKAGE_REPLACED, "package:com.example.evpwatch"))
        // A replaced package other than this app's own must start nothing.
        assertNull(startedBy(Intent.ACTION_PACKAGE_REPLACED, "package:com.example.other"))
    }
}
