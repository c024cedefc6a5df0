// Stand-in for React Native's ReactActivityDelegate (com.facebook.react): only what this app calls.
package com.facebook.react

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout

open class ReactActivityDelegate(val activity: Activity, val mainComponentName: String?) {
  /** Takes the host from the application, starts it, and shows a plain root view for the component. */
  open fun onCreate(savedInstanceState: Bundle?) {
    val host = (activity.application as ReactApplication).reactHost
    host.currentActivity = activity
    host.start()
    activity.setContentView(FrameLayout(activity).apply { tag = mainComponentName })
  }
}
