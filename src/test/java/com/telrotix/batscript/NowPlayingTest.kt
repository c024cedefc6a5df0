/*
 * Checks the now-playing side: setNowPlaying runs BsPlayerService in the foreground with a
 * notification and a media session that follow the given info and the main player, and session
 * commands come back as remote events. JsCaller.runServices plays Android's part after each call.
 * tearDown destroys the host, then runs services once more so a service stopped by teardown is
 * destroyed.
 */
package com.telrotix.batscript

import android.app.Notification
import android.content.Intent
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import expo.modules.bsplayer.BsMediaButtonReceiver
import expo.modules.bsplayer.BsPlayerModule
import expo.modules.bsplayer.BsPlayerService
import expo.modules.bsplayer.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NowPlayingTest {
  private val js = JsCaller()

  @After
  fun tearDown() {
    js.app.reactHost.destroy()
    js.runServices()
  }

  /**
   * Sends the pairs as one info map, then lets Android start or destroy the service; null means no
   * service runs.
   */
  private fun nowPlaying(vararg info: Pair<String, Any?>): BsPlayerService? {
    js.await("setNowPlaying", mapOf(*info))
    return js.runServices()
  }

  private fun notification(s: BsPlayerService) = shadowOf(s).lastForegroundNotification

  private fun state() = js.session().controller.playbackState

  private fun canSeek() = state().actions and PlaybackStateCompat.ACTION_SEEK_TO != 0L

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  private fun remotes() = js.events.filter { it.first == "remote" }.map { it.second }

  @Test
  fun notificationFollowsThePlayStateAndAllowedControls() {
    val s = nowPlaying("title" to "T", "artist" to "A", "album" to "B", "duration" to 90.0, "playing" to true)!!
    var n = notification(s)
    assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE))
    // Artist and album are joined with " · " in the notification text.
    assertEquals("A · B", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    assertEquals(BsPlayerService.CHANNEL, n.channelId)
    assertEquals(R.drawable.bs_player_ic_stat_bat, n.smallIcon.resId)
    assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    // canPrev and canNext are left out here, yet Previous and Next appear; with playing true the
    // middle action is Pause.
    assertEquals(listOf("Previous", "Pause", "Next"), n.actions.map { it.title.toString() })
    val metadata = ReflectionHelpers.getField<MediaMetadataCompat>(ReflectionHelpers.getField(js.session(), "mImpl"), "mMetadata")
    assertEquals("T", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
    assertEquals(PlaybackStateCompat.STATE_PLAYING, state().state)
    // keeper is expected set while playing and cleared once playing is false.
    assertNotNull(ReflectionHelpers.getField(s, "keeper"))

    // The same service object is updated, not restarted.
    assertSame(s, nowPlaying("title" to "U", "playing" to false, "canPrev" to false, "canNext" to false))
    n = notification(s)
    assertEquals("U", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(listOf("Play"), n.actions.map { it.title.toString() })
    assertEquals(PlaybackStateCompat.STATE_PAUSED, state().state)
    assertNull(ReflectionHelpers.getField(s, "keeper"))
  }

  @Test
  fun seekIsOfferedWhereAllowedAndTheDurationIsKnown() {
    // Seek needs both a duration above zero and canSeek not false.
    nowPlaying("title" to "T", "duration" to 90.0)
    assertTrue(canSeek())
    nowPlaying("title" to "T", "duration" to 90.0, "canSeek" to false)
    assertFalse(canSeek())
    nowPlaying("title" to "T", "duration" to 0.0)
    assertFalse(canSeek())
  }

  @Test
  fun mainPlayerMovesTheSessionAndClearStopsTheService() {
    js.await("load", "main", wavFile(2).path, mapOf<String, String>())
    // No duration is given, yet seek is offered, and the session position follows the main player:
    // a seek to 1.5 s reads 1500 ms.
    nowPlaying("title" to "T")
    js.await("seek", "main", 1.5)
    assertEquals(1500L, state().position)
    assertTrue(canSeek())
    js.await("clearNowPlaying")
    // Clearing stops the service, so runServices destroys it and returns null.
    assertNull(js.runServices())

    nowPlaying("title" to "T", "playing" to true)
    js.await("clearNowPlaying")
    val s = nowPlaying("title" to "U", "playing" to true)!!
    assertEquals("U", notification(s).extras.getString(Notification.EXTRA_TITLE))
    assertEquals(PlaybackStateCompat.STATE_PLAYING, state().state)
  }

  @Test
  fun sessionCommandsBecomeRemoteEvents() {
    nowPlaying("title" to "T")
    // Each command is called on the session as the system would; onSeekTo's 2500 ms arrives in
    // JavaScript as 2.5 seconds.
    for (command in listOf("onPlay", "onPause", "onNext", "onPrevious", "onStop")) js.system(command)
    js.system("onSeekTo", 2500L)
    val commands = listOf("play", "pause", "next", "prev", "stop").map { mapOf("command" to it) }
    assertEquals(commands + mapOf("command" to "seek", "position" to 2.5), remotes())
  }

  @Test
  fun mediaButtonsReachTheSessionOnlyWhileTheServiceRuns() {
    val button = Intent(Intent.ACTION_MEDIA_BUTTON).setClass(js.app, BsMediaButtonReceiver::class.java)
      .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE))
    fun ignored() = ShadowLog.getLogsForTag("BsPlayer").count { it.msg.startsWith("media button ignored") }
    // With no service running, the receiver logs the button as ignored.
    js.app.sendBroadcast(button)
    idle()
    assertEquals(1, ignored())

    val s = nowPlaying("title" to "T", "playing" to true)!!
    // actions[1] is Pause; while the service runs it is not ignored, so the count stays at 1.
    notification(s).actions[1].actionIntent.send()
    idle()
    assertEquals(1, ignored())
    js.system("onMediaButton", button, 0, null)
    // Exactly one pause reaches JavaScript across the action and the session's media-button call.
    assertEquals(listOf(mapOf("command" to "pause")), remotes())
  }

  @Test
  fun dismissEndsTheServiceUntilPlayingAgainOrCleared() {
    for (reset in listOf("playing", "clear")) {
      // Dismissing the notification sends stop, and a later non-playing update starts no service
      // until playing is true or the info was cleared.
      notification(nowPlaying("title" to "T", "playing" to true)!!).deleteIntent.send()
      idle()
      assertEquals(mapOf("command" to "stop"), remotes().last())
      assertNull(nowPlaying("title" to "T"))
      if (reset == "clear") js.await("clearNowPlaying")
      assertNotNull(nowPlaying("title" to "T", "playing" to (reset == "playing")))
    }
  }

  @Test
  fun teardownReleasesPlayersAndStopsTheService() {
    js.await("load", "main", wavFile(1).path, mapOf<String, String>())
    val player = (js.expo.module("BsPlayer") as BsPlayerModule).mainPlayer()!!
    assertNotNull(nowPlaying("title" to "T"))
    // Destroying the host runs the module's OnDestroy, which is expected to release players, clear
    // BsPlayerService.module and stop the service.
    js.app.reactHost.destroy()
    assertTrue(player.isReleased)
    assertNull(BsPlayerService.module)
    assertNull(js.runServices())
  }
}
