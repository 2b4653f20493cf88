/*
 * Tests the update banner's full flow against a local HTTP server that serves a directory of
 * update files. Each test stores a manifest URL in the "website_update" preferences, presses the
 * check button, and waits for the banner's string resources, formatted with the offered version.
 * siteWith copies the shipped site into a temporary folder and edits its update.json, so each case
 * changes one manifest field. The cases cover a successful download and install intent, an
 * up-to-date version, a missing checksum, a wrong checksum, an unreachable server, and the install
 * permission round trip through Settings. Package install permission is controlled through
 * Robolectric's package manager shadow.
 */
package com.meldavel.zumoblock.update

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.meldavel.zumoblock.MainActivity
import com.meldavel.zumoblock.R
import com.meldavel.zumoblock.stubs.UpdateSite
import java.io.File
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Drives the banner through MainActivity against the stand-in website in stubs/. */
@RunWith(RobolectricTestRunner::class)
class WebsiteUpdateBannerTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Holds per-test copies of the site, which JUnit deletes when the test ends.
     */
    @get:Rule val temp = TemporaryFolder()

    /**
     * A relative path, resolved against the working directory of the test run.
     */
    private val shippedSite = File("stubs/update-site")
    /**
     * The location where the downloaded package is expected to land inside the app's files
     * directory.
     */
    private val updateFile get() = File(rule.activity.filesDir, "updates/zumoblock-update.apk")

    /**
     * Resolves resources with their format arguments, so the assertions follow the app's own
     * strings.
     */
    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)

    private fun waitFor(id: Int, vararg args: Any) {
        val wanted = text(id, *args)
        // Polls for up to 10 seconds, because check and download results appear only after network
        // work finishes.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(wanted).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun click(id: Int, vararg args: Any) = rule.onNodeWithText(text(id, *args)).performClick()

    private fun canInstall(allowed: Boolean) =
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(allowed)

    /** Points the banner at [manifestUrl] and presses the check button. */
    private fun checkAt(manifestUrl: String) {
        // commit writes synchronously, so the URL is stored before the click below starts the
        // check.
        rule.activity.getSharedPreferences("website_update", Context.MODE_PRIVATE)
            .edit().putString("manifest_url", manifestUrl).commit()
        click(R.string.update_check_button)
    }

    /** A copy of the shipped site whose manifest [edit] changed. */
    private fun siteWith(edit: JSONObject.() -> Unit): UpdateSite {
        val dir = temp.newFolder()
        // Copies into a fresh folder, so edits never touch the shipped files.
        shippedSite.copyRecursively(dir, overwrite = true)
        val manifest = File(dir, "update.json")
        // Parses the manifest, applies the edit to the JSON object, and writes it back over the
        // same file.
        manifest.writeText(JSONObject(manifest.readText()).apply(edit).toString())
        return UpdateSite(dir)
    }

    /** Checks [site] and downloads the offered version 1.1. */
    private fun downloadFrom(site: UpdateSite) {
        // site.url ends with a slash, so this forms the manifest's full address.
        checkAt(site.url + "update.json")
        waitFor(R.string.update_button, "1.1")
        click(R.string.update_button, "1.1")
    }

    @Test fun newerVersionIsDownloadedVerifiedAndHandedToInstaller() {
        // use stops the server when the block ends, even if an assertion fails.
        UpdateSite(shippedSite).use { site ->
            canInstall(true)
            downloadFrom(site)
            waitFor(R.string.update_ready, "1.1")
            // The downloaded file must match the shipped package byte for byte.
            assertTrue(updateFile.readBytes().contentEquals(File(shippedSite, "zumoblock-1.1.apk").readBytes()))
            click(R.string.update_install_button)
            // The install intent must carry the package MIME type, a content URI from the app's
            // update authority, and a read grant so the installer can open the file.
            val intent = shadowOf(rule.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("application/vnd.android.package-archive", intent.type)
            assertEquals("content", intent.data?.scheme)
            assertEquals("com.meldavel.zumoblock.updates", intent.data?.authority)
            assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
    }

    @Test fun sameVersionReadsAsCurrent() {
        // Sets versionCode to 1, which the test expects the banner to report as the current
        // version.
        siteWith { put("versionCode", 1) }.use { site ->
            checkAt(site.url + "update.json")
            waitFor(R.string.update_check_current)
        }
    }

    @Test fun manifestWithoutChecksumIsAManifestError() {
        siteWith { remove("sha256") }.use { site ->
            checkAt(site.url + "update.json")
            waitFor(R.string.update_check_manifest_error)
            // After a manifest error, the check button stays available for a retry.
            rule.onNodeWithText(text(R.string.update_check_button)).assertExists()
        }
    }

    @Test fun wrongChecksumReportsVerificationFailure() {
        siteWith { put("sha256", "0".repeat(64)) }.use { site ->
            downloadFrom(site)
            waitFor(R.string.update_verification_failed)
            assertFalse(updateFile.exists())
        }
    }

    @Test fun unreachableServerReportsNetworkError() {
        // A port that was free a moment ago and now has nothing listening.
        val port = ServerSocket(0).use { it.localPort }
        checkAt("http://127.0.0.1:$port/update.json")
        waitFor(R.string.update_check_network_error)
        rule.onNodeWithText(text(R.string.update_check_button)).assertExists()
    }

    @Test fun missingInstallPermissionIsAskedForFirst() {
        UpdateSite(shippedSite).use { site ->
            canInstall(false)
            downloadFrom(site)
            waitFor(R.string.update_permission_description)
            // Without install permission, the banner asks for it instead of offering Install.
            rule.onNodeWithText(text(R.string.update_install_button)).assertDoesNotExist()
            click(R.string.update_permission_button)
            val intent = shadowOf(rule.activity).nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
            // The settings screen is opened for this app's own package.
            assertEquals("package:com.meldavel.zumoblock", intent.dataString)
            // The user allows installs in Settings and comes back.
            canInstall(true)
            // Moving to STARTED and back to RESUMED mimics returning from Settings, so the banner
            // is expected to re-read the permission on resume.
            rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
            rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
            waitFor(R.string.update_ready, "1.1")
            rule.onNodeWithText(text(R.string.update_install_button)).assertExists()
        }
    }
}
