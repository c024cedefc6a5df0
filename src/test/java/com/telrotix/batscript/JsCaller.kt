package com.telrotix.batscript

import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import android.view.ViewGroup
import expo.modules.ExpoModulesPackage
import expo.modules.bsplayer.BsPlayerService
import expo.modules.kotlin.Promise
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

/**
 * Plays the JavaScript side for the tests and the README example: starts the app as the launcher
 * would, calls the BsPlayer module by name with JS values, and records its events.
 */
class JsCaller {
  val app = RuntimeEnvironment.getApplication() as MainApplication
  val activity: MainActivity = Robolectric.buildActivity(
    MainActivity::class.java,
    app.packageManager.getLaunchIntentForPackage(app.packageName),
  ).setup().get()
  val expo = (app.reactHost.packages.single() as ExpoModulesPackage).appContext
  /** The React root view that the activity shows. */
  val root get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
  val events = mutableListOf<Pair<String, Map<String, Any?>?>>()

  init {
    expo.listeners += { event, body -> events += event to body }
  }

  fun call(function: String, vararg args: Any?): Promise = expo.call("BsPlayer", function, *args)

  /** Calls a function and runs the main looper until its promise settles. */
  fun await(function: String, vararg args: Any?): Promise =
    call(function, *args).also { promise -> runUntil { promise.isSettled } }

  /** Advances the main looper's clock in small steps, with real time for the player's threads, until [done]. */
  fun runUntil(done: () -> Boolean) {
    repeat(3000) {
      if (done()) return
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      Thread.sleep(1)
    }
    check(done()) { "timed out" }
  }

  private var service: ServiceController<BsPlayerService>? = null

  /** Android's part: destroys the service that stopped itself, then creates one whose start was requested. */
  fun runServices(): BsPlayerService? {
    service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { it.destroy(); service = null }
    shadowOf(app).nextStartedService?.let {
      service = Robolectric.buildService(BsPlayerService::class.java, it).create().startCommand(0, 1)
    }
    return service?.get()
  }

  /** The running service's media session. */
  fun session() = ReflectionHelpers.getField<MediaSessionCompat>(service!!.get(), "own")

  /** The system's part: calls the session as the media-session service does, then runs the looper. */
  fun system(command: String, vararg args: Any?) {
    val stub = ReflectionHelpers.getField<Any>(session().mediaSession as android.media.session.MediaSession, "mCbStub")
    stub.javaClass.methods.single { it.name == command }.invoke(stub, "com.android.systemui", 1, 1000, *args)
    shadowOf(Looper.getMainLooper()).idle()
  }

  fun statuses(id: String) = events.filter { it.first == "status" && it.second?.get("id") == id }
    .map { it.second!!["state"] }
}

/** A 16-bit PCM mono WAV of silence, 8000 frames a second. */
fun wav(seconds: Int): ByteArray {
  val data = 8000 * 2 * seconds
  return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
    .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
    .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
    .put("data".toByteArray()).putInt(data).array()
}

fun wavFile(seconds: Int): File =
  File.createTempFile("bsplayer", ".wav").apply { deleteOnExit(); writeBytes(wav(seconds)) }
