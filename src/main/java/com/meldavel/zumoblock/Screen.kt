/*
 * Names the app's screens; a successful focus save switches to Home.
 */
package com.meldavel.zumoblock

enum class Screen { Home, ChooseApps, FocusDuration, AppLimits, SetupWizard }
