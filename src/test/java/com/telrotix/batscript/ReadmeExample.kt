/*
 * Runs one player, main, through the module's calls in order, printing each answer with show, then
 * waits for the file to end, puts it in the notification, has the system pause it, and tries
 * injection before and after a WebView is added.
 */
package com.telrotix.batscript

import android.app.Notification
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's example. It plays the JavaScript side: starts the app under Robolectric as the
 * launcher would, calls the BsPlayer module by name on the media given as -Dmedia, sets it as now
 * playing, and prints the answers, the notification and the events.
 */
@RunWith(RobolectricTestRunner::class)
class ReadmeExample {
  @Test
  fun run() {
    // Without -Dmedia the run fails at once.
    val media = System.getProperty("media") ?: error("give a media file or URL: -Dmedia=...")
    val js = JsCaller()
    println("started ${js.app.javaClass.name} and ${js.activity.javaClass.name}")
    println("module ${js.expo.module("BsPlayer")?.javaClass?.name}")
    // A second listener prints each event as it comes, beside the one JsCaller records with.
    js.expo.listeners += { event, body -> println("  event $event $body") }
    fun show(function: String, vararg args: Any?) =
      js.await(function, *args).run { println("$function -> ${code?.let { "rejected $it: $message" } ?: value}") }

    show("create", "main")
    show("load", "main", media, mapOf("X-Example" to "readme"))
    show("status", "main")
    show("play", "main", 0.0, 1.0, 0.0)
    show("status", "main")
    show("pause", "main")
    show("seek", "main", 0.5)
    show("setRate", "main", 1.25)
    show("setPitch", "main", -2.0)
    show("setVolume", "main", 0.8)
    show("setLoop", "main", false)
    // Cleared so the wait below only sees an ended from this resume.
    js.events.clear()
    show("resume", "main")
    js.runUntil { js.events.any { it.first == "ended" } }
    show("status", "main")

    show("setNowPlaying", mapOf("title" to media.substringAfterLast('/'), "artist" to "BatScript", "playing" to true))
    // runServices creates the service that setNowPlaying asked for; !! fails if none started.
    val notification = shadowOf(js.runServices()!!).lastForegroundNotification
    println("notification: ${notification.extras.getString(Notification.EXTRA_TITLE)} | " +
      "${notification.extras.getCharSequence(Notification.EXTRA_TEXT)} | ${notification.actions.map { it.title }}")
    println("the system's media session sends pause:")
    js.system("onPause")
    show("clearNowPlaying")

    show("stop", "main")
    show("status", "main")
    show("release", "main")

    show("inject", "document.title")
    js.root.addView(WebView(js.activity).apply { id = 42 })
    show("inject", "document.title", 42.0)
    show("inject", "document.title")
  }
}
