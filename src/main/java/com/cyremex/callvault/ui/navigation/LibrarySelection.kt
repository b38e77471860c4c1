package com.cyremex.callvault.ui.navigation

/**
 * The Library selection. [section] is the tab the names were ticked on,
 * [active] whether selection mode is on.
 *
 * Display accessors are section-aware: names selected on one tab never
 * tick another tab.
 */
internal data class LibrarySelection(
    val section: HomeSection?,
    val names: Set<String>,
    val active: Boolean = true,
) {
    /** The names selected while on [section] — empty on any other tab. */
    fun on(section: HomeSection): Set<String> = if (this.section == section) names else emptySet()

    /**
     * Mode counts as on only for the tab that owns the names.
     */
    fun activeOn(section: HomeSection): Boolean = active && this.section == section

    /**
     * Toggle [name] on [section]. A tab switch restarts the set at
     * [name]; on the same tab the set edits in place. Either way the
     * mode is turned on.
     */
    fun toggled(
        section: HomeSection,
        name: String,
    ): LibrarySelection {
        // Names ticked on another tab are dropped, so a tab switch starts a fresh set.
        val current = if (this.section == section) names else emptySet()
        // Toggling a ticked name removes it, and the set may become empty while the mode stays on.
        val next = if (name in current) current - name else current + name
        return LibrarySelection(section, next, active = true)
    }

    /** Select-all for [section]: the full list becomes the names, mode on. */
    fun selectedAll(
        section: HomeSection,
        names: Set<String>,
    ): LibrarySelection = LibrarySelection(section, names, active = true)

    companion object {
        /** The cleared state: no section, no names, mode off. */
        val EMPTY = LibrarySelection(section = null, names = emptySet(), active = false)
    }
}
