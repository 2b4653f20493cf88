/*
 * Lists the apps that have a launcher entry, leaving out this app itself, as SelectableApp values
 * with a label and an icon image. The work runs on the IO dispatcher. Launcher activities are
 * resolved, then each activity's label and icon are loaded. The list is reduced to one entry per
 * package and sorted by label, ignoring case. Icons are drawn into bitmaps by the private Drawable
 * extension.
 */
package com.meldavel.zumoblock.repository

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.compose.ui.graphics.asImageBitmap
import com.meldavel.zumoblock.model.SelectableApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AppRepository {
    suspend fun getInstalledLauncherApps(context: Context): List<SelectableApp> = withContext(Dispatchers.IO) {
        val pm = context.packageManager
        val launchIntent = Intent(Intent.ACTION_MAIN, null).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        // From API 33 the flags must be passed as a ResolveInfoFlags object, and older releases
        // take the plain int overload.
        val resolveInfoList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.queryIntentActivities(launchIntent, PackageManager.ResolveInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            pm.queryIntentActivities(launchIntent, 0)
        }
        val ownPackage = context.packageName
        // An app with several launcher activities appears once, because distinctBy keeps the first
        // activity's label and icon.
        resolveInfoList.mapNotNull { info ->
            val packageName = info.activityInfo.packageName
            // Returning null drops the app's own package from the list.
            if (packageName == ownPackage) return@mapNotNull null
            val name = info.loadLabel(pm).toString()
            // If an icon fails to load, that app gets a null icon and the rest of the list still
            // loads.
            val icon = try { info.loadIcon(pm) } catch (_: Exception) { null }
            SelectableApp(packageName, name, icon?.toBitmap()?.asImageBitmap())
        }.distinctBy { it.packageName }.sortedBy { it.name.lowercase() }
    }

    private fun Drawable.toBitmap(): Bitmap {
        // A BitmapDrawable's existing bitmap is returned as is, without redrawing it.
        if (this is BitmapDrawable && bitmap != null) return bitmap
        // Drawables with no intrinsic size, such as a plain colour that reports -1, are drawn at
        // 48x48 pixels.
        val bitmap = Bitmap.createBitmap(
            if (intrinsicWidth > 0) intrinsicWidth else 48,
            if (intrinsicHeight > 0) intrinsicHeight else 48,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // Setting the bounds to the canvas size makes the drawable fill the whole bitmap.
        setBounds(0, 0, canvas.width, canvas.height)
        draw(canvas)
        return bitmap
    }
}
