package com.cyremex.callvault.integrations.adb

/**
 * Pure decisions about which loopback ports to try. Side-effect-free so every
 * ordering/availability branch is unit-testable.
 */
object LoopbackPorts {

    /** Valid TCP ports are 1..65535. */
    private const val MAX_PORT = 65535

    /** Parse a port property value, or null when unset, not a number, or out of range. */
    fun parse(property: String?): Int? = property?.trim()?.toIntOrNull()?.takeIf { it in 1..MAX_PORT }

    /**
     * Ports to try: when adbd reports a port other than ours, adbd's port comes first and ours
     * backs it up; otherwise only our port.
     */
    fun candidates(ourPort: Int, adbdPort: Int?): List<Int> {
        // adbd's port goes first because that is where adbd reports listening, and ours backs it
        // up. Example: ourPort 5555, adbdPort 37000 gives [37000, 5555].
        if (adbdPort != null && adbdPort != ourPort) return listOf(adbdPort, ourPort)
        // A null adbd port, or one equal to ours, yields [ourPort] alone, so the list never holds
        // the same port twice.
        return listOf(ourPort)
    }

    /** The port is ours, or offline mode accepts any adbd that is listening. */
    fun isUsable(ourPort: Int, adbdPort: Int?, offlineMode: Boolean): Boolean =
        isOurs(ourPort, adbdPort) || (offlineMode && isListening(adbdPort))

    /** adbd is listening at all: any non-null port counts, whoever owns it. */
    fun isListening(adbdPort: Int?): Boolean = adbdPort != null

    /** The port adbd reports is our own port. */
    fun isOurs(ourPort: Int, adbdPort: Int?): Boolean = adbdPort != null && adbdPort == ourPort

    /**
     * Ports from a comma-separated listen address list. Only "tcp:<port>" entries count; the
     * port is the part after the last ':'. Anything else is skipped.
     */
    fun parseListenAddrs(property: String?): List<Int> =
        property.orEmpty().split(',')
            .map { it.trim() }
            .filter { it.startsWith("tcp:") }
            .mapNotNull { parse(it.substringAfterLast(':')) }

    /**
     * Loopback ports worth probing for an adbd that is already answering: the service TCP port
     * (dropped when it is our own port), the persisted TCP port and the listen address ports.
     * Deduplicated, order preserved, ports already tried left out.
     */
    fun alreadyOpenCandidates(
        serviceTcpPort: Int?,
        persistTcpPort: Int?,
        listenAddrPorts: List<Int>,
        alreadyTried: Set<Int>,
        ourPort: Int,
    ): List<Int> =
        (listOfNotNull(serviceTcpPort?.takeUnless { isOurs(ourPort, it) }, persistTcpPort) + listenAddrPorts)
            .distinct()
            .filter { it !in alreadyTried }

    /** Only a plain ADB header is worth a connect (see [PortProbe]). */
    fun isAlreadyOpenAdb(probe: PortProbe): Boolean = probe == PortProbe.ADB_PLAIN
}
