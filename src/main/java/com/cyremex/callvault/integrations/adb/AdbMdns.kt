/*
 * Starts an NsdManager discovery for the given service type and resolves each found service in
 * turn. The caller's thread blocks on a latch until the first accepted service or the timeout,
 * then always stops discovery and returns whatever port was recorded. Discovery callbacks and
 * resolve callbacks may run on other threads than the caller. The queue of found services and the
 * flag for an outstanding resolve are therefore kept under the queue's own lock, while the result
 * and the wake-up go through an atomic reference and a latch.
 */
package com.cyremex.callvault.integrations.adb

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.cyremex.callvault.utils.AppLogger
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Finds this phone's own wireless-debugging services by mDNS (NsdManager): the connect port
 * (`_adb-tls-connect._tcp`) or the pairing port (`_adb-tls-pairing._tcp`). Other phones on the
 * network advertise the same service types, so a service counts only when [MdnsServiceVerdict]
 * accepts it: its host is one of this phone's addresses and its port is taken on loopback.
 */
object AdbMdns {
    private const val TAG = "CV:AdbMdns"

    /** The port of the first accepted [serviceType] service within [timeoutMs], or null. */
    fun discoverPort(context: Context, serviceType: String, timeoutMs: Long): Int? {
        // No NsdManager means no discovery, so the answer is null at once.
        val nsd = context.getSystemService(NsdManager::class.java) ?: return null
        // Only the first accepted port is kept; later acceptances lose the compareAndSet.
        val found = AtomicReference<Int?>(null)
        // Released by the first accepted service or by a failed discovery start, so the caller
        // stops waiting early.
        val done = CountDownLatch(1)
        val pending = ArrayDeque<NsdServiceInfo>()
        var resolving = false
        // At most one resolve is outstanding: this takes the head of the queue only while none is
        // running, and sets the flag inside the same lock.
        fun resolveNext() {
            val next = synchronized(pending) {
                if (resolving) null else pending.removeFirstOrNull()?.also { resolving = true }
            } ?: return
            val inner = resolver(found, done)
            // The next service is resolved once this one is done, however it ended.
            fun finished() {
                synchronized(pending) { resolving = false }
                resolveNext()
            }
            // If resolveService throws, the flag is cleared at once and the next queued service is
            // tried, so one bad entry does not stall the queue.
            val started = runCatching {
                nsd.resolveService(next, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                        try { inner.onResolveFailed(serviceInfo, errorCode) } finally { finished() }
                    }
                    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                        try { inner.onServiceResolved(serviceInfo) } finally { finished() }
                    }
                })
            }.isSuccess
            if (!started) finished()
        }
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
            // A failed start releases the latch, so the caller returns null now instead of waiting
            // out the timeout.
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = done.countDown()
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
            override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit
            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                synchronized(pending) { pending.addLast(serviceInfo) }
                // While a resolve is running this returns without work; the queued service is
                // taken when that resolve finishes.
                resolveNext()
            }
        }
        val started = runCatching { nsd.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener) }.isSuccess
        if (!started) return null
        try {
            // Whether the wait timed out or was released, the answer is read from found below.
            done.await(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag so the calling thread still sees it after returning.
            Thread.currentThread().interrupt()
        } finally {
            runCatching { nsd.stopServiceDiscovery(listener) }
        }
        // Null when nothing was accepted before the timeout.
        return found.get()
    }

    @Suppress("DEPRECATION")
    private fun resolver(found: AtomicReference<Int?>, done: CountDownLatch) = object : NsdManager.ResolveListener {
        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit
        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
            val host = serviceInfo.host
            val port = serviceInfo.port
            val verdict = MdnsServiceVerdict.of(
                hostAddress = host?.hostAddress,
                isOneOfOurAddresses = { host != null && isOurs(host) },
                isLoopbackPortTaken = {
                    AdbWireProbe.probe(AdbShell.LOOPBACK, port, 200, 400) != PortProbe.CLOSED
                },
            )
            if (verdict == MdnsServiceVerdict.ACCEPTED) {
                // The countDown happens only for the winning port, so the caller wakes with that
                // value already stored.
                if (found.compareAndSet(null, port)) done.countDown()
            } else {
                AppLogger.i(TAG, "${serviceInfo.serviceName} at ${host?.hostAddress}:$port skipped: $verdict")
            }
        }
    }

    /**
     * Compares against every address of every interface; a failure while listing interfaces counts
     * as not ours.
     */
    private fun isOurs(address: InetAddress): Boolean = runCatching {
        NetworkInterface.getNetworkInterfaces().toList().any { nif ->
            nif.inetAddresses.toList().any { it == address }
        }
    }.getOrDefault(false)
}
