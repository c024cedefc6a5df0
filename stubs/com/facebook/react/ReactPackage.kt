// Stand-in for React Native's ReactPackage (com.facebook.react): a package creates its native
// modules when the host starts and tears them down with it.
package com.facebook.react

interface ReactPackage {
  fun onHostStart(host: ReactHost)

  fun onHostDestroy()
}
