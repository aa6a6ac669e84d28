package com.caldenex.securebrowser

import android.app.admin.DeviceAdminReceiver

/**
 * Device admin component: once an administrator enables it (or makes the app device owner),
 * MainActivity can allow its package in lock task mode and pin itself.
 */
class KioskDeviceAdminReceiver : DeviceAdminReceiver()
