/*
 * An Expo native module that gives JavaScript any number of media players keyed by string id, each
 * a NamedPlayer wrapping an ExoPlayer, created lazily the first time any function names its id.
 * The exported functions run on the main queue and the tick loop runs on the main looper, so the
 * players map and the ticking flag are handled on one thread. Starting or resuming playback begins
 * a 250 ms loop that emits "status" events while any player is playing; for the "main" player it
 * also pushes position to BsPlayerService. The module can also evaluate JavaScript in a WebView
 * found in the view tree.
 */
package expo.modules.bsplayer

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.lang.ref.WeakReference

class BsPlayerModule : Module() {
  private val players = HashMap<String, NamedPlayer>()
  private val handler = Handler(Looper.getMainLooper())
  private var ticking = false
  private var webRef: WeakReference<WebView>? = null

  private val ctx: Context
    get() = appContext.reactContext ?: throw IllegalStateException("no context")

  /**
   * Because this creates players on demand, even "status", "pause" or "seek" with an unknown id
   * leaves a new idle player in the map.
   */
  private fun get(id: String): NamedPlayer =
    players.getOrPut(id) { NamedPlayer(ctx, id, this) }

  fun statusOf(p: NamedPlayer): Map<String, Any?> {
    val playing = p.player.playWhenReady && p.player.playbackState == Player.STATE_READY
    // Checks run in order, so an error outranks every playback state; a ready player with
    // playWhenReady false reports "paused".
    val state = when {
      p.error != null -> "error"
      p.player.playbackState == Player.STATE_ENDED -> "ended"
      p.player.playbackState == Player.STATE_BUFFERING -> "loading"
      p.player.playbackState == Player.STATE_IDLE -> "idle"
      playing -> "playing"
      else -> "paused"
    }
    return mapOf(
      "id" to p.id,
      "state" to state,
      "position" to p.position(),
      "duration" to p.duration(),
      "error" to p.error,
    )
  }

  fun emitStatus(p: NamedPlayer) {
    sendEvent("status", statusOf(p))
    // Keep the playback service's transport position in sync, but only for
    // the main player.
    if (p.id == "main") {
      val playing = p.player.playWhenReady && p.player.playbackState == Player.STATE_READY
      BsPlayerService.position(p.position(), p.duration(), playing, p.speed)
    }
  }

  private fun startTicking() {
    // The flag keeps at most one loop running; the loop clears it itself once nothing is playing,
    // so the next play or resume starts it again.
    if (ticking) return
    ticking = true
    handler.post(object : Runnable {
      override fun run() {
        var any = false
        for (p in players.values) {
          if (p.player.isPlaying) {
            emitStatus(p)
            any = true
          }
        }
        // At 250 ms each playing player emits about four status events per second; paused players
        // get no periodic updates.
        if (any) handler.postDelayed(this, 250) else ticking = false
      }
    })
  }

  /** Relay a transport-control command to JS. */
  fun remote(command: String, position: Double? = null) {
    val payload = HashMap<String, Any?>()
    payload["command"] = command
    if (position != null) payload["position"] = position
    // Never let a failure while sending the event propagate to the caller.
    try {
      sendEvent("remote", payload)
      Log.i("BsPlayer", "remote sent $command")
    } catch (t: Throwable) {
      Log.w("BsPlayer", "remote send failed: $t")
    }
  }

  /**
   * The ExoPlayer instance for the main player.
   * Reads the already-created "main" player without (re)creating anything.
   */
  fun mainPlayer(): ExoPlayer? = players["main"]?.player

  // ─── Reader-WebView injection ────────────────────────────────────────
  private fun webView(): WebView? {
    val cached = webRef?.get()
    // The cached view is reused only while still attached; otherwise the activity's decor view is
    // searched again.
    if (cached != null && cached.isAttachedToWindow) return cached
    val root = appContext.currentActivity?.window?.decorView ?: return null
    val found = findWebView(root) ?: return null
    webRef = WeakReference(found)
    return found
  }

  private fun readerWebView(tag: Int): WebView? {
    // Any failure while looking up the tag is treated the same as no view found.
    val v = try { appContext.findView<View>(tag) } catch (_: Throwable) { null } ?: return null
    return findWebView(v)
  }

  /**
   * Depth-first search in child order that returns the view itself when it is a WebView, so the
   * first match wins.
   */
  private fun findWebView(v: View): WebView? {
    if (v is WebView) return v
    if (v is ViewGroup) {
      for (i in 0 until v.childCount) findWebView(v.getChildAt(i))?.let { return it }
    }
    return null
  }

  override fun definition() = ModuleDefinition {
    Name("BsPlayer")
    Events("status", "ended", "remote")

    // Gives the service a back-reference so it can reach this module's methods; it is cleared
    // again on destroy.
    OnCreate { BsPlayerService.module = this@BsPlayerModule }

    OnDestroy {
      for (p in players.values) p.release()
      players.clear()
      BsPlayerService.module = null
      BsPlayerService.stop(ctx)
    }

    // Inject JS into the WebView under the given view tag, or else the first
    // WebView found in the current activity.
    AsyncFunction("inject") { js: String, target: Int? ->
      val wv = if (target != null) readerWebView(target) else webView()
      if (wv != null) {
        wv.evaluateJavascript(js, null)
        true
      } else {
        false
      }
    }.runOnQueue(Queues.MAIN)

    // Per-id players.
    AsyncFunction("create") { id: String ->
      get(id)
      Unit
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("release") { id: String ->
      players.remove(id)?.release()
      Unit
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("load") { id: String, url: String, headers: Map<String, String>, promise: Promise ->
      val p = get(id)
      // An earlier load still waiting is rejected, and only this newest promise is kept.
      p.loadPromise?.reject("E_CANCELLED", "superseded by a new load", null)
      p.loadPromise = promise
      p.error = null
      p.setHeaders(headers)
      p.player.setMediaItem(MediaItem.fromUri(Uri.parse(url)))
      // The item is prepared paused, so playback begins only after "play" or "resume".
      p.player.playWhenReady = false
      p.player.prepare()
      p.emit("loading")
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("play") { id: String, position: Double, speed: Double, pitchSemitones: Double ->
      val p = get(id)
      // Sync speed and pitch at the moment playback starts; a negative
      // position keeps the current playhead.
      p.speed = speed.toFloat().coerceIn(0.25f, 3.0f)
      // Semitones map to a frequency ratio: +12 gives 2.0, -12 gives 0.5, and +24 (4.0) is clamped
      // to 2.0.
      p.pitch = Math.pow(2.0, pitchSemitones / 12.0).toFloat().coerceIn(0.5f, 2.0f)
      p.applyParams()
      // Seconds from JS become milliseconds, so 1.5 seeks to 1500.
      if (position >= 0) p.player.seekTo((position * 1000).toLong())
      // A track that has already finished is restarted from the beginning instead of staying at
      // its end.
      if (p.player.playbackState == Player.STATE_ENDED) p.player.seekTo(0)
      p.player.playWhenReady = true
      startTicking()
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("pause") { id: String ->
      get(id).player.playWhenReady = false
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("resume") { id: String ->
      get(id).player.playWhenReady = true
      startTicking()
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("stop") { id: String ->
      val p = get(id)
      p.player.stop()
      p.player.clearMediaItems()
      p.emit("idle")
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("seek") { id: String, position: Double ->
      get(id).player.seekTo((position * 1000).toLong())
      // Emits right away, because the tick loop only reports players that are playing.
      emitStatus(get(id))
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("setRate") { id: String, rate: Double ->
      val p = get(id)
      p.speed = rate.toFloat().coerceIn(0.25f, 3.0f)
      p.applyParams()
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("setPitch") { id: String, semitones: Double ->
      val p = get(id)
      p.pitch = Math.pow(2.0, semitones / 12.0).toFloat().coerceIn(0.5f, 2.0f)
      p.applyParams()
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("setVolume") { id: String, volume: Double ->
      get(id).player.volume = volume.toFloat().coerceIn(0f, 1f)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("setLoop") { id: String, loop: Boolean ->
      get(id).player.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("status") { id: String ->
      statusOf(get(id))
    }.runOnQueue(Queues.MAIN)

    // Now-playing info for the playback service, tied to the main player.
    AsyncFunction("setNowPlaying") { info: NowPlayingInfo ->
      BsPlayerService.update(ctx, info, players["main"])
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("clearNowPlaying") {
      BsPlayerService.stop(ctx)
    }.runOnQueue(Queues.MAIN)
  }
}
