package com.meldavel.zumoblock.ui.screens

/**
 * The picker dialog FocusScheduleFields has open; saved so an open picker survives recreation.
 */
internal enum class SchedulePicker {
    StartDate,
    StartTime,
    EndDate,
    EndTime,
}
