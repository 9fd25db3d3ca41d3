/*
 * Periodically samples system memory through ActivityManager and reports a low-memory state to a
 * registered callback. start takes one logged reading right away, then schedules a Timer task that
 * first runs after five minutes and then every minute. The task's first run is stored as the
 * baseline, and only later runs invoke the callback when the system reports low memory. The
 * baseline and latest readings sit in volatile fields, so isLowMemory and usageHasIncreased can
 * read them from other threads. Any failure to reach ActivityManager cancels the timer.
 */
package com.zaltano.tdm.player

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class MemoryMonitor public constructor(context: Context) {

    /**
     * Held weakly so the monitor does not keep the context alive; once the context is collected,
     * memoryInfo throws and monitoring stops.
     */
    private val mContextRef: WeakReference<Context> = WeakReference(context)
    /**
     * A non-daemon timer thread, so it keeps running until stop cancels it.
     */
    private val mTimer: Timer = Timer("MemoryMonitor", false)

    @Volatile
    private var initialMemoryInfo: ActivityManager.MemoryInfo? = null
    @Volatile
    private var latestMemoryInfo: ActivityManager.MemoryInfo? = null

    private var mCallback: (() -> Unit)? = null

    /**
     * Uses decimal units and strict comparisons, so 1_500_000 gives "1.50 MB" while exactly 1000
     * stays "1000 B"; the decimal separator follows the default locale.
     */
    private fun formatNumberOfBytes(num: Long): String {
        return when {
            abs(num) > 1.0e12 -> String.format("%.2f TB", num / 1.0e12)
            abs(num) > 1.0e9 -> String.format("%.2f GB", num / 1.0e9)
            abs(num) > 1.0e6 -> String.format("%.2f MB", num / 1.0e6)
            abs(num) > 1.0e3 -> String.format("%.2f kB", num / 1.0e3)
            else -> "$num B"
        }
    }

    public fun onLowMemory(callback: () -> Unit) {
        // Only one callback is kept, and a later call replaces it; it runs on the timer thread.
        mCallback = callback
    }

    public fun start() {
        Log.i(
            "MemoryMonitor",
            "Starting memory monitor, will take a first stable measurement in 5 minutes, then every 1 minutes"
        )
        try {
            // Initial reading.
            val firstMemoryInfo = memoryInfo
            // This reading is only logged, not stored, so isLowMemory stays false until the first
            // scheduled run.
            if (firstMemoryInfo.lowMemory) {
                Log.w(
                    "MemoryMonitor",
                    "Initial measurement: ${formatNumberOfBytes(firstMemoryInfo.availMem)} of ${
                        formatNumberOfBytes(firstMemoryInfo.totalMem)
                    } system memory available, already running low!"
                )
            } else {
                Log.i(
                    "MemoryMonitor",
                    "Initial measurement: ${formatNumberOfBytes(firstMemoryInfo.availMem)} of ${
                        formatNumberOfBytes(firstMemoryInfo.totalMem)
                    } system memory available"
                )
            }
        } catch (e: IllegalStateException) {
            Log.w(
                "MemoryMonitor",
                "Could not get ActivityManager service, stopping",
                e
            )
            stop()
            return
        }

        // Monitoring settings
        val initialDelayMs = TimeUnit.MINUTES.toMillis(5)
        val regularIntervalMs = TimeUnit.MINUTES.toMillis(1)

        // Timer.schedule with a period measures each delay from the actual start of the previous
        // run, so a late run pushes back the ones after it.
        mTimer.schedule(object : TimerTask() {
            override fun run() {
                try {
                    val currentMemoryInfo = memoryInfo
                    // The first scheduled run becomes the baseline and never triggers the
                    // callback, even when memory is already low.
                    val firstMeasurementMode = initialMemoryInfo == null
                    if (firstMeasurementMode)
                        initialMemoryInfo = currentMemoryInfo
                    latestMemoryInfo = currentMemoryInfo
                    if (firstMeasurementMode) {
                        if (currentMemoryInfo.lowMemory) {
                            Log.w(
                                "MemoryMonitor",
                                "First stable measurement: ${
                                    formatNumberOfBytes(
                                        currentMemoryInfo.availMem
                                    )
                                } of ${
                                    formatNumberOfBytes(
                                        currentMemoryInfo.totalMem
                                    )
                                } system memory available, already running low!"
                            )
                        } else {
                            Log.i(
                                "MemoryMonitor",
                                "First stable measurement: ${
                                    formatNumberOfBytes(
                                        currentMemoryInfo.availMem
                                    )
                                } of ${
                                    formatNumberOfBytes(
                                        currentMemoryInfo.totalMem
                                    )
                                } system memory available"
                            )
                        }
                    } else {
                        if (currentMemoryInfo.lowMemory) {
                            Log.w(
                                "MemoryMonitor",
                                "${formatNumberOfBytes(currentMemoryInfo.availMem)} of ${
                                    formatNumberOfBytes(currentMemoryInfo.totalMem)
                                } system memory available, running low!"
                            )
                            // Invoked on every low reading, so it can fire once a minute for as
                            // long as memory stays low.
                            mCallback?.invoke()
                        } else {
                            Log.i(
                                "MemoryMonitor",
                                "${formatNumberOfBytes(currentMemoryInfo.availMem)} of ${
                                    formatNumberOfBytes(currentMemoryInfo.totalMem)
                                } system memory available"
                            )
                        }
                    }
                } catch (e: IllegalStateException) {
                    Log.w(
                        "MemoryMonitor",
                        "Could not get ActivityManager service, stopping",
                        e
                    )
                    // cancel ends the timer for good, so no further runs of this task take place.
                    stop()
                    return
                }
            }
        }, initialDelayMs, regularIntervalMs)
    }

    public fun stop() {
        mTimer.cancel()
        mTimer.purge()
    }

    @Suppress("unused")
    public fun usageHasIncreased(): Boolean {
        // Both readings are null before the first scheduled run, which makes the result false.
        val wasLowInitially = initialMemoryInfo?.lowMemory
        val isRunningLowNow = latestMemoryInfo?.lowMemory
        // True only when the baseline was not low and the latest reading is low; a baseline that
        // was already low never counts as an increase.
        return wasLowInitially == false && isRunningLowNow == true
    }


    public fun isLowMemory() = latestMemoryInfo?.lowMemory ?: false


    private val memoryInfo: ActivityManager.MemoryInfo
        get() {
            // Throws IllegalStateException when the context has been collected or the service is
            // not an ActivityManager; both callers catch it and stop.
            val activityManagerService = mContextRef.get()
                ?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: throw IllegalStateException("Required value was null.")
            // A fresh MemoryInfo on each read, so stored readings are not changed by later calls.
            val info = ActivityManager.MemoryInfo()
            activityManagerService.getMemoryInfo(info)
            return info
        }
}
