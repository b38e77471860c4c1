package com.cyremex.callvault.ui.screens

/**
 * Holds formatClock as a value, usable wherever an (Int) -> String is expected.
 */
private val FormatClockFunction: (Int) -> String = ::formatClock
