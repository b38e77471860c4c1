package com.cyremex.callvault

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.content.pm.ProviderInfo
import android.os.PowerManager
import android.provider.CallLog
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.cyremex.callvault.data.recordings.LibraryFixture
import com.cyremex.callvault.stubs.FolderDocumentsProvider
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start command: starts MainActivity under Robolectric the way the launcher (or a
 * notification) would, prints the text the screen shows and writes a PNG of it.
 *
 *     mvn -q -o -Dkotlin.compiler.daemon=false test-compile exec:exec@start -Dstart.args="done=disclaimer"
 *
 * Arguments, each `key=value`:
 *  - `done=disclaimer,permissions,wizard`: onboarding steps already taken (the disclaimer accepted;
 *    every permission the permissions screen asks for granted, ADB's grant and the battery
 *    exemption included; the wizard finished).
 *  - `grant=READ_CONTACTS,...`: single permissions granted before the start.
 *  - `pref.<property>=<value>`: an AppPreferences property set before the start (`pref.themeMode=DARK`).
 *  - `data=<uri>`: the intent's data (`data=callvault-aftercall:Call.m4a`).
 *  - `destination=`, `recording=`, `transcript=`: the NotificationDestination, OpenRecordingRequest
 *    and OpenTranscriptRequest extras.
 *  - `folder=<dir>`: the recording folder: the directory behind the stand-in document provider.
 *  - `call=<start ms>,<seconds>,<CallLog type>,<number>`: a row of the call log; repeatable.
 *  - `png=<file>`: where the PNG goes (default `target/start.png`).
 *  - any other key: a String extra of the launching intent.
 */
fun main(args: Array<String>) {
    if (StartScreen.mainActivity() == null) {
        System.err.println("MainActivity is not in the build yet: see the LEFT OUT list in pom.xml")
        exitProcess(1)
    }
    // Robolectric runs the class in its own class loader; a system property reaches it there.
    System.setProperty(StartRun.ARGS, args.joinToString("\n"))
    val result = JUnitCore().run(StartRun::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = StartScreen.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRun {
    @Test
    fun start() {
        val args = System.getProperty(ARGS).orEmpty().lines().filter { it.isNotBlank() }
        val png = args.firstOrNull { it.startsWith("png=") }?.substringAfter('=') ?: "target/start.png"
        val shown = StartScreen.show(args, File(png))
        shown.text.forEach(::println)
        println("PNG: ${File(png).absolutePath}")
    }

    companion object {
        const val ARGS = "callvault.start.args"
    }
}

/** What the screen showed: its text, top to bottom. */
class Shown(val text: List<String>)

/** Starts MainActivity with the given arguments (see [main]) and reads the screen. */
object StartScreen {
    /** A phone-sized portrait screen. */
    const val QUALIFIERS = "w400dp-h800dp-port-xhdpi"

    private const val MAIN_ACTIVITY = "com.cyremex.callvault.MainActivity"

    private val PERMISSIONS_STEP = listOf(
        Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_CALL_LOG,
        // What the ADB step grants.
        Manifest.permission.WRITE_SECURE_SETTINGS,
    )

    /** MainActivity is looked up by name, so this compiles while it is still left out of the build. */
    fun mainActivity(): Class<out Activity>? =
        runCatching { Class.forName(MAIN_ACTIVITY).asSubclass(Activity::class.java) }.getOrNull()

    fun show(args: List<String>, png: File? = null): Shown {
        val activityClass = mainActivity()
            ?: error("MainActivity is not in the build yet: see the LEFT OUT list in pom.xml")
        val app = ApplicationProvider.getApplicationContext<Application>()
        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, MAIN_ACTIVITY)
        var callLog = false
        for (arg in args) {
            val key = arg.substringBefore('=')
            val value = arg.substringAfter('=', "")
            when {
                key == "done" -> value.split(',').map(String::trim).forEach { takeStep(app, it) }
                key == "grant" -> value.split(',').forEach { grant(app, it.trim()) }
                key.startsWith("pref.") -> setPreference(app, key.removePrefix("pref."), value)
                key == "data" -> intent.data = Uri.parse(value)
                key == "destination" -> intent.putExtra("com.cyremex.callvault.extra.DESTINATION", value)
                key == "recording" -> intent.putExtra("com.cyremex.callvault.extra.OPEN_RECORDING", value)
                key == "transcript" -> intent.putExtra("com.cyremex.callvault.extra.OPEN_TRANSCRIPT", value)
                key == "folder" -> {
                    FolderDocumentsProvider.register(File(value))
                    setPreference(app, "recordingFolderUri", FolderDocumentsProvider.treeUri().toString())
                }
                key == "call" -> {
                    if (!callLog) {
                        LibraryFixture.calls.clear()
                        Robolectric.buildContentProvider(LibraryFixture.CallLogProvider::class.java)
                            .create(ProviderInfo().apply { authority = CallLog.AUTHORITY })
                        callLog = true
                    }
                    addCall(value)
                }
                key == "png" -> Unit
                else -> intent.putExtra(key, value)
            }
        }

        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(activityClass as Class<Activity>, intent).setup()
        try {
            settle()
            val windows = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }
            png?.let { writePng(controller.get(), windows, it) }
            return Shown(windows.flatMap(::textOf).fold(mutableListOf()) { lines, line ->
                // A label repeated by its own child node is printed once.
                if (lines.lastOrNull() != line) lines += line
                lines
            })
        } finally {
            controller.pause().stop().destroy()
            settle()
        }
    }

    private fun takeStep(app: Application, step: String) {
        when (step) {
            "disclaimer" -> setPreference(app, "disclaimerAccepted", "true")
            "permissions" -> {
                PERMISSIONS_STEP.forEach { grant(app, it) }
                val power = app.getSystemService(PowerManager::class.java)
                shadowOf(power).setIgnoringBatteryOptimizations(app.packageName, true)
            }
            "wizard" -> setPreference(app, "wizardCompleted", "true")
            else -> error("Unknown onboarding step '$step' (disclaimer, permissions or wizard)")
        }
    }

    /** A call-log row, "<start ms>,<seconds>,<CallLog type>,<number>", for the call-log provider. */
    private fun addCall(value: String) {
        val (at, seconds, type, number) = value.split(',').map(String::trim)
        LibraryFixture.calls += arrayOf<Any>(at.toLong(), seconds.toLong(), type.toInt(), number)
    }

    private fun grant(app: Application, permission: String) {
        val name = if ('.' in permission) permission else "android.permission.$permission"
        shadowOf(app).grantPermissions(name)
    }

    /** Sets an AppPreferences property through its setter, converting [value] to its type. */
    private fun setPreference(app: Application, property: String, value: String) {
        val prefsClass = Class.forName("com.cyremex.callvault.data.AppPreferences")
        val prefs = prefsClass.getConstructor(android.content.Context::class.java).newInstance(app)
        // Kotlin names the setter of `isFoo` setFoo.
        val base = if (property.startsWith("is") && property.getOrNull(2)?.isUpperCase() == true) {
            property.drop(2)
        } else {
            property.replaceFirstChar(Char::uppercase)
        }
        val setter = prefsClass.methods.firstOrNull { it.name == "set$base" && it.parameterCount == 1 }
            ?: error("AppPreferences has no settable property '$property'")
        val type = setter.parameterTypes[0]
        val converted: Any? = when {
            value == "null" && !type.isPrimitive -> null
            type == Boolean::class.javaPrimitiveType -> value.toBooleanStrict()
            type == Int::class.javaPrimitiveType -> value.toInt()
            type == Long::class.javaPrimitiveType -> value.toLong()
            type == Float::class.javaPrimitiveType -> value.toFloat()
            type == String::class.java -> value
            type == Uri::class.java -> Uri.parse(value)
            type == Set::class.java -> value.split(',').filter(String::isNotEmpty).toSet()
            type.isEnum -> type.enumConstants.first { (it as Enum<*>).name.equals(value, ignoreCase = true) }
            else -> error("Can't set '$property' of type ${type.simpleName} from the command line")
        }
        setter.invoke(prefs, converted)
    }

    /** Runs the main looper (frames included) for 2 s, real time too: background work (Home's first load) takes it. */
    private fun settle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }

    private fun textOf(view: View): List<String> = when {
        view is ViewRootForTest -> textOf(view.semanticsOwner.unmergedRootSemanticsNode)
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf(String::isNotBlank))
        view is ViewGroup -> (0 until view.childCount).map(view::getChildAt).filter { it.isShown }.flatMap(::textOf)
        else -> emptyList()
    }

    private fun textOf(node: SemanticsNode): List<String> {
        val config = node.config
        val own = buildList {
            config.getOrNull(SemanticsProperties.ContentDescription)?.let { addAll(it) }
            config.getOrNull(SemanticsProperties.Text)?.let { texts -> addAll(texts.map { it.text }) }
            config.getOrNull(SemanticsProperties.EditableText)?.let { add(it.text) }
        }.filter(String::isNotBlank)
        return own + node.children.flatMap(::textOf)
    }

    /** The activity's window, with any dialog window drawn centred on top of it. */
    private fun writePng(activity: Activity, windows: List<View>, file: File) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        decor.draw(canvas)
        for (window in windows) {
            if (window === decor || window.width == 0 || window.height == 0) continue
            canvas.drawColor(0x66000000)
            canvas.save()
            canvas.translate((decor.width - window.width) / 2f, (decor.height - window.height) / 2f)
            window.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
