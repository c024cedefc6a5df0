// Stand-in for React Native's ReactHost (com.facebook.react): starts the packages' native modules
// and knows the activity that React runs in.
package com.facebook.react

import android.app.Activity
import android.content.Context

class ReactHost(val context: Context, val packages: List<ReactPackage>) {
  var currentActivity: Activity? = null
  private var started = false

  fun start() {
    if (started) return
    started = true
    packages.forEach { it.onHostStart(this) }
  }

  fun destroy() {
    if (!started) return
    started = false
    packages.forEach { it.onHostDestroy() }
  }
}
