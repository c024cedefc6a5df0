// Stand-in for Expo's ExpoModulesPackage (expo.modules): the React package that creates the
// registered Expo modules when the host starts.
package expo.modules

import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module

class ExpoModulesPackage(private val modules: List<Class<out Module>>) : ReactPackage {
  lateinit var appContext: AppContext
    private set

  override fun onHostStart(host: ReactHost) {
    appContext = AppContext(host, modules)
  }

  override fun onHostDestroy() = appContext.destroy()
}
