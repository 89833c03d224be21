package com.example.evpwatch

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BootReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "BootReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "Received broadcast: ${intent.action}")

        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> {
                Log.d(TAG, "Boot completed - starting watchdog service")
                startWatchdogService(context)
            }
            Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_PACKAGE_REPLACED -> {
                // Check if EVP Watch itself was replaced
                val packageName = intent.dataString
                // MY_PACKAGE_REPLACED comes only to EVP Watch itself, with no data. A PACKAGE_REPLACED
                // restarts the service only when its data string contains "evpwatch", so updates to
                // other packages are ignored.
                if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED || packageName?.contains("evpwatch") == true) {
                    Log.d(TAG, "EVP Watch updated - restarting watchdog service")
                    startWatchdogService(context)
                }
            }
        }
    }

    private fun startWatchdogService(context: Context) {
        try {
            val serviceIntent = Intent(context, WatchdogService::class.java)
            // This service must call startForeground soon after this call, which WatchdogService
            // does in onStartCommand.
            context.startForegroundService(serviceIntent)
            Log.d(TAG, "Watchdog service start requested")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start watchdog service", e)
        }
    }
}
