package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.ui.common.NoteDraft

/** Bound reference to [NoteDraft.edit], used as a text-change callback. */
internal fun NoteDraft.editFunction(): (String) -> Unit = this::edit
