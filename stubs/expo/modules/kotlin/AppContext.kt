// Stand-in for Expo's AppContext (expo.modules.kotlin): holds the running modules and joins them
// to the React host.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.View
import com.facebook.react.ReactHost
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AppContext(private val host: ReactHost, moduleClasses: List<Class<out Module>>) {
  val reactContext: Context?
    get() = host.context
  val currentActivity: Activity?
    get() = host.currentActivity
  private val modules = LinkedHashMap<String, Pair<Module, ModuleDefinition>>()

  /** Whoever listens to the modules' events: the JavaScript side. */
  val listeners = mutableListOf<(event: String, body: Map<String, Any?>?) -> Unit>()

  init {
    for (c in moduleClasses) {
      val module = c.getDeclaredConstructor().newInstance()
      module.appContext = this
      val definition = module.definition()
      modules[definition.name] = module to definition
      definition.onCreate()
    }
  }

  fun module(name: String): Module? = modules[name]?.first

  /** React Native uses the view tag as the native view's id. */
  fun <T : View> findView(viewTag: Int): T? = currentActivity?.findViewById(viewTag)

  fun emit(event: String, body: Map<String, Any?>?) = listeners.forEach { it(event, body) }

  fun destroy() {
    modules.values.forEach { it.second.onDestroy() }
    modules.clear()
  }
}
