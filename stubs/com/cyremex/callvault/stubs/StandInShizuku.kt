/*
 * STAND-IN, for tests only: a plain stand-in for the Shizuku service (the server of the Shizuku
 * app, moe.shizuku.privileged.api, another program on the phone), which cannot be had on a build
 * machine.
 *
 * It installs the Shizuku package on the Robolectric device, and [start] hands the app its binder
 * the way Shizuku's server does: a `sendBinder` call to the app's ShizukuProvider with the binder
 * in a BinderContainer. The binder answers what the rikka.shizuku client calls: attachApplication
 * (replying with the server's version and uid and whether the app is permitted), ping, the
 * permission check, and the permission request, which the user answers yes or no as
 * [permissionAnswer] says, on a thread of its own as from Shizuku's dialog. It hosts user
 * services: addUserService makes the app's service class by name, as Shizuku's user-service
 * process does, and hands its binder to the app's connection; removeUserService ends it. That
 * process is this JVM here, and the shell under it is the Robolectric device's: the `sh -c`
 * commands that come to the app's ShizukuShellService are done by [device]'s shell, as the
 * stand-in adbd does them. [close] makes the binder die, as when Shizuku stops.
 */
package com.cyremex.callvault.stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import com.cyremex.callvault.server.ShizukuShellService
import moe.shizuku.api.BinderContainer
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.ShizukuApiConstants
import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList

class StandInShizuku(private val app: Application, private val device: StandInAdbd) : Closeable {

    /** The user's answer to Shizuku's permission dialog. */
    @Volatile var permissionAnswer = false

    @Volatile private var granted = false
    @Volatile private var alive = false

    /** How often the app asked for the permission. */
    @Volatile var permissionRequests = 0
        private set

    /** Every user service made, in order, and how many were ended. */
    val userServices: MutableList<IBinder> = CopyOnWriteArrayList()
    @Volatile var userServicesEnded = 0
        private set

    private val deaths = CopyOnWriteArrayList<IBinder.DeathRecipient>()
    private val applications = CopyOnWriteArrayList<IShizukuApplication>()
    private val running = mutableMapOf<String, Pair<IBinder, IShizukuServiceConnection>>()
    private val server = Server()

    init {
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                packageName = PACKAGE
                applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
            },
        )
    }

    /** Starts the server and sends its binder to the app, as Shizuku does to each app that uses it. */
    fun start() {
        alive = true
        app.contentResolver.call(
            Uri.parse("content://${app.packageName}.shizuku"),
            "sendBinder",
            null,
            Bundle().apply { putParcelable(EXTRA_BINDER, BinderContainer(server)) },
        )
    }

    override fun close() {
        alive = false
        deaths.forEach { it.binderDied() }
        deaths.clear()
    }

    private inner class Server : IShizukuService.Stub() {
        override fun pingBinder(): Boolean = alive
        override fun isBinderAlive(): Boolean = alive

        override fun linkToDeath(recipient: IBinder.DeathRecipient, flags: Int) {
            deaths += recipient
        }

        override fun unlinkToDeath(recipient: IBinder.DeathRecipient, flags: Int): Boolean = deaths.remove(recipient)

        override fun getVersion(): Int = ShizukuApiConstants.SERVER_VERSION
        override fun getUid(): Int = SHELL_UID
        override fun getSELinuxContext(): String = "u:r:shell:s0"
        override fun checkSelfPermission(): Boolean = granted
        override fun checkPermission(permission: String?): Int = 0
        override fun shouldShowRequestPermissionRationale(): Boolean = false

        override fun attachApplication(application: IShizukuApplication, args: Bundle?) {
            applications += application
            application.bindApplication(
                Bundle().apply {
                    putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, ShizukuApiConstants.SERVER_VERSION)
                    putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, ShizukuApiConstants.SERVER_PATCH_VERSION)
                    putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, SHELL_UID)
                    putString(ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT, "u:r:shell:s0")
                    putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted)
                    putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false)
                },
            )
        }

        override fun requestPermission(requestCode: Int) {
            permissionRequests++
            Thread({
                granted = permissionAnswer
                val reply = Bundle().apply { putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, granted) }
                applications.forEach { it.dispatchRequestPermissionResult(requestCode, reply) }
            }, "standin-shizuku-dialog").apply { isDaemon = true }.start()
        }

        override fun addUserService(connection: IShizukuServiceConnection, args: Bundle): Int {
            if (!granted) throw SecurityException("Permission Denial: not permitted to use Shizuku")
            val component = args.getParcelable<ComponentName>(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT)!!
            val key = args.getString(ShizukuApiConstants.USER_SERVICE_ARG_TAG) ?: component.className
            val binder = synchronized(running) {
                val service = running[key]?.first ?: UserServiceProcess(
                    Class.forName(component.className, true, app.classLoader).getDeclaredConstructor().newInstance() as IBinder,
                ).also { userServices += it }
                running[key] = service to connection
                service
            }
            Thread({ connection.connected(binder) }, "standin-shizuku-user-service").apply { isDaemon = true }.start()
            return 0
        }

        override fun removeUserService(connection: IShizukuServiceConnection?, args: Bundle): Int {
            val component = args.getParcelable<ComponentName>(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT)!!
            val key = args.getString(ShizukuApiConstants.USER_SERVICE_ARG_TAG) ?: component.className
            val ended = synchronized(running) { running.remove(key) } ?: return 0
            userServicesEnded++
            ended.second.died()
            return 0
        }

        override fun newProcess(cmd: Array<out String>?, env: Array<out String>?, dir: String?): IRemoteProcess =
            throw UnsupportedOperationException("newProcess")
        override fun getSystemProperty(name: String?, defaultValue: String?): String? = defaultValue
        override fun setSystemProperty(name: String?, value: String?) = Unit
        override fun exit() = close()
        override fun attachUserService(binder: IBinder?, options: Bundle?) = Unit
        override fun dispatchPackageChanged(intent: Intent?) = Unit
        override fun isHidden(uid: Int): Boolean = false
        override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) = Unit
        override fun getFlagsForUid(uid: Int, mask: Int): Int = 0
        override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) = Unit
    }

    /**
     * The process a user service runs in: the app's service answers here, and its `sh -c` is the
     * device's shell. The destroy call, which ends that process, would end this JVM, so ending
     * the service drops it instead.
     */
    private inner class UserServiceProcess(private val service: IBinder) : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code != ShizukuShellService.TRANSACTION_RUN) return service.transact(code, data, reply, flags)
            data.enforceInterface(ShizukuShellService.DESCRIPTOR)
            val output = device.shell(data.readString().orEmpty())
            reply?.writeNoException()
            reply?.writeInt(
                when {
                    output.contains("inaccessible or not found") -> 127
                    output.startsWith("Exception occurred") -> 255
                    else -> 0
                },
            )
            return true
        }
    }

    private companion object {
        const val PACKAGE = "moe.shizuku.privileged.api"
        const val EXTRA_BINDER = "moe.shizuku.privileged.api.intent.extra.BINDER"
        const val SHELL_UID = 2000
    }
}
