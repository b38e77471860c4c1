/*
 * Provides one shared, column-scoped composable that emits nothing, for a summary section slot
 * that must be filled but has nothing to show.
 */
@file:Suppress(
	"unused",
	"RedundantVisibilityModifier",
	"RedundantUnitReturnType",
	"IMPLICIT_NULLABLE_USAGE_IN_RETURN_TYPE",
	"NAME_SHADOWING",
	"PackageDirectoryMismatch",
	"ObjectPropertyName",
	"RemoveEmptyClassBody",
	"DEPRECATION"
)

package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Invoking emptyContent adds no children to the caller's Column.
 */
internal object ComposableSingletonsSummarySection {
	// SummarySection.kt:67, empty content slot
	internal val emptyContent : @Composable ColumnScope.() -> Unit = {
	}
}
