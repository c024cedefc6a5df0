// Stand-in for React Native's DefaultNewArchitectureEntryPoint (com.facebook.react.defaults).
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE
  var fabricEnabled: Boolean = false
    internal set
}
