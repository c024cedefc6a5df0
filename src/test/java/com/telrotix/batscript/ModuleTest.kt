/*
 * Drives the BsPlayer module by function name through JsCaller, as JavaScript would: creation and
 * release, file and HTTP loads, rejections, playback statuses, clamped parameters and WebView
 * injection. JUnit makes a new instance per test, so each test launches its own activity, and
 * tearDown destroys the host so the module's OnDestroy runs.
 */
package com.telrotix.batscript

import android.webkit.WebView
import androidx.media3.common.Player
import com.sun.net.httpserver.HttpServer
import expo.modules.bsplayer.BsPlayerModule
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ModuleTest {
  private val js = JsCaller()
  private val noHeaders = mapOf<String, String>()

  @After
  fun tearDown() = js.app.reactHost.destroy()

  @Test
  fun unknownIdsCreatePlayersAndReleaseDropsThem() {
    // An unknown id answers status with this idle map; after release, y answers the same, so
    // release forgets the player.
    val idle = mapOf("id" to "x", "state" to "idle", "position" to 0.0, "duration" to 0.0, "error" to null)
    assertEquals(idle, js.await("status", "x").value)
    js.await("create", "y")
    js.await("load", "y", wavFile(2).path, noHeaders)
    assertEquals("paused", (js.await("status", "y").value as Map<*, *>)["state"])
    js.await("release", "y")
    assertEquals(idle + ("id" to "y"), js.await("status", "y").value)
  }

  @Test
  fun loadResolvesTheDurationAndSendsItsHeaders() {
    var token: String? = null
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/a.wav") { ex ->
      token = ex.requestHeaders.getFirst("X-Token")
      val body = wav(2)
      ex.sendResponseHeaders(200, body.size.toLong())
      ex.responseBody.use { it.write(body) }
    }
    server.start()
    try {
      val url = "http://127.0.0.1:${server.address.port}/a.wav"
      // wav(2) holds 8000 × 2 × 2 = 32000 data bytes at 16000 bytes a second, so the expected
      // duration is 2.0.
      assertEquals(mapOf("duration" to 2.0), js.await("load", "a", url, mapOf("X-Token" to "t1")).value)
      assertEquals("t1", token)
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun failedAndSupersededLoadsReject() {
    assertEquals("E_LOAD", js.await("load", "a", "/nonexistent/a.wav", noHeaders).code)
    val status = js.await("status", "a").value as Map<*, *>
    assertEquals("error", status["state"])
    assertNotNull(status["error"])

    // call, not await, leaves the first load pending, so the second load supersedes it.
    val first = js.call("load", "b", wavFile(1).path, noHeaders)
    val second = js.await("load", "b", wavFile(2).path, noHeaders)
    assertEquals("E_CANCELLED", first.code)
    assertEquals(mapOf("duration" to 2.0), second.value)
  }

  @Test
  fun playbackSendsStatusesAndEnded() {
    js.await("load", "a", wavFile(2).path, noHeaders)
    js.await("setLoop", "a", true)
    js.await("play", "a", 0.0, 1.0, 0.0)
    // Statuses arrive from the player's threads, so the test waits; lastOrNull because none may
    // have come yet.
    js.runUntil { js.statuses("a").lastOrNull() == "playing" }
    js.await("pause", "a")
    js.runUntil { js.statuses("a").last() == "paused" }
    js.await("seek", "a", 1.5)
    assertEquals(1.5, js.events.last().second!!["position"])
    // With looping off, resume plays the 2-second file out from 1.5 and ends.
    js.await("setLoop", "a", false)
    js.await("resume", "a")
    js.runUntil { js.events.any { it.first == "ended" } }
    assertEquals(mapOf("id" to "a"), js.events.last().second)
    assertEquals(listOf("playing", "ended"), js.statuses("a").takeLast(2))
    js.await("stop", "a")
    assertEquals("idle", js.statuses("a").last())
  }

  @Test
  fun parametersAreAppliedAndClamped() {
    val player = (js.expo.module("BsPlayer") as BsPlayerModule).let {
      // Creates main by playing it; the test expects 10.0 to be held to a rate of 3.0 and 24.0 to
      // a pitch of 2.0.
      js.await("play", "main", -1.0, 10.0, 24.0)
      it.mainPlayer()!!
    }
    assertEquals(3.0f, player.playbackParameters.speed)
    assertEquals(2.0f, player.playbackParameters.pitch)
    js.await("setRate", "main", 0.1)
    // Pitch is expected in semitones: 24 and -24 are held to ±12, giving factors 2^(12/12) = 2.0
    // and 2^(-12/12) = 0.5.
    js.await("setPitch", "main", -24.0)
    assertEquals(0.25f, player.playbackParameters.speed)
    assertEquals(0.5f, player.playbackParameters.pitch)
    js.await("setPitch", "main", 12.0)
    js.await("setVolume", "main", 2.0)
    js.await("setLoop", "main", true)
    assertEquals(2.0f, player.playbackParameters.pitch, 1e-6f)
    assertEquals(1.0f, player.volume)
    assertEquals(Player.REPEAT_MODE_ONE, player.repeatMode)
  }

  @Test
  fun injectRunsInTheWebViewItFinds() {
    assertEquals(false, js.await("inject", "a()").value)
    val web = WebView(js.activity).apply { id = 42 }
    js.root.addView(web)
    // 42.0 comes as a JS number and must become the view tag 42 of the WebView added above.
    assertEquals(true, js.await("inject", "b()", 42.0).value)
    assertEquals("b()", shadowOf(web).lastEvaluatedJavascript)
    assertEquals(true, js.await("inject", "c()").value)
    assertEquals("c()", shadowOf(web).lastEvaluatedJavascript)
    // A tag with no view gives false even though a WebView exists.
    assertEquals(false, js.await("inject", "d()", 7.0).value)
  }
}
