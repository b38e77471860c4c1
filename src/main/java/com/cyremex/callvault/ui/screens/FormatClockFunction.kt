/*
 * Exposes TranscriptTimestamp.format as a private Int-to-String function value.
 */
package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.ui.common.TranscriptTimestamp

private val FormatClockFunction: (Int) -> String = TranscriptTimestamp::format
