// Stand-in for Expo's SplashScreenManager (expo.modules.splashscreen).
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  /** The activity that shows the splash screen until the app's first frame. */
  var activity: Activity? = null
    private set

  fun registerOnActivity(activity: Activity) {
    this.activity = activity
  }
}
