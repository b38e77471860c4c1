package com.cyremex.callvault.integrations.adb

/**
 * Combined reading of whether Developer Options is on.
 *
 * Only [OFF] offers the build-number step.
 */
enum class DeveloperOptionsState {
    ON,
    OFF,
    UNKNOWN,
    ;

    /**
     * UNKNOWN does not offer the step, so an uncertain reading never prompts for it.
     */
    val shouldOfferBuildNumberStep: Boolean get() = this == OFF

    /** Never: the developer-options state does not block setup. */
    val blocksSetup: Boolean get() = false
}
