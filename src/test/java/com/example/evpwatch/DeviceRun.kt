package com.example.evpwatch

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/**
 * The start of EVP Watch here, run by the README's run command; a plain `mvn test` does not pick it
 * up. It does the system's part: delivers a broadcast to BootReceiver (BOOT_COMPLETED, or the
 * properties action and data), creates the service that is asked for, opens MainActivity and runs
 * the main looper in step with the wall clock for the property seconds, printing each new
 * notification text and status line.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceRun {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val start = System.currentTimeMillis()
    private var service: ServiceController<WatchdogService>? = null
    private var screen: MainActivity? = null
    private var shown = listOf<String?>(null, null)

    private fun show(line: String) = println(String.format("%7.1f s  %s", (System.currentTimeMillis() - start) / 1000.0, line))

    /** Prints the notification text and the screen's status line where they changed. */
    private fun report() {
        val lines = listOf(
            notifications.getNotification(1)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.let { "notification: $it" },
            screen?.let { "screen: ${it.statusText.text}" }
        )
        lines.filterIndexed { i, line -> line != null && line != shown[i] }.forEach { show(it!!) }
        shown = lines
    }

    private fun deliverStartRequest(from: String) {
        val intent = shadowOf(app).nextStartedService
        show("$from: ${if (intent == null) "no service started" else "WatchdogService started"}")
        if (intent != null) service = (service ?: Robolectric.buildService(WatchdogService::class.java, intent).create()).startCommand(0, 1)
        idleFor(0) // lets the service's first check finish on its thread
        report()
    }

    @Test
    fun run() {
        val broadcast = Intent(System.getProperty("action", Intent.ACTION_BOOT_COMPLETED), System.getProperty("data")?.let(Uri::parse))
        BootReceiver().onReceive(app, broadcast)
        deliverStartRequest("BootReceiver given ${broadcast.action} ${broadcast.data ?: "(no data)"}")
        screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        deliverStartRequest("MainActivity opened")

        var clock = System.currentTimeMillis()
        while (System.currentTimeMillis() - start < System.getProperty("seconds", "60").toLong() * 1000) {
            Thread.sleep(200)
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock))
            clock = now
            report()
        }
    }
}
