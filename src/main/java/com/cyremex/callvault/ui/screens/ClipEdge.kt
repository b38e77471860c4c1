package com.cyremex.callvault.ui.screens

/** Which end of a clip range a gesture is moving. */
internal enum class ClipEdge { START, END }
