package com.meldavel.zumoblock

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.meldavel.zumoblock.blocking.FocusActivityVisibility
import com.meldavel.zumoblock.ui.theme.ZumoBlockTheme
import com.meldavel.zumoblock.ui.theme.darkBackground

class MainActivity : ComponentActivity() {
    /**
     * A counter rather than a flag: each open request bumps it, so a repeat request still changes
     * the value handed to ZumoBlockApp.
     */
    private var openFocusRequest by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.getBooleanExtra(EXTRA_OPEN_FOCUS_SESSION, false)) {
            openFocusRequest++
        }
        enableEdgeToEdge()
        setContent {
            ZumoBlockTheme {
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    containerColor = darkBackground
                ) { innerPadding ->
                    ZumoBlockApp(
                        modifier = Modifier.padding(innerPadding),
                        openFocusRequest = openFocusRequest
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Marks the activity as in the foreground. onPause clears it, so it is true only between
        // resume and pause.
        FocusActivityVisibility.setResumed(true)
    }

    override fun onPause() {
        FocusActivityVisibility.setResumed(false)
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one instead of the launch
        // intent.
        setIntent(intent)
        if (intent.getBooleanExtra(EXTRA_OPEN_FOCUS_SESSION, false)) {
            openFocusRequest++
        }
    }

    companion object {
        const val EXTRA_OPEN_FOCUS_SESSION = "com.meldavel.zumoblock.OPEN_FOCUS_SESSION"
    }
}
