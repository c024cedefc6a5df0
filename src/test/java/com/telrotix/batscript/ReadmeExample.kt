package com.telrotix.batscript

import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's example. It plays the JavaScript side: starts the app under Robolectric as the
 * launcher would, calls the BsPlayer module by name on the media given as -Dmedia, and prints the
 * answers and events.
 */
@RunWith(RobolectricTestRunner::class)
class ReadmeExample {
  @Test
  fun run() {
    val media = System.getProperty("media") ?: error("give a media file or URL: -Dmedia=...")
    val js = JsCaller()
    println("started ${js.app.javaClass.name} and ${js.activity.javaClass.name}")
    println("module ${js.expo.module("BsPlayer")?.javaClass?.name}")
    js.expo.listeners += { event, body -> println("  event $event $body") }
    fun show(function: String, vararg args: Any?) =
      js.await(function, *args).run { println("$function -> ${code?.let { "rejected $it: $message" } ?: value}") }

    show("create", "a")
    show("load", "a", media, mapOf("X-Example" to "readme"))
    show("status", "a")
    show("play", "a", 0.0, 1.0, 0.0)
    show("status", "a")
    show("pause", "a")
    show("seek", "a", 0.5)
    show("setRate", "a", 1.25)
    show("setPitch", "a", -2.0)
    show("setVolume", "a", 0.8)
    show("setLoop", "a", false)
    js.events.clear()
    show("resume", "a")
    js.runUntil { js.events.any { it.first == "ended" } }
    show("status", "a")
    show("stop", "a")
    show("status", "a")
    show("release", "a")

    show("inject", "document.title")
    js.root.addView(WebView(js.activity).apply { id = 42 })
    show("inject", "document.title", 42.0)
    show("inject", "document.title")
  }
}
