/*
 * Application class that sets up the app at process start and manages one app-wide listener for
 * cast sessions. onCreate stores the application context in the companion appContext, which other
 * classes read, so it must run before they use it; it also starts logging, the database, a cache
 * trim and the first-launch time. registerCastListener adds a listener that stops the cast server
 * when a session ends and then removes itself, so it has to be called again before each new cast.
 * unregisterCastListener and onTerminate remove that listener.
 */
package com.callevex

import android.content.Context
import android.os.Build
import android.os.StrictMode
import androidx.multidex.MultiDexApplication
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.callevex.component.casting.CastServer
import com.callevex.data.VideoRepository
import com.callevex.util.CastUtils
import com.callevex.util.Logger
import tv.danmaku.ijk.Settings

class MadApp : MultiDexApplication() {
    private var sessionListener: SessionManagerListener<CastSession>? = null

    fun registerCastListener() {
        Logger.log("CastVideoController set global listener")
        // Without a usable cast context no listener is made and sessionListener keeps its previous
        // value.
        if (!CastUtils.initCast(this)) return
        // the listener of an earlier cast goes, so one listener hears the session
        unregisterCastListener()
        sessionListener = object : SessionManagerListener<CastSession> {
            override fun onSessionStarting(session: CastSession) {
            }

            override fun onSessionStarted(session: CastSession, sessionId: String) {
            }

            override fun onSessionStartFailed(session: CastSession, error: Int) {
            }

            override fun onSessionResuming(session: CastSession, sessionId: String) {
            }

            override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
            }

            override fun onSessionResumeFailed(session: CastSession, error: Int) {
            }

            override fun onSessionEnding(session: CastSession) {
                Logger.log("CastVideoController APP onSessionEnding")
            }

            override fun onSessionEnded(session: CastSession, error: Int) {
                Logger.log("CastVideoController APP onSessionEnded")
                CastServer.stop(appContext)
                // The listener removes itself once the session has ended, so a later session goes
                // unheard until registerCastListener runs again.
                unregisterCastListener()
            }

            override fun onSessionSuspended(session: CastSession, reason: Int) {
                Logger.log("CastVideoController APP onSessionSuspended")
            }

        }
        // The non-null assertion cannot fail here, because sessionListener was assigned just
        // above.
        CastContext.getSharedInstance(appContext).sessionManager.addSessionManagerListener(sessionListener!!, CastSession::class.java)
    }

    fun unregisterCastListener() {
        if (CastUtils.initCast(this)) {
            // With no listener ever set, the elvis return leaves the method before the session
            // manager is called.
            CastContext.getSharedInstance(appContext).sessionManager.removeSessionManagerListener(sessionListener ?: return, CastSession::class.java)
        }
    }

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // allow file:// URIs to be handed to other apps
            try {
                // The method is looked up by reflection, and any failure, such as it being
                // missing, is only printed, so startup goes on.
                val m = StrictMode::class.java.getMethod("disableDeathOnFileUriExposure")
                m.invoke(null)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        // Set before the later steps run; reading appContext before this point throws, since the
        // property is lateinit.
        appContext = applicationContext

        com.flurry.android.FlurryAgent.Builder().withLogEnabled(true).build(this, "YOUR_API_KEY")

        //db
        com.activeandroid.ActiveAndroid.initialize(this)

        VideoRepository().trimCache()

        Settings(this).apply {
            // Zero means no launch time has been stored yet, so the time is written only on the
            // first launch and kept after that.
            if (firstTimeLaunch == 0L) {
                firstTimeLaunch = System.currentTimeMillis()
            }
        }
    }

    override fun onTerminate() {
        super.onTerminate()
        unregisterCastListener()
        com.activeandroid.ActiveAndroid.dispose()
    }

    companion object {
        lateinit var appContext: Context
    }
}
