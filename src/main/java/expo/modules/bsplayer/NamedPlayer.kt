/*
 * Wraps one ExoPlayer under an id, loading media through an HTTP source whose request headers can
 * be swapped, and reports playback changes to BsPlayerModule. A listener maps player states to
 * status strings through emit, which stores lastState and calls module.emitStatus; a pending load
 * promise is settled by the first ready state or by an error.
 */
package expo.modules.bsplayer

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import expo.modules.kotlin.Promise

class NamedPlayer(ctx: Context, val id: String, private val module: BsPlayerModule) {
    val player: ExoPlayer
    var speed = 1f; var pitch = 1f
    private val headers = HashMap<String, String>()
    /**
     * Kept as a field so setHeaders can change request properties on the same factory the media
     * source factory uses; redirects between http and https are followed.
     */
    private val httpFactory =
        DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
    init {
        // Content is marked as speech media; only the player whose id is "main" lets ExoPlayer
        // manage audio focus, so other named players play without taking focus.
        player = ExoPlayer.Builder(ctx)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    DefaultDataSource.Factory(ctx, httpFactory)
                )
            )
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(),
                /* handleAudioFocus = */ id == "main"
            )
            .setHandleAudioBecomingNoisy(true)
            .build()

        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_BUFFERING -> emit("loading")
                    Player.STATE_READY -> {
                        // Resolves the waiting load with duration in seconds, then clears it so
                        // later ready states after seeks or rebuffering cannot settle it again.
                        loadPromise?.resolve(mapOf("duration" to duration()))
                        loadPromise = null
                        emit(if (player.playWhenReady) "playing" else "paused")
                    }
                    Player.STATE_ENDED -> {
                        emit("ended")
                        module.sendEvent("ended", mapOf("id" to id))
                    }
                }
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Limited to the ready state so a playing flag that drops while buffering or at
                // the end does not overwrite the loading or ended status.
                if (player.playbackState == Player.STATE_READY)
                    emit(if (isPlaying) "playing" else "paused")
            }
            override fun onPlayerError(e: PlaybackException) {
                error = e.message ?: "playback error"
                loadPromise?.reject("E_LOAD", error, e); loadPromise = null
                emit("error")
            }
        })
    }

    var loadPromise: Promise? = null
    var lastState = "idle"
    var error: String? = null

    fun setHeaders(h: Map<String, String>) {
        headers.clear(); headers.putAll(h); httpFactory.setDefaultRequestProperties(headers)
    }
    /**
     * Milliseconds become seconds, so 90500 gives 90.5; an unset or negative duration reports 0.0.
     */
    fun duration(): Double { val d = player.duration; return if (d == C.TIME_UNSET || d < 0) 0.0 else d / 1000.0 }
    fun position(): Double = player.currentPosition / 1000.0
    fun applyParams() { player.playbackParameters = PlaybackParameters(speed, pitch) }
    fun emit(state: String) { lastState = state; module.emitStatus(this) }
    fun release() { player.release() }
}
