package com.zaltano.tdm.devicecontrol;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin that lets AndroidDeviceService lock the screen (res/xml/device_admin_receiver).
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
