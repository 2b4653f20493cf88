package com.meldavel.zumoblock.blocking

import android.content.ComponentName
import android.content.Context
import android.provider.Settings

object BlockingAccess {
    /**
     * True when accessibility is on and FocusAccessibilityService is in the system's list of
     * enabled services, which holds flattened component names separated by ':'.
     */
    fun isEnabled(context: Context): Boolean {
        val resolver = context.contentResolver
        if (Settings.Secure.getInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1) return false
        val service = ComponentName(context, FocusAccessibilityService::class.java)
        return Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            .orEmpty()
            .split(':')
            .any { ComponentName.unflattenFromString(it) == service }
    }
}
