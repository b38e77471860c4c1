/*
 * Defines eight fixed states, RUNNING through INCOMPLETE, ordered by where they are declared.
 */
package com.cyremex.callvault.ui.screens

enum class TestState { RUNNING, WORKS, BAD_KEY, NO_TIMINGS, UNREACHABLE, REFUSED, NO_KEY, INCOMPLETE }
