package com.cyremex.callvault.server

import android.os.Binder
import android.os.Parcel
import rikka.shizuku.ShizukuApiConstants
import kotlin.system.exitProcess

/**
 * The user service Shizuku starts in its own privileged process for the app: it runs one shell
 * command per call with `sh -c` and answers with the exit code. Shizuku asks it to go with
 * [TRANSACTION_DESTROY].
 */
class ShizukuShellService : Binder() {

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean = when (code) {
        TRANSACTION_RUN -> {
            data.enforceInterface(DESCRIPTOR)
            val command = data.readString().orEmpty()
            val exit = try {
                ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start().let { process ->
                    process.inputStream.use { it.readBytes() }
                    process.waitFor()
                }
            } catch (e: Exception) {
                -1
            }
            reply?.writeNoException()
            reply?.writeInt(exit)
            true
        }
        TRANSACTION_DESTROY -> {
            exitProcess(0)
        }
        else -> super.onTransact(code, data, reply, flags)
    }

    companion object {
        const val DESCRIPTOR = "com.cyremex.callvault.server.ShizukuShellService"
        const val TRANSACTION_RUN = FIRST_CALL_TRANSACTION

        /** The code Shizuku sends when it removes a user service. */
        const val TRANSACTION_DESTROY = ShizukuApiConstants.USER_SERVICE_TRANSACTION_destroy
    }
}
