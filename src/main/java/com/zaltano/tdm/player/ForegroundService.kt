/*
 * Runs as a sticky foreground service that keeps the app's activity in front. onCreate starts a
 * single-threaded scheduler that checks right away, and then 60 seconds after each check ends,
 * whether the app's process is foreground or visible. If it is not, the service moves the app's
 * first task to the front or restarts MainActivity. onStartCommand promotes the service with an
 * ongoing low-importance notification, and onDestroy stops the scheduler.
 */
package com.zaltano.tdm.player

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class ForegroundService : Service() {

    private lateinit var scheduler: ScheduledExecutorService
    private val tag = "TDM Service"
    val checkIntervalSeconds: Long = 60

    override fun onCreate() {
        super.onCreate()
        // A single thread means checks and restarts never overlap, and scheduleWithFixedDelay
        // waits the full interval after each run finishes.
        scheduler = Executors.newSingleThreadScheduledExecutor()
        scheduler.scheduleWithFixedDelay(
            {
                if (!isInForeground())
                    toForeground()
            },
            0,
            checkIntervalSeconds,
            TimeUnit.SECONDS
        )
        // Called here only to register the notification channel; the returned notification is
        // discarded.
        createNotification()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!scheduler.isShutdown)
            scheduler.shutdownNow()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(1, createNotification())
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "TdmServiceChannel"
    }

    private fun createNotification(): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID, "TDM Service", NotificationManager.IMPORTANCE_LOW
            )
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                serviceChannel
            )
        }

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("TDM Signage")
            .setContentText("Making your content shine")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
    }

    fun isInForeground(): Boolean {
        try {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // A null process list counts as not in the foreground, which leads to a move to front
            // or a restart.
            val appProcesses = am.runningAppProcesses ?: return false
            for (appProcess in appProcesses) {
                if (appProcess.processName == packageName
                    && (
                            appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                    || appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                            )
                ) {
                    return true
                }
            }
            Log.w(tag, "TDM Signage is not in foreground.")
            return false
        } catch (e: NullPointerException) {
            // If the process list cannot be read, assume the app is in the foreground.
            return true
        }
    }

    fun toForeground() {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val tasks = am.appTasks
        // Only the first app task is moved; with no tasks, or if moving throws, the app is
        // relaunched instead.
        if (tasks.isNotEmpty()) {
            try {
                Log.i(tag, "Trying to send TDM Signage to foreground (move to front).")
                tasks[0].moveToFront()
            } catch (ex: Exception) {
                Log.e(tag, "Failed to send TDM Signage to foreground (move to front).", ex)
                restartApp()
            }
        } else {
            restartApp()
        }
    }

    fun restartApp() {
        Log.i(tag, "Restarting application")
        val mainActivityIntent = Intent(this, MainActivity::class.java)
        // NEW_TASK is needed to start an activity from a service context, and CLEAR_TASK removes
        // any existing task so MainActivity starts fresh.
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(mainActivityIntent)
    }
}
