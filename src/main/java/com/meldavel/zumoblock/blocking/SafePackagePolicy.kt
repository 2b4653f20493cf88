/*
 * Decides whether a package may be blocked: the name must be non-blank, in the given launcher set,
 * and not protected. Protection covers the app's own package, the supplied protected set, and a
 * fixed set of core system, settings, phone, emergency, permission, installer and cell-broadcast
 * packages. Those packages therefore stay unblockable even when they also appear in the launcher
 * set.
 */
package com.meldavel.zumoblock.blocking

class SafePackagePolicy(
    private val ownPackageName: String,
    private val launcherPackages: Set<String>,
    private val protectedPackages: Set<String>
) {
    /**
     * The protected check wins over launcher membership, so this app's own package returns false
     * even when it is in launcherPackages.
     */
    fun canBlock(packageName: String?): Boolean =
        !packageName.isNullOrBlank() &&
            packageName in launcherPackages &&
            !isProtected(packageName)

    /**
     * Null is never protected, while canBlock rejects null and blank names before this is reached.
     */
    fun isProtected(packageName: String?): Boolean =
        packageName != null && (
            ownPackageName == packageName ||
                packageName in protectedPackages ||
                packageName in CriticalPackages
            )

    companion object {
        private val CriticalPackages = setOf(
            "android",
            "com.android.settings",
            "com.android.systemui",
            "com.android.phone",
            "com.android.server.telecom",
            "com.android.dialer",
            "com.google.android.dialer",
            "com.android.emergency",
            "com.google.android.apps.safetyhub",
            "com.android.permissioncontroller",
            "com.google.android.permissioncontroller",
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "com.android.cellbroadcastreceiver",
            "com.google.android.cellbroadcastreceiver",
            "com.android.cellbroadcastservice"
        )
    }
}
