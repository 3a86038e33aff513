/*
 * Acts as the Android system around the app under Robolectric. The constructor prepares the
 * device: storage and its permissions, media durations, a Wi-Fi address, initial settings and the
 * bound cast service. start launches the first activity, and act performs one script line. After
 * every action, settle alternates running the main looper with system(), which launches started
 * activities and services and finishes closing ones, until nothing more happens. screen() then
 * renders the visible windows. All state lives in the Host's fields: activities is the task stack
 * with the top last, results routes activity results, services and started track services, and
 * outside marks a screen outside the app.
 */
package com.callevex.host

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.Checkable
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.callevex.component.casting.CastServer
import com.google.android.gms.cast.framework.CastContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers
import tv.danmaku.ijk.IjkVideoView
import tv.danmaku.ijk.Ijkcontroller.Util
import tv.danmaku.ijk.Settings
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.time.Duration

/**
 * Plays the part of the Android system for the app under Robolectric: launches the app's own activities and
 * services, answers permission requests, lets time pass, performs a user's actions by view id name and prints
 * what the screen shows. Used by the start (AppStart) and by the tests.
 */
class Host(storage: File? = null, settings: Map<String, String> = emptyMap(), overlay: Boolean = false,
           storageGranted: Boolean = storage != null) {
    val app: Application = RuntimeEnvironment.getApplication()
    private val pkg = app.packageName
    /**
     * The task's back stack, bottom first; the last entry is the top activity.
     */
    private val activities = ArrayList<ActivityController<out Activity>>()
    /**
     * Maps an activity started for a result to the activity that asked and its request code, so
     * finish can deliver the result.
     */
    private val results = HashMap<Activity, Pair<Activity, Int>>()
    /**
     * Services by class name, each created once by service(). started holds the names of those
     * started with startService, which screen() lists as running.
     */
    private val services = HashMap<String, ServiceController<out Service>>()
    private val started = HashSet<String>()
    /**
     * lastRequestedPermission still returns a request after it is answered, so an identity check
     * against this field tells a new request from the answered one.
     */
    private var answeredPermission: Any? = null
    /**
     * The toast already printed, so each toast appears in one screen only.
     */
    private var lastToast: android.widget.Toast? = null
    /**
     * The bottom activity's result line, printed once by the next screen() and then cleared.
     */
    private var returned: String? = null
    /** A screen outside the app (the system's settings, a market, another app) over the top activity, and who asked a result of it. */
    private var outside: Intent? = null
    private var outsideCaller: Pair<Activity, Int>? = null
    val out = StringBuilder()

    init {
        storage?.let { ShadowEnvironment.setExternalStorageDirectory(it.toPath()) }
        // a device whose user already let the app read the storage it names
        if (storageGranted) shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowSettings.setCanDrawOverlays(overlay)
        // the app reads this clock (robolectric.properties): it starts at the time of day, as on a device
        SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli())
        // a media source lasts two minutes when the device can read it; one it can't fails to open, as on a device
        ShadowMediaPlayer.setMediaInfoProvider { if (readable(ReflectionHelpers.getField(it, "dataSource"))) ShadowMediaPlayer.MediaInfo(DURATION, 0) else null }
        // each file on the storage has the same duration to MediaMetadataRetriever
        storage?.walk()?.filter { it.isFile }?.forEach {
            // Only files present when the Host is built get a duration; files written later have
            // none.
            ShadowMediaMetadataRetriever.addMetadata(it.path, MediaMetadataRetriever.METADATA_KEY_DURATION, DURATION.toString())
        }
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"))
        shadowOf(wifi).setConnectionInfo(info)
        // settings the run starts with, set through the app's own Settings
        val appSettings = Settings(app)
        for ((k, v) in settings) {
            // Each key selects the one-argument setter named "set" plus the key with its first
            // letter uppercased, so subtitleShift=-3 calls setSubtitleShift(-3f). A key with no
            // such setter makes first throw NoSuchElementException.
            val setter = Settings::class.java.methods.first { it.name == "set" + k.replaceFirstChar(Char::uppercase) && it.parameterCount == 1 }
            // The text is converted to the setter's parameter type, and any other type receives
            // the string as is. Text that does not parse as the number type throws.
            setter.invoke(appSettings, when (setter.parameterTypes[0]) {
                Int::class.java -> v.toInt()
                Long::class.java -> v.toLong()
                Float::class.java -> v.toFloat()
                Boolean::class.java -> v.toBoolean()
                else -> v
            })
        }
        // the bound service gets its real binder
        val castIntent = Intent(app, CastServer::class.java)
        // service(castIntent) creates CastServer once and keeps it in services, so a later
        // startService of the same class reuses this instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            castIntent, ComponentName(app, CastServer::class.java), service(castIntent).get().onBind(castIntent))
    }

    /** The app's first screen: MainActivity, or the player for [video] as a VIEW intent would open it. */
    fun start(video: String? = null): Host {
        val intent = if (video == null) Intent(Intent.ACTION_MAIN).setClassName(pkg, "com.callevex.ui.activity.MainActivity")
        else Intent(Intent.ACTION_VIEW, toUri(video)).setClassName(pkg, "com.callevex.ui.activity.PlayerActivity")
        // The first activity has no caller, so no result is routed from it.
        launch(intent, null)
        // Settling runs the first onCreate work and launches anything the activity started right
        // away.
        settle()
        return this
    }

    /**
     * Null when no activity is open, for example after the last one finished.
     */
    val top: Activity? get() = activities.lastOrNull()?.get()

    /** Performs one script line and returns what the screen shows afterwards. */
    fun act(line: String): String {
        // limit = 3 keeps the rest of the line as one argument, so "type name Hello world" types
        // "Hello world". An action missing its argument throws IndexOutOfBoundsException.
        val parts = line.trim().split(" ", limit = 3)
        // A click calls performClick on a view that handles clicks, and otherwise sends a touch to
        // its middle. "dump" does nothing except return the screen.
        when (parts[0]) {
            "click" -> reach(parts[1]).let { if (it.isClickable || it.hasOnClickListeners()) it.performClick() else tap(it) }
            "longclick" -> reach(parts[1]).performLongClick()
            "type" -> (reach(parts[1]) as EditText).setText(parts.getOrElse(2) { "" })
            "item" -> item(reach(parts[1]), parts[2].toInt())
            "back" -> back()
            "key" -> key(KeyEvent.keyCodeFromString(parts[1]))
            "grant", "deny" -> answerPermission(parts[0] == "grant")
            "wait" -> {
                settle()
                // The looper's clock advances by the seconds given, running every message due in
                // between; "wait 0.25" advances 250 ms.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((parts[1].toDouble() * 1000).toLong()))
            }
            "open" -> start(parts[1])
            "dump" -> {}
            else -> throw IllegalArgumentException("unknown action: $line")
        }
        // Settling after every action launches the activities and services the action started
        // before the screen is read.
        settle()
        return screen()
    }

    /** Lets the main looper run what is due and background work finish, then does the system's part. */
    fun settle() {
        // Counts passes in a row in which system() did nothing; any launch, service start or
        // finish resets the count. settle returns only after 15 quiet passes, at least 300 ms of
        // real time with the 20 ms sleeps.
        var quiet = 0
        while (quiet < 15) {
            shadowOf(Looper.getMainLooper()).idle()
            quiet = if (system()) 0 else quiet + 1
            // The sleep gives background threads time to post their results to the main looper
            // before the next pass.
            Thread.sleep(20)
        }
    }

    /**
     * Does one round of the system's work and returns whether anything changed: launching started
     * activities, running service commands, destroying self-stopped services and closing finishing
     * activities.
     */
    private fun system(): Boolean {
        var acted = false
        val sa = shadowOf(app)
        while (true) {
            val top = top
            // A start for a result is taken from the top activity's shadow, which keeps the
            // request code that finish needs.
            val forResult = top?.let { shadowOf(it).nextStartedActivityForResult }
            val intent = forResult?.intent ?: sa.nextStartedActivity ?: break
            // Discards the application's record of the same start, so the loop does not launch it
            // a second time.
            if (forResult != null) sa.nextStartedActivity
            launch(intent, forResult?.let { top to it.requestCode })
            acted = true
        }
        while (true) {
            val intent = sa.nextStartedService ?: break
            // Intents for services of other packages are taken off the queue and ignored.
            if (intent.component?.packageName == pkg) {
                service(intent).withIntent(intent).startCommand(0, 1) // each command with its own intent
                started.add(intent.component!!.className)
                acted = true
            }
        }
        for ((name, c) in services.entries.toList()) {
            // A service that stopped itself is destroyed and no longer listed as running.
            if (shadowOf(c.get()).isStoppedBySelf) {
                c.destroy()
                services.remove(name)
                started.remove(name)
                acted = true
            }
        }
        // Iterates over a copy because finish removes entries from activities.
        for (c in activities.toList()) {
            if (c.get().isFinishing) {
                // finishAffinity: the activities beneath it in the task close too, the lowest first
                if ((shadowOf(c.get()) as? ShadowTaskActivity)?.affinityFinished == true) activities.takeWhile { it != c }.forEach(::finish)
                finish(c)
                acted = true
            }
        }
        return acted
    }

    /**
     * The service is created on first use, keyed by class name, and later intents for the same
     * class reuse it.
     */
    private fun service(intent: Intent): ServiceController<out Service> {
        val name = intent.component!!.className
        return services.getOrPut(name) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
        }
    }

    private fun launch(intent: Intent, caller: Pair<Activity, Int>?) {
        // An implicit intent is resolved through the package manager. When nothing resolves, the
        // component is null and the intent counts as leaving the app below.
        val component = intent.component ?: app.packageManager.resolveActivity(intent, 0)
            ?.activityInfo?.let { ComponentName(it.packageName, it.name) }
        // Permission requests are left pending for "grant" or "deny" instead of being launched.
        if (intent.action == "android.content.pm.action.REQUEST_PERMISSIONS") return // the system asks: grant or deny
        if (component?.packageName != pkg) {
            // the whole address, which Intent.toString cuts short
            val left = "== intent left the app: $intent" + (intent.dataString?.let { " ($it)" } ?: "")
            println(left)
            out.append(left).append('\n')
            // it covers the app: the top activity pauses and stops until the user comes back
            if (outside == null) activities.lastOrNull()?.pause()?.stop()
            outside = intent
            // This caller receives RESULT_CANCELED when the user comes back through returnToApp.
            outsideCaller = caller
            return
        }
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            // FLAG_ACTIVITY_CLEAR_TASK finishes every open activity before the new one is built.
            for (c in activities.toList()) finish(c)
        }
        // The steps follow the system's order: the old top pauses, setup creates and resumes the
        // new activity, and then the old top stops.
        activities.lastOrNull()?.pause()
        @Suppress("UNCHECKED_CAST")
        val c = Robolectric.buildActivity(Class.forName(component.className) as Class<Activity>, intent).setup()
        activities.lastOrNull()?.stop()
        activities.add(c)
        // Keyed by the new activity, so finish hands that activity's result to this caller.
        if (caller != null) results[c.get()] = caller
    }

    private fun finish(c: ActivityController<out Activity>) {
        // the activity beneath comes back when this one was on top, unless a screen outside the app covers it
        val belowReturns = c == activities.lastOrNull() && outside == null
        activities.remove(c)
        val activity = c.get()
        // The closing activity pauses before the one beneath restarts. Its result reaches the
        // caller before resume, so onActivityResult runs before onResume.
        c.pause()
        if (belowReturns) activities.lastOrNull()?.restart()
        // When no caller asked for a result, the result extras are reported only if this was the
        // last activity in the task.
        results.remove(activity)?.let { (caller, code) ->
            shadowOf(caller).callOnActivityResult(code, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        } ?: shadowOf(activity).resultIntent?.extras?.takeIf { activities.isEmpty() }?.let { e ->
            // the bottom activity answers the app that opened it
            returned = "== returned to the app that opened it: result ${shadowOf(activity).resultCode} " +
                e.keySet().joinToString { "$it=${e.get(it)}" } + "\n"
        }
        if (belowReturns) activities.lastOrNull()?.resume()
        c.stop().destroy()
    }

    /** A finger's tap on the middle of a view that takes touches rather than clicks, given to its window. */
    private fun tap(v: View) {
        // The event goes to the root view, so window coordinates are used. A 100x40 view at
        // (10,20) is touched at (60,40).
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        val t = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // Down and up share one event time, making a tap with no movement.
            v.rootView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + v.width / 2f, at[1] + v.height / 2f, 0))
    }

    /** Back from the screen outside the app: the top activity comes back, with RESULT_CANCELED where a result was asked. */
    private fun returnToApp() {
        // The caller is read before the fields are cleared.
        val caller = outsideCaller
        outside = null
        outsideCaller = null
        activities.lastOrNull()?.restart()
        // The result goes only to a caller that is still open; one that finished meanwhile gets
        // nothing.
        caller?.takeIf { (a, _) -> activities.any { it.get() == a } }?.let { (a, code) -> shadowOf(a).callOnActivityResult(code, Activity.RESULT_CANCELED, null) }
        activities.lastOrNull()?.resume()
        settle()
        // coming back takes the user a moment, in which the app's work due just after onResume runs
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun answerPermission(granted: Boolean) {
        // the system's overlay screen: allowed there, the user comes back
        if (granted && outside?.action == android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION) {
            ShadowSettings.setCanDrawOverlays(true)
            return returnToApp()
        }
        val activity = top ?: return
        val request = shadowOf(activity).lastRequestedPermission
        // Throws when there is no request or the latest one is already answered, so a script
        // cannot answer the same request twice.
        if (request == null || request === answeredPermission) throw IllegalStateException("no permission request is pending")
        answeredPermission = request
        if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
        else shadowOf(app).denyPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // handed back the way the system's permission screen does, which ends the pending request
        val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { result })
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data)
    }

    /** Visible windows, the top-most last: the top activity, then dialogs, popups and overlays. */
    private fun windows(): List<View> {
        val top = top.takeIf { outside == null } // a screen outside the app hides the app's own windows
        val activityDecors = activities.map { it.get().window.decorView }.toSet()
        // a dialog stays with its activity, beneath any activity started above it
        fun activityOf(c: Context?): Activity? = c as? Activity ?: (c as? ContextWrapper)?.let { activityOf(it.baseContext) }
        // A dialog whose context leads to no Activity, such as one shown on the application
        // context, is never counted as covered.
        val covered = ShadowDialog.getShownDialogs().filter { d -> activityOf(d.context).let { it != null && it != top } }.map { it.window?.decorView }
        // sortedBy is stable, so activity windows come first and dialogs, popups and overlays keep
        // the window manager's order after them.
        return WindowManagerGlobal.getInstance().windowViews.filter {
            it.isAttachedToWindow && it.visibility == View.VISIBLE && it !in covered &&
                (it !in activityDecors || it == top?.window?.decorView)
        }.sortedBy { if (it in activityDecors) 0 else 1 }
    }

    fun find(idName: String): View {
        // getIdentifier returns 0 for an unknown name. The id != 0 check keeps that from matching
        // views without an id, so the search ends in the exception.
        val id = app.resources.getIdentifier(idName, "id", pkg)
        // Windows are searched top-most first, so a view in a dialog wins over one with the same
        // id in the activity.
        for (w in windows().reversed()) {
            visible(w).firstOrNull { it.id == id && id != 0 }?.let { return it }
        }
        throw IllegalArgumentException("no visible view with id $idName")
    }

    /** A view the user can touch: none beneath an open dialog, which takes every touch. */
    private fun reach(idName: String): View {
        val v = find(idName)
        val ws = windows()
        // Any showing dialog in a window above the view's own window blocks it; a view inside the
        // top dialog itself can be reached.
        if (ws.drop(ws.indexOf(v.rootView) + 1).any { w -> ShadowDialog.getShownDialogs().any { it.isShowing && it.window?.decorView == w } })
            throw IllegalArgumentException("$idName is beneath an open dialog")
        return v
    }

    /**
     * Depth-first, root first. An invisible or gone view is skipped together with all its
     * children, even visible ones.
     */
    private fun visible(root: View): List<View> {
        val list = ArrayList<View>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            list.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return list
    }

    private fun item(list: View, n: Int) {
        when (list) {
            is RecyclerView -> {
                list.scrollToPosition(n)
                // Measuring and a fixed 1080x1920 layout bind the row scrolled to, without a
                // window layout pass.
                list.measure(0, 0); list.layout(0, 0, 1080, 1920)
                // The row's own listener takes the click; otherwise the first visible descendant
                // with a listener does.
                val row = list.findViewHolderForAdapterPosition(n)?.itemView ?: throw IllegalArgumentException("no row $n")
                (if (row.hasOnClickListeners()) row else visible(row).first { it.hasOnClickListeners() }).performClick()
            }
            // a tap on the n-th row of its suggestions (Robolectric gives no window the focus that shows them by itself)
            is AutoCompleteTextView -> {
                // showDropDown followed by settle lets the suggestion popup attach as a window.
                list.showDropDown()
                settle()
                // The suggestions' ListView is looked up in the top-most window and tapped through
                // the AdapterView branch.
                item(visible(windows().last()).firstOrNull { it is ListView && list.isPopupShowing } ?: throw IllegalArgumentException("no suggestions"), n)
            }
            is Spinner -> list.setSelection(n)
            is AdapterView<*> -> {
                // A row that is off screen has no child view, so the adapter builds a detached
                // view for it.
                val row = list.getChildAt(n - list.firstVisiblePosition) ?: list.adapter.getView(n, null, list)
                // a row with its own click listener takes the tap, as on a device
                if (row.hasOnClickListeners()) row.performClick() else list.performItemClick(row, n, list.adapter.getItemId(n))
            }
            else -> throw IllegalArgumentException("not a list: ${list.javaClass.name}")
        }
    }

    private fun back() {
        // Back first returns from a screen outside the app. Otherwise a dialog or popup on top
        // gets the key pair, and onBackPressed runs only when the activity is top-most.
        if (outside != null) return returnToApp()
        val w = windows().lastOrNull()
        if (w != null && w != top?.window?.decorView) {
            w.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            w.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        } else {
            top?.onBackPressed()
        }
    }

    private fun key(code: Int) {
        // With no visible window the key is ignored.
        val w = windows().lastOrNull() ?: return
        w.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        w.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /** What the screen shows: the top activity's visible views, open dialogs and popups, the newest toast. */
    fun screen(): String {
        val sb = StringBuilder()
        // Only showing dialogs are named; any other window falls back to its description or view
        // class.
        val dialogs = ShadowDialog.getShownDialogs().filter { it.isShowing }
        for (w in windows()) {
            val title = when {
                w == top?.window?.decorView -> "activity ${top!!.javaClass.simpleName}"
                else -> dialogs.firstOrNull { it.window?.decorView == w }?.let { "dialog ${dialogName(it)}" }
                    ?: "window ${describe(w) ?: w.javaClass.simpleName}"
            }
            sb.append("== ").append(title).append('\n')
            // Only views under the content frame are listed, which leaves out the decor's own
            // views, and drop(1) skips the root itself.
            val content = w.findViewById<View>(android.R.id.content) ?: w
            for (v in visible(content).drop(1)) describe(v)?.let { sb.append("  ").append(it).append('\n') }
        }
        // A permission request is printed on every screen until it is answered.
        top?.let { a -> shadowOf(a).lastRequestedPermission?.takeIf { it !== answeredPermission }?.let {
            sb.append("== the system asks to allow ").append(it.requestedPermissions.joinToString()).append(" (grant or deny)\n")
        } }
        outside?.let { sb.append("== a screen outside the app: ").append(it.action).append(" (back returns to the app)\n") }
        // "The app has closed" is printed only when neither an activity nor a started service
        // remains.
        if (top == null && started.isEmpty()) sb.append("== no screen: the app has closed\n")
        returned?.let { sb.append(it); returned = null }
        for (name in started) sb.append("== service ").append(name.substringAfterLast('.')).append(" running\n")
        // what the Chromecast device (the stand-in of stubs/host/.../cast) plays
        CastContext.getSharedInstance(app).sessionManager.currentCastSession?.remoteMediaClient?.takeIf { it.isPlaying }
            ?.let { sb.append("== cast device playing ").append(it.mediaInfo?.contentId).append('\n') }
        val toast = ShadowToast.getLatestToast()
        // Compared by identity with the last printed toast, so a toast is printed once.
        if (toast != null && toast !== lastToast) {
            lastToast = toast
            sb.append("== toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n')
        }
        // Every screen also accumulates in out, keeping the whole session's output.
        out.append(sb)
        return sb.toString()
    }

    private fun dialogName(d: Dialog) = d.javaClass.name.substringAfterLast('.').ifEmpty { "Dialog" }

    private fun describe(v: View): String? {
        // Ids of 0 or below get no name, and an id without a resource entry gives null.
        val idName = if (v.id > 0) try { app.resources.getResourceEntryName(v.id) } catch (e: Exception) { null } else null
        val text = (v as? TextView)?.text?.toString()?.takeIf { it.isNotEmpty() }
        val rows = (v as? RecyclerView)?.adapter?.itemCount ?: (v as? AdapterView<*>)?.adapter?.count
        // what a video shows: playing or not, the position of the duration, the source
        val video = (v as? IjkVideoView)?.let { "[${if (it.isPlaying) "playing" else "not playing"} " +
            "${Util.formatTime(it.currentPosition)} / ${Util.formatTime(maxOf(it.duration, 0))} ${it.cast}]" }
        // an image shown (a loaded picture or an icon): the icon's name, its size in pixels
        val image = ((v as? ImageView)?.drawable as? BitmapDrawable)?.let { d -> "[image " +
            (shadowOf(d).createdFromResId.takeIf { it > 0 }?.let { app.resources.getResourceEntryName(it) + " " } ?: "") +
            "${d.bitmap.width}x${d.bitmap.height}]" }
        // Views with no id name, text, video or picture are left out of the listing.
        if (idName == null && text == null && video == null && image == null) return null
        // A view with text but no id name is printed with "-" in its place, as in: -
        // AppCompatTextView "Hi".
        val sb = StringBuilder(idName ?: "-").append(' ').append(v.javaClass.simpleName)
        if (text != null) sb.append(" \"").append(text.replace("\n", "\\n")).append('"')
        if (v is Checkable) sb.append(if (v.isChecked) " [checked]" else " [unchecked]")
        if (v.isSelected) sb.append(" [selected]")
        if (rows != null) sb.append(" (").append(rows).append(" rows)")
        if (video != null) sb.append(' ').append(video)
        if (image != null) sb.append(' ').append(image)
        return sb.toString()
    }

    companion object {
        /** The duration of every media source the device can read. */
        const val DURATION = 120000

        /** A file or plain path that exists; an http(s) URL whose host takes a connection; any other source. */
        private fun readable(source: String): Boolean {
            // A plain path has no scheme, so it is checked on the file system.
            val uri = android.net.Uri.parse(source)
            return when (uri.scheme) {
                null -> File(source).exists()
                "file" -> File(uri.path!!).exists()
                "http", "https" -> try {
                    // Tries a connection with a 2 s timeout, on port 80 or 443 when the URL names
                    // no port; any IOException counts as unreadable.
                    Socket().use { it.connect(InetSocketAddress(uri.host, if (uri.port > 0) uri.port else if (uri.scheme == "http") 80 else 443), 2000) }
                    true
                } catch (e: IOException) {
                    false
                }
                else -> true
            }
        }

        /**
         * A string containing "://" is parsed as a URI. Anything else is a file path made
         * absolute, so "Movies/a.mp4" resolves against the working directory.
         */
        fun toUri(video: String): android.net.Uri =
            if (video.contains("://")) android.net.Uri.parse(video) else android.net.Uri.fromFile(File(video).absoluteFile)
    }
}

/** Activity.finishAffinity as the system does it: the host closes the activities beneath it in the task as well. */
@Implements(Activity::class)
class ShadowTaskActivity : ShadowActivity() {
    /**
     * Set when finishAffinity runs; system() reads it to close the activities beneath this one.
     */
    var affinityFinished = false

    @Implementation
    override fun finishAffinity() {
        affinityFinished = true
        // super still marks the activity as finishing, which system() picks up on its next pass.
        super.finishAffinity()
    }
}
