package pl.dalralor.szept

import android.app.Application
import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * Process-wide wiring: one [Engine] shared by the Activity and [ListenService].
 * Lifecycle:
 *   - app comes to foreground  -> engine.start(); if registered and engine.listenInBackground,
 *                                 ListenService is started as well
 *   - app goes to background   -> engine.stop() unless engine.listenInBackground
 */
class SzeptApp : Application() {

    lateinit var engine: Engine

    /**
     * Volatile so reads from other threads see the latest lifecycle write.
     */
    @Volatile
    var inForeground = false

    override fun onCreate() {
        super.onCreate()
        instance = this

        Strings.ctx = this
        engine = Engine(this)
        // Reads the flag on every call, so the engine always sees the current foreground state.
        engine.isForeground = { inForeground }

        Notifications.channels(this)
        // Notify only while backgrounded; in the foreground the open UI shows the message instead.
        engine.onIncoming = { if (!inForeground) Notifications.newMessage(this) }
        engine.onIncomingGroup = { if (!inForeground) Notifications.newMessage(this) }

        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                // Set before start() so nothing received during start-up raises a notification.
                inForeground = true
                engine.start()
                // The service is started only for a registered account that opted into background
                // listening.
                if (engine.registered.value && engine.listenInBackground) {
                    ListenService.start(this@SzeptApp)
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                // Cleared even when the engine keeps running, so background messages notify.
                inForeground = false
                if (!engine.listenInBackground) {
                    engine.stop()
                }
            }
        })
    }

    companion object {
        lateinit var instance: SzeptApp
    }
}
