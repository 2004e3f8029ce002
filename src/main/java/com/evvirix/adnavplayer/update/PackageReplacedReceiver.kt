/*
 * Handles only ACTION_MY_PACKAGE_REPLACED by starting MainActivity in a new task with CLEAR_TOP,
 * so an existing instance is brought forward rather than stacked. Any exception from the launch is
 * logged as a warning and swallowed.
 */
package com.evvirix.adnavplayer.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.evvirix.adnavplayer.MainActivity

/**
 * Пытается вернуть пользователя в [MainActivity] после замены пакета приложения.
 */
class PackageReplacedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        try {
            context.startActivity(Intent(context, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            })
            // This line is reached only if startActivity did not throw, so a blocked launch logs
            // the warning below instead.
            Log.i(TAG, "package replaced — relaunching MainActivity")
        } catch (e: Exception) {
            // система может запретить запуск Activity из фона
            Log.w(TAG, "relaunch after update blocked: ${e.message}")
        }
    }

    private companion object {
        const val TAG = "PackageReplacedReceiver"
    }
}
