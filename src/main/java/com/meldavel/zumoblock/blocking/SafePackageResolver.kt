/*
 * Builds a SafePackagePolicy from what the PackageManager reports, running every query on the IO
 * dispatcher, so it must be called from a coroutine. It first collects packages with launcher
 * activities. It then gathers protected packages: handlers of home, several settings screens, this
 * app's details page, dial and emergency dial, plus installed input methods and the app itself.
 * Launcher packages are narrowed to non-persistent apps in the application uid range before both
 * sets go into the policy.
 */
package com.meldavel.zumoblock.blocking

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SafePackageResolver {
    suspend fun resolve(context: Context): SafePackagePolicy = withContext(Dispatchers.IO) {
        val pm = context.packageManager
        // A package with several launcher activities is listed once after toSet.
        val launcherPackages = pm.query(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
            .map { it.activityInfo.packageName }
            .toSet()

        val protectedIntents = buildList {
            add(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
            add(Intent(Settings.ACTION_SETTINGS))
            add(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            add(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
            add(Intent(Settings.ACTION_SECURITY_SETTINGS))
            add(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.packageName, null)
                )
            )
            add(Intent(Intent.ACTION_DIAL, Uri.parse("tel:")))
            add(Intent("android.intent.action.EMERGENCY_DIAL"))
        }
        // Seeded with the app's own package, which the policy also checks separately through
        // ownPackageName.
        val protectedPackages = mutableSetOf(context.packageName)
        protectedIntents.forEach { intent ->
            protectedPackages += pm.query(intent).map { it.activityInfo.packageName }
        }
        // Keyboards stay unblockable; if the service is missing, orEmpty adds nothing.
        protectedPackages += context.getSystemService(InputMethodManager::class.java)
            ?.inputMethodList
            ?.map { it.packageName }
            .orEmpty()

        // Keep only regular (non-system uid) apps that aren't persistent
        val candidates = launcherPackages.filter { packageName ->
            try {
                val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getApplicationInfo(
                        packageName,
                        PackageManager.ApplicationInfoFlags.of(0)
                    )
                } else {
                    @Suppress("DEPRECATION")
                    pm.getApplicationInfo(packageName, 0)
                }
                // uid % 100000 removes the Android user id, so apps in other profiles compare like
                // user 0; for example 1010123 % 100000 = 10123, which passes against
                // FIRST_APPLICATION_UID (10000). Infix and binds tighter than ==, so the flag test
                // reads (flags and FLAG_PERSISTENT) == 0.
                info.uid % 100000 >= Process.FIRST_APPLICATION_UID && info.flags and ApplicationInfo.FLAG_PERSISTENT == 0
            } catch (e: PackageManager.NameNotFoundException) {
                // A package uninstalled since the launcher query, or one that cannot be read, is
                // dropped rather than failing the whole resolve.
                false
            } catch (e: SecurityException) {
                false
            }
        }.toSet()

        SafePackagePolicy(
            ownPackageName = context.packageName,
            launcherPackages = candidates,
            protectedPackages = protectedPackages
        )
    }

    /**
     * Chooses the ResolveInfoFlags overload on API 33 and above and the deprecated int overload
     * below it, passing no flags in either case.
     */
    private fun PackageManager.query(intent: Intent): List<ResolveInfo> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            queryIntentActivities(intent, 0)
        }
}
