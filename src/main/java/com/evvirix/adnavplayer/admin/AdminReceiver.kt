package com.evvirix.adnavplayer.admin

import android.app.admin.DeviceAdminReceiver

// Empty device-admin receiver.
class AdminReceiver : DeviceAdminReceiver()
