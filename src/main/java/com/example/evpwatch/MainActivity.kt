/*
 * Starts WatchdogService when created and shows a screen with the app name, a logo and a status
 * line. While the screen is resumed, a runnable on the main looper rewrites that line every 5
 * seconds from WatchdogService's static status getters. onResume starts this loop and onPause
 * stops it.
 */
package com.example.evpwatch

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class MainActivity : Activity() {
    companion object {
        private const val REFRESH_INTERVAL_MS = 5000L
    }

    /**
     * Bound to the main looper, so the runnable runs on the UI thread and may change statusText.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set in onCreate, which runs before onResume posts the first refresh. Tests read it through
     * internal access.
     */
    internal lateinit var statusText: TextView
    private val refreshRunnable = object : Runnable {
        override fun run() {
            updateStatus()
            // Refreshes as often as WatchdogService checks, while the screen is shown
            handler.postDelayed(this, REFRESH_INTERVAL_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startForegroundService(Intent(this, WatchdogService::class.java))

        val title = TextView(this).apply {
            setText(R.string.app_name)
            setTextColor(getColor(R.color.evplay_orange))
            textSize = 28f
        }
        val logo = ImageView(this).apply { setImageResource(R.drawable.case_logo1) }
        statusText = TextView(this).apply {
            setTextColor(getColor(R.color.light_gray))
            textSize = 18f
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(title)
            addView(logo)
            addView(statusText)
        })
    }

    override fun onResume() {
        super.onResume()
        // Posting, not calling, runs the first refresh on the next loop pass. Each run then
        // re-posts itself.
        handler.post(refreshRunnable)
    }

    override fun onPause() {
        super.onPause()
        // Removes the one pending run. A second onResume without this would start a second chain.
        handler.removeCallbacks(refreshRunnable)
    }

    private fun updateStatus() {
        // For example, status false and responding true give "EVPlay running: no, responding:
        // yes".
        val running = if (WatchdogService.getTargetAppStatus()) "yes" else "no"
        val responding = if (WatchdogService.getTargetAppResponding()) "yes" else "no"
        statusText.text = "EVPlay running: $running, responding: $responding"
    }
}
