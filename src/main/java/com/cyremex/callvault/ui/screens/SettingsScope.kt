/*
 * Lists four settings scopes: recordings, transcripts, summaries, and ALL.
 */
package com.cyremex.callvault.ui.screens

enum class SettingsScope { RECORDINGS, TRANSCRIPTS, SUMMARIES, ALL }
