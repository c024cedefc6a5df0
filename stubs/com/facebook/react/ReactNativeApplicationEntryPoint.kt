// Stand-in for React Native's ReactNativeApplicationEntryPoint (com.facebook.react).
package com.facebook.react

import android.content.Context
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

object ReactNativeApplicationEntryPoint {
  /** Loads React Native with the new architecture (Fabric) enabled. */
  @JvmStatic
  fun loadReactNative(context: Context) {
    DefaultNewArchitectureEntryPoint.fabricEnabled = true
  }
}
