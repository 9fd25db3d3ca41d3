/*
 * Exposes device, network, audio, LED, input, button and screenshot controls to JavaScript in the
 * hosted WebView through methods marked @JavascriptInterface, returning primitives or JSON strings
 * built with Gson or string templates. Most hardware calls go to the injected DeviceService, while
 * power calls also fan out to externally registered devices kept in a lazily created list.
 * Downloads are delegated to FileServer, and LED calls go through LedControllerSingleton. Many
 * methods catch exceptions, log them and return null or false, so callers in the page must treat
 * those values as failure rather than real readings.
 */
package com.zaltano.tdm.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioManager
import android.os.Build
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import androidx.webkit.WebViewCompat
import com.zaltano.tdm.devicecontrol.AVInput
import com.zaltano.tdm.devicecontrol.Button
import com.zaltano.tdm.devicecontrol.DeviceBrand
import com.zaltano.tdm.devicecontrol.DeviceServiceProvider
import com.zaltano.tdm.devicecontrol.ExternalDevice
import com.zaltano.tdm.devicecontrol.deviceservices.DeviceService
import com.zaltano.tdm.devicecontrol.led.LedControllerSingleton
import com.zaltano.tdm.devicecontrol.led.NullLedController
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** Instantiate the interface and set the context.  */
class WebAppInterface(
    private val mContext: Context,
    private val mDeviceService: DeviceService,
    private val mFileServer: FileServer,
    private val mWebView: WebView
) {

    /**
     * Stays null until addExternalDevice first runs, so every reader null-checks it; entries are
     * unique by IP address because addExternalDevice updates a match instead of appending.
     */
    private var externalDevices: MutableList<ExternalDevice>? = null
    /**
     * Shared serializer for every JSON reply; field names of the serialized classes become the
     * JSON keys seen by the page.
     */
    private val gson = Gson()

    @JavascriptInterface
    fun simulateCrash() {
        // Loading is posted to the WebView's own thread because bridge calls do not arrive on the
        // UI thread, where WebView methods must be called.
        mWebView.post {
            mWebView.loadUrl("chrome://crash")
        }
    }

    @JavascriptInterface
    fun getDeviceType(): String = "Android"

    @JavascriptInterface
    fun showToast(toast: String) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show()
    }

    @JavascriptInterface
    fun setTdmCredentials(username: String, password: String, url: String, id: String) {
        // Stores all four values under one private preferences file that getMqttCredentials reads
        // back with the same keys.
        val sharedPref = mContext.getSharedPreferences("MQTT_CREDENTIALS", Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            putString("username", username)
            putString("url", url)
            putString("password", password)
            putString("id", id)
            // apply() writes asynchronously, so a read right afterwards in this process still sees
            // the new values from the in-memory copy.
            apply()
        }
    }

    @JavascriptInterface
    fun getMqttCredentials(): String? {
        val sharedPref = mContext.getSharedPreferences("MQTT_CREDENTIALS", Context.MODE_PRIVATE)
        val username = sharedPref.getString("username", null)
        val url = sharedPref.getString("url", null)
        val password = sharedPref.getString("password", null)
        val id = sharedPref.getString("id", null)

        // Returns JSON only when all four keys exist, e.g.
        // {"username":…,"url":…,"password":…,"id":…}; if any one was never saved the page receives
        // null.
        return if (username !== null && url !== null && password !== null && id !== null) {
            gson.toJson(TdmCredential(username, url, password, id))
        } else {
            null
        }
    }

    @JavascriptInterface
    fun setVolume(value: Int) {
        val am = mContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The value is an absolute index on the music stream, and FLAG_SHOW_UI makes the system
        // show its volume slider.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, value, AudioManager.FLAG_SHOW_UI)
    }

    @JavascriptInterface
    fun getVolume(): Int? {
        // Any failure reading the volume yields null, so the page cannot confuse an error with a
        // volume of 0.
        try {
            val am = mContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            return am.getStreamVolume(AudioManager.STREAM_MUSIC)
        } catch (e: Exception) {
            Log.i("WebAppInterface", "Error getting volume ${e.message}")
            return null
        }
    }

    @JavascriptInterface
    fun mute(mute: Boolean) {
        val am = mContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (mute) {
            // Mute and unmute go through adjustVolume, which picks the stream itself, while
            // getMuted queries the music stream explicitly.
            am.adjustVolume(AudioManager.ADJUST_MUTE, AudioManager.FLAG_SHOW_UI)
        } else {
            am.adjustVolume(AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_SHOW_UI)
        }
    }

    @JavascriptInterface
    fun getMuted(): Boolean? {
        try {
            val am = mContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            return am.isStreamMute(AudioManager.STREAM_MUSIC)
        } catch (e: Exception) {
            Log.i("WebAppInterface", "Error getting mute status ${e.message}")
            return null
        }
    }

    @JavascriptInterface
    fun getPowerStatus(): Boolean {
        // Only the first registered external device is asked; if the list is null, empty, or that
        // call throws, the answer falls through to the built-in device service.
        externalDevices?.let {
            if (it.isNotEmpty()) {
                try {
                    return DeviceServiceProvider.getDeviceServiceForExternalDevice(it[0])
                        .powerStatus
                } catch (e: Exception) {
                    Log.i("WebAppInterface", "Error during getting power status for external device ${e.message}")
                }
            }
        }

        // Unlike the external path, an exception here is not caught and reaches the JavaScript
        // caller.
        return mDeviceService.powerStatus
    }

    @JavascriptInterface
    fun setPowerStatus(status: Boolean) {
        // Each external device is set independently, so one failing device is logged and does not
        // stop the others or the built-in display.
        externalDevices?.forEach {
            try {
                DeviceServiceProvider.getDeviceServiceForExternalDevice(it).powerStatus = status
            } catch (e: Exception) {
                Log.i("WebAppInterface", "Error during setting power status for external device ${e.message}")
            }
        }

        try {
            mDeviceService.powerStatus = status
        } catch (e: Exception) {
            Log.i("WebAppInterface", "Error during setting power status ${e.message}")
        }
    }

    @JavascriptInterface
    fun reboot(): Boolean {
        try {
            // True means reboot() returned without throwing, not that the device has restarted.
            mDeviceService.reboot()
            return true
        } catch (e: Exception) {
            Log.i("WebAppInterface", "Error during reboot ${e.message}")
            return false
        }
    }

    @JavascriptInterface
    fun setLedsGreen() = LedControllerSingleton.get(mContext).setGreen()

    @JavascriptInterface
    fun setLedsRed() = LedControllerSingleton.get(mContext).setRed()

    @JavascriptInterface
    fun turnLedsOff() = LedControllerSingleton.get(mContext).turnOff()

    @JavascriptInterface
    fun setLeds(r: Int, g: Int, b: Int) = LedControllerSingleton.get(mContext).setColor(r, g, b)

    @JavascriptInterface
    fun getStatusLedCapabilities(): String {
        val ledController = LedControllerSingleton.get(mContext)
        // Builds the JSON by hand: a NullLedController reports {"leds":false, …}, while fullColor
        // always comes from the controller's own supportsFullColor().
        return """{"leds":${ledController !is NullLedController}, "fullColor":${ledController.supportsFullColor()}}"""
    }

    // ---------------
    // Downloads
    // ---------------

    @JavascriptInterface
    fun startFileDownload(fileUri: String, url: String, headersJson: String) {
        val headers = HashMap<String, String>()

        // headersJson must be a JSON object such as {"Authorization":"x"}; malformed text throws
        // here before any download starts.
        val jsonObject = JSONObject(headersJson)
        jsonObject.keys().forEach {
            headers[it] = jsonObject.getString(it)
        }

        // Progress and the served URL are later looked up by the same fileUri key passed here.
        mFileServer.download(fileUri, url, headers)
    }

    @JavascriptInterface
    fun getFileDownloadProgress(fileUri: String): String = mFileServer.getDownloadProgress(fileUri)

    @JavascriptInterface
    fun getFileUrl(fileUri: String): String? = mFileServer.getUrl(fileUri)

    // ---------------
    // Device properties
    // ---------------

    @JavascriptInterface
    fun getAppVersion(): String? =
        mContext.packageManager.getPackageInfo(mContext.packageName, 0).versionName

    @JavascriptInterface
    fun getOsName(): String = "Android"

    @JavascriptInterface
    fun getOsVersion(): String = Build.VERSION.RELEASE

    @JavascriptInterface
    fun getBrowserName(): String = "Android WebView"

    @JavascriptInterface
    fun getBrowserVersion(): String? {
        try {
            // Returns null both when no WebView package is reported and when the lookup throws.
            val webViewPackage = WebViewCompat.getCurrentWebViewPackage(mContext)
            return webViewPackage?.versionName
        } catch (e: Exception) {
            Log.i("WebAppInterface", "Error getting WebView version ${e.message}")
            return null
        }
    }

    @JavascriptInterface
    fun getFirmwareVersion(): String = Build.DISPLAY

    @JavascriptInterface
    fun getDeviceBrand(): String = Build.BRAND

    @JavascriptInterface
    fun getDeviceModel(): String = Build.MODEL

    @JavascriptInterface
    fun getInternalIpAddress(): String? {
        // Takes the first non-loopback IPv4 address in enumeration order, so with several active
        // interfaces the result depends on that order.
        for (networkInterface in NetworkInterface.getNetworkInterfaces()) {
            for (inetAddress in networkInterface.inetAddresses) {
                if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                    return inetAddress.hostAddress
                }
            }
        }

        return null
    }

    @JavascriptInterface
    fun getExternalIpAddress(): String? {
        try {
            val url = URL("https://api.ipify.org")
            // Reads the whole response body as the public address; any network or parsing error
            // yields null instead of an exception.
            return url.readText()
        } catch (e: Exception) {
            return null
        }
    }

    @JavascriptInterface
    fun getMacAddress(): String? {
        for (networkInterface in NetworkInterface.getNetworkInterfaces()) {
            val macAddress = networkInterface.hardwareAddress
            if (macAddress != null) {
                // Uses the first interface that has a hardware address, formatting each byte as
                // two uppercase hex digits, e.g. bytes 0x0A and 0xFF give "0A:FF".
                return macAddress.joinToString(":") { byte -> "%02X".format(byte) }
            }
        }

        return null
    }

    // ---------------
    // Devices
    // ---------------

    @JavascriptInterface
    fun addExternalDevice(deviceBrand: Int, ipAddress: String) {

        // Creates the list on first use so that later calls can use !! on it.
        if (externalDevices === null) {
            externalDevices = mutableListOf()
        }
        val internalDeviceBrand = DeviceBrand.fromInt(deviceBrand)
        val foundDevice = externalDevices!!.find { externalDevice -> externalDevice.ipAddress == ipAddress }

        if (foundDevice != null) {
            foundDevice.deviceBrand = internalDeviceBrand
        } else {
            externalDevices!!.add(ExternalDevice(internalDeviceBrand, ipAddress))
        }
    }

    @JavascriptInterface
    fun removeExternalDevice(ipAddress: String) {
        externalDevices?.let {
            // Removes at most one entry; an unknown IP or a list that was never created is
            // ignored.
            val foundDevice = it.find { externalDevice -> externalDevice.ipAddress == ipAddress }
            if (foundDevice != null) {
                it.remove(foundDevice)
            }
        }
    }

    // ---------------
    // Inputs
    // ---------------

    private fun inputCodeToAvInput(input: Int): AVInput? {
        // Turns the page's numeric input code into an AVInput; codes outside these thirteen, such
        // as 11 to 17, give null.
        return when (input) {
            0 -> AVInput.HDMI_1
            1 -> AVInput.HDMI_2
            2 -> AVInput.HDMI_3
            3 -> AVInput.HDMI_4
            4 -> AVInput.AV_1
            5 -> AVInput.AV_2
            6 -> AVInput.PC_DVI
            7 -> AVInput.PC_DSUB
            8 -> AVInput.VIDEO
            9 -> AVInput.SVIDEO
            10 -> AVInput.NO_INPUT
            18 -> AVInput.DISPLAY_PORT_1
            19 -> AVInput.DISPLAY_PORT_2
            else -> null
        }
    }

    /**
     * Reverse of inputCodeToAvInput, except that several DVI variants all collapse to 6 and any
     * AVInput not listed here is reported as 16.
     */
    private fun avInputToInputCode(avInput: AVInput): Int {
        return when (avInput) {
            AVInput.HDMI_1 -> 0
            AVInput.HDMI_2 -> 1
            AVInput.HDMI_3 -> 2
            AVInput.HDMI_4 -> 3
            AVInput.AV_1 -> 4
            AVInput.AV_2 -> 5
            AVInput.PC_DVI -> 6
            // CARD_DVI_D and DVI_D share code 6 with PC_DVI, so setting 6 always selects PC_DVI.
            AVInput.CARD_DVI_D -> 6
            AVInput.DVI_D -> 6
            AVInput.PC_DSUB -> 7
            AVInput.VIDEO -> 8
            AVInput.SVIDEO -> 9
            AVInput.NO_INPUT -> 10
            AVInput.DISPLAY_PORT_1 -> 18
            AVInput.DISPLAY_PORT_2 -> 19
            else -> 16
        }
    }

    @JavascriptInterface
    fun getCurrentInput(): Int? {
        try {
            // Reads the current input from the device service and converts it with
            // avInputToInputCode; errors give null.
            return avInputToInputCode(mDeviceService.input)
        } catch (e: Exception) {
            Log.i("WebAppInterface", "Error getting current input ${e.message}")
            return null
        }
    }

    @JavascriptInterface
    fun setInput(input: Int): Boolean {
        val avInputToSet = inputCodeToAvInput(input)

        // Unknown codes return false without touching the device service.
        if (avInputToSet !== null) {
            try {
                mDeviceService.input = avInputToSet
                return true
            } catch (e: Exception) {
                Log.i("WebAppInterface", "Error setting input ${e.message}")
                return false
            }
        }

        return false
    }

    @JavascriptInterface
    fun getAvailableInputs(): String {
        // Maps every AVInput value and removes duplicates, so the three DVI variants appear once
        // as 6 and all unmapped values appear once as 16.
        return gson.toJson(AVInput.values().map { avInputToInputCode(it) }.distinct())
    }

    // ---------------
    // Buttons
    // ---------------

    private fun buttonCommandToButton(command: Int): Button? {
        // Codes 0 to 13 map to remote-control buttons; anything else is null and makes sendButton
        // return false.
        return when (command) {
            0 -> Button.HOME
            1 -> Button.BACK
            2 -> Button.UP
            3 -> Button.DOWN
            4 -> Button.RIGHT
            5 -> Button.LEFT
            6 -> Button.CONFIRM
            7 -> Button.CHANNEL_UP
            8 -> Button.CHANNEL_DOWN
            9 -> Button.MUTE
            10 -> Button.YELLOW
            11 -> Button.BLUE
            12 -> Button.RED
            13 -> Button.GREEN
            else -> null
        }
    }

    @JavascriptInterface
    fun sendButton(command: Int): Boolean {
        val buttonToPress = buttonCommandToButton(command)

        if (buttonToPress !== null) {
            try {
                // True only when pressButton returned without throwing.
                mDeviceService.pressButton(buttonToPress)
                return true
            } catch (e: Exception) {
                Log.i("WebAppInterface", "Error pressing button ${e.message}")
                return false
            }
        }

        return false
    }

    @JavascriptInterface
    fun getAvailableButtons(): String {
        // Kept in step with buttonCommandToButton, which accepts exactly the codes 0 through 13.
        val buttons = (0..13).toList()
        return gson.toJson(buttons)
    }

    @JavascriptInterface
    fun setChannel(channel: Int): Boolean {
        try {
            // The channel number is passed through unchanged; the return value reports only
            // whether an exception occurred.
            mDeviceService.setChannel(channel)
            return true
        } catch (e: Exception) {
            Log.i("WebAppInterface", "Error setting channel ${e.message}")
            return false
        }
    }

    @JavascriptInterface
    fun getScreenshot(): String? {
        // The capture must run on the WebView's thread, so this bridge thread blocks on the latch
        // until the posted task finishes or the timeout passes.
        val latch = CountDownLatch(1)
        var result: String? = null
        
        mWebView.post {
            try {
                // A WebView not yet laid out has width or height 0, which makes createBitmap
                // throw; the catch then leaves result null.
                val bitmap = Bitmap.createBitmap(mWebView.width, mWebView.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                mWebView.draw(canvas)
                
                val outputStream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                val byteArray = outputStream.toByteArray()
                
                // Produces a data URL the page can use directly as an image source; NO_WRAP keeps
                // the Base64 text on one line.
                result = "data:image/png;base64," + Base64.encodeToString(byteArray, Base64.NO_WRAP)
            } catch (e: Exception) {
                Log.i("WebAppInterface", "Error capturing screenshot ${e.message}")
            } finally {
                // Counting down in finally releases the waiting thread even when capture fails.
                latch.countDown()
            }
        }
        
        // If the UI thread does not finish within 5 seconds, null is returned and a later result
        // is discarded.
        latch.await(5, TimeUnit.SECONDS)
        return result
    }

    // ---------------
    // Capabilities
    // ---------------

    class Capability(val methodName: String)

    /**
     * Reports the supported method names as a JSON array of objects like
     * {"methodName":"getVolume"}, so the page can check a name before calling it.
     */
    @JavascriptInterface
    fun getCapabilities(): String {
        return gson.toJson(
            listOf(
                Capability("getDeviceType"),
                Capability("showToast"),
                Capability("setTdmCredentials"),
                Capability("getMqttCredentials"),
                Capability("setVolume"),
                Capability("getVolume"),
                Capability("mute"),
                Capability("getMuted"),
                Capability("getPowerStatus"),
                Capability("setPowerStatus"),
                Capability("reboot"),
                Capability("setLedsGreen"),
                Capability("setLedsRed"),
                Capability("turnLedsOff"),
                Capability("setLeds"),
                Capability("getStatusLedCapabilities"),
                Capability("getAppVersion"),
                Capability("getOsName"),
                Capability("getOsVersion"),
                Capability("getBrowserName"),
                Capability("getBrowserVersion"),
                Capability("getFirmwareVersion"),
                Capability("getDeviceBrand"),
                Capability("getDeviceModel"),
                Capability("getInternalIpAddress"),
                Capability("getExternalIpAddress"),
                Capability("getMacAddress"),
                Capability("addExternalDevice"),
                Capability("removeExternalDevice"),
                Capability("getCurrentInput"),
                Capability("setInput"),
                Capability("getAvailableInputs"),
                Capability("sendButton"),
                Capability("getAvailableButtons"),
                Capability("setChannel"),
                Capability("getScreenshot"),
            )
        )
    }

    /**
     * Its field names define the JSON keys returned by getMqttCredentials.
     */
    class TdmCredential(
        val username: String,
        val url: String,
        val password: String,
        val id: String
    ) {}
}
