package com.zaltano.tdm.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Switch
import androidx.core.content.ContextCompat
import com.zaltano.tdm.devicecontrol.DeviceServiceProvider

/**
 * Shows the signage page given as the launching intent's data in a WebView, with the device
 * bridge added as "Android". The Back key opens the settings panel.
 */
class MainActivity : Activity() {

    private lateinit var webView: CustomWebView
    private lateinit var settings: View
    private lateinit var fileServer: FileServer
    private lateinit var memoryMonitor: MemoryMonitor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true

        // Port 0 takes any free port; FileServer.getUrl gives the one in use.
        fileServer = FileServer(0, this)
        memoryMonitor = MemoryMonitor(this)
        memoryMonitor.onLowMemory { webView.post { webView.reload() } }
        memoryMonitor.start()

        // Probing for the device service reaches out over the network, so it runs off the main
        // thread. The page loads once the bridge is added, so that its script finds it.
        Thread {
            val deviceService = try {
                DeviceServiceProvider.getDeviceService(this)
            } catch (e: Exception) {
                Log.e("MainActivity", "No device service found", e)
                null
            }
            runOnUiThread {
                if (deviceService != null)
                    webView.addJavascriptInterface(
                        WebAppInterface(this, deviceService, fileServer, webView), "Android"
                    )
                intent.dataString?.let { webView.loadUrl(it) }
            }
        }.start()

        settings = findViewById(R.id.settings)
        findViewById<View>(R.id.buttonBackToSignage).setOnClickListener {
            settings.visibility = View.GONE
        }
        findViewById<View>(R.id.buttonExitApp).setOnClickListener {
            stopService(Intent(this, ForegroundService::class.java))
            finish()
        }

        val preferences = getSharedPreferences("TDM_SETTINGS", Context.MODE_PRIVATE)
        val foregroundSwitch = findViewById<Switch>(R.id.foregroundSwitch)
        foregroundSwitch.isChecked = preferences.getBoolean("keepInForeground", false)
        if (foregroundSwitch.isChecked)
            startForegroundService()
        foregroundSwitch.setOnCheckedChangeListener { _, isChecked ->
            preferences.edit().putBoolean("keepInForeground", isChecked).apply()
            if (isChecked)
                startForegroundService()
            else
                stopService(Intent(this, ForegroundService::class.java))
        }
    }

    private fun startForegroundService() {
        ContextCompat.startForegroundService(this, Intent(this, ForegroundService::class.java))
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            settings.visibility = View.VISIBLE
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        memoryMonitor.stop()
        fileServer.stop()
        super.onDestroy()
    }
}
