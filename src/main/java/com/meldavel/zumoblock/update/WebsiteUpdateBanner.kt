/*
 * Offers an in-app update from a website in a card whose content follows a single UpdateState.
 * Idle and Failed show a check button, and checkForUpdate compares the manifest's versionCode with
 * the installed one. Available offers a download; download writes the file and checks its hash to
 * reach Downloaded. Downloaded then either asks for the install-unknown-apps permission or opens
 * the installer through a FileProvider URI. The network steps run in withContext(Dispatchers.IO)
 * within the composition's coroutine scope, and their result replaces the state. fetch is the HTTP
 * helper both steps share.
 */
package com.meldavel.zumoblock.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.meldavel.zumoblock.R
import com.meldavel.zumoblock.ui.theme.darkSurface
import com.meldavel.zumoblock.ui.theme.electricCyan
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * The parsed manifest: url is already resolved against the manifest's own address, and sha256 is
 * the expected hex digest, compared without regard to case.
 */
private class UpdateInfo(val versionCode: Long, val versionName: String, val url: URL, val sha256: String)

/**
 * Each state maps to one branch of the card, and the check and download coroutines replace it
 * wholesale with the state they return.
 */
private sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object Current : UpdateState
    /**
     * Holds a string resource id, which stringResource resolves when the message is shown.
     */
    class Failed(@StringRes val message: Int) : UpdateState
    class Available(val update: UpdateInfo) : UpdateState
    class Downloading(val update: UpdateInfo) : UpdateState
    /**
     * Carries the file the hash check accepted, so the install button can build a content URI for
     * it.
     */
    class Downloaded(val update: UpdateInfo, val file: File) : UpdateState
}

/**
 * Checks the website's update manifest on request, downloads a newer package into
 * filesDir/updates/, verifies its SHA-256 and hands it to the system installer.
 */
@Composable
fun WebsiteUpdateBanner() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept with remember, not rememberSaveable, so the card starts again at Idle after the
    // activity is recreated.
    var state by remember { mutableStateOf<UpdateState>(UpdateState.Idle) }
    // Counts resumes, so the install permission below is re-read when the user comes back from
    // Settings.
    var resumes by remember { mutableIntStateOf(0) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { resumes++ }

    // Checking is set at once, which removes the check button so a second check can't start while
    // one runs; the coroutine's result, whatever it is, then replaces Checking.
    val check = {
        state = UpdateState.Checking
        scope.launch { state = withContext(Dispatchers.IO) { checkForUpdate(context) } }
    }

    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        shape = RoundedCornerShape(16.dp),
        color = darkSurface
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = stringResource(R.string.update_heading),
                color = electricCyan,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            // current is a local copy of state, so the branches can smart-cast it to Failed,
            // Available or Downloaded.
            when (val current = state) {
                UpdateState.Idle -> {
                    StatusText(stringResource(R.string.update_description))
                    TextButton(onClick = { check() }) { Text(stringResource(R.string.update_check_button)) }
                }
                UpdateState.Checking -> StatusText(stringResource(R.string.update_checking))
                UpdateState.Current -> StatusText(stringResource(R.string.update_check_current))
                // Every failure offers the check again, so the user can retry from the start.
                is UpdateState.Failed -> {
                    StatusText(stringResource(current.message))
                    TextButton(onClick = { check() }) { Text(stringResource(R.string.update_check_button)) }
                }
                is UpdateState.Available -> Button(onClick = {
                    state = UpdateState.Downloading(current.update)
                    scope.launch { state = withContext(Dispatchers.IO) { download(context, current.update) } }
                }) { Text(stringResource(R.string.update_button, current.update.versionName)) }
                is UpdateState.Downloading -> StatusText(stringResource(R.string.update_downloading))
                is UpdateState.Downloaded -> {
                    // minSdk is 26, so canRequestPackageInstalls always exists.
                    val canInstall = remember(resumes) {
                        // Keyed on resumes, so the permission is read again after each resume and
                        // stays cached between resumes.
                        context.packageManager.canRequestPackageInstalls()
                    }
                    if (!canInstall) {
                        StatusText(stringResource(R.string.update_permission_description))
                        TextButton(onClick = {
                            try {
                                // Opens the unknown-sources setting for this package only. Its
                                // result is not awaited; the permission check simply runs again on
                                // the next resume.
                                context.startActivity(
                                    Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:${context.packageName}")
                                    )
                                )
                            } catch (_: ActivityNotFoundException) {
                                // Without that Settings screen the update cannot be installed.
                                state = UpdateState.Failed(R.string.update_install_failed)
                            }
                        }) { Text(stringResource(R.string.update_permission_button)) }
                    } else {
                        StatusText(stringResource(R.string.update_ready, current.update.versionName))
                        Button(onClick = {
                            try {
                                // getUriForFile maps the file through the provider registered
                                // under UPDATE_AUTHORITY, and FLAG_GRANT_READ_URI_PERMISSION lets
                                // the installer read that URI.
                                val uri = FileProvider.getUriForFile(context, UPDATE_AUTHORITY, current.file)
                                // LocalContext is the activity, so no FLAG_ACTIVITY_NEW_TASK.
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW)
                                        .setDataAndType(uri, "application/vnd.android.package-archive")
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                )
                            } catch (_: RuntimeException) {
                                // ActivityNotFoundException when no installer handles the file,
                                // IllegalArgumentException if the provider can't map it.
                                state = UpdateState.Failed(R.string.update_install_failed)
                            }
                        }) { Text(stringResource(R.string.update_install_button)) }
                    }
                }
            }
        }
    }
}

/**
 * The shared style for the card's secondary lines, used by every state's message.
 */
@Composable
private fun StatusText(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * Must equal the authority of this app's FileProvider, or getUriForFile throws
 * IllegalArgumentException.
 */
private const val UPDATE_AUTHORITY = "com.meldavel.zumoblock.updates"

// Runs on the IO dispatcher.
private fun checkForUpdate(context: Context): UpdateState {
    // The website address is a setting, not fixed here: runs and tests point the app at another
    // site (such as the stand-in in stubs/) by writing this preference.
    val manifestUrl = context.getSharedPreferences("website_update", Context.MODE_PRIVATE)
        .getString("manifest_url", null) ?: "https://zumoblock.example.com/update.json"
    // Any IOException, including timeouts and the non-200 and non-http cases raised in fetch,
    // becomes the network-error state.
    val text = try {
        fetch(URL(manifestUrl)) { it.readBytes().decodeToString() }
    } catch (_: IOException) {
        return UpdateState.Failed(R.string.update_check_network_error)
    }
    val update = try {
        val json = JSONObject(text)
        // Relative to the manifest, so a static manifest works on any host and port.
        val url = URL(URL(manifestUrl), json.getString("url"))
        // Invalid JSON and missing keys throw JSONException from the constructor or the getters,
        // so an incomplete manifest becomes a manifest error rather than a crash.
        UpdateInfo(json.getLong("versionCode"), json.getString("versionName"), url, json.getString("sha256"))
    } catch (_: JSONException) {
        return UpdateState.Failed(R.string.update_check_manifest_error)
    } catch (_: MalformedURLException) {
        return UpdateState.Failed(R.string.update_check_manifest_error)
    }
    // PackageInfoCompat because PackageInfo.longVersionCode only exists from API 28 (minSdk 26).
    val installed = PackageInfoCompat.getLongVersionCode(
        context.packageManager.getPackageInfo(context.packageName, 0)
    )
    // Only a strictly higher versionCode counts as an update; an equal or lower one gives Current.
    return if (update.versionCode > installed) UpdateState.Available(update) else UpdateState.Current
}

// Runs on the IO dispatcher.
private fun download(context: Context, update: UpdateInfo): UpdateState {
    // A fixed name inside the folder res/xml/update_file_paths.xml exposes, so the website never
    // chooses the path; each download replaces the previous one.
    val file = File(File(context.filesDir, "updates"), "zumoblock-update.apk")
    // The DigestInputStream feeds this digest as bytes are copied, so the hash covers exactly the
    // bytes written to the file.
    val digest = MessageDigest.getInstance("SHA-256")
    try {
        // A folder that can't be created shows up as a FileNotFoundException from outputStream,
        // which the IOException catch below handles.
        file.parentFile?.mkdirs()
        fetch(update.url) { input ->
            file.outputStream().use { DigestInputStream(input, digest).copyTo(it) }
        }
    } catch (_: IOException) {
        // Removes the partial file of a broken download, so no half-written package stays in
        // updates/.
        file.delete()
        return UpdateState.Failed(R.string.update_download_failed)
    }
    // Two lower-case hex digits per byte, 64 characters for SHA-256. A negative byte is printed as
    // its unsigned value, so -1 gives "ff".
    val actual = digest.digest().joinToString("") { "%02x".format(it) }
    // On a mismatch the file is deleted, so only a package whose hash matched reaches Downloaded.
    if (!actual.equals(update.sha256, ignoreCase = true)) {
        file.delete()
        return UpdateState.Failed(R.string.update_verification_failed)
    }
    return UpdateState.Downloaded(update, file)
}

/**
 * Opens one connection per call, with 10 s to connect and 30 s between reads, and passes the
 * response body to read.
 */
private fun <T> fetch(url: URL, read: (InputStream) -> T): T {
    // Only http(s); any other scheme would not give an HttpURLConnection.
    if (url.protocol != "http" && url.protocol != "https") throw IOException("Not an http(s) address: $url")
    val connection = url.openConnection() as HttpURLConnection
    connection.connectTimeout = 10_000
    connection.readTimeout = 30_000
    try {
        // A missing file or server error counts as a failed fetch, like no connection at all.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            throw IOException("HTTP ${connection.responseCode} for $url")
        }
        // read runs while the connection is open; use closes the stream and finally disconnects,
        // even when read throws.
        return connection.inputStream.use(read)
    } finally {
        connection.disconnect()
    }
}
