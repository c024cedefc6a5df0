// Stand-in for Expo's AppContext (expo.modules.kotlin): holds the running modules and joins them
// to the React host.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.facebook.react.ReactHost
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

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

  /**
   * Calls a module's function by name with JS values, as JavaScript does. The promise settles with
   * the body's result, unless the body takes the promise itself, or with the body's failure.
   */
  fun call(module: String, function: String, vararg args: Any?): Promise {
    val f = modules[module]?.second?.functions?.get(function) ?: error("no $module.$function")
    val promise = Promise()
    val run = Runnable {
      try {
        val values = f.types.mapIndexed { i, t ->
          if (t == Promise::class.java) promise else convert(args.getOrNull(i), t)
        }
        val result = f.body(values)
        if (Promise::class.java !in f.types) promise.resolve(result.takeIf { it != Unit })
      } catch (e: Exception) {
        promise.reject("ERR_FUNCTION", e.message, e)
      }
    }
    if (f.queue == Queues.MAIN) Handler(Looper.getMainLooper()).post(run) else run.run()
    return promise
  }

  /** Turns a JS value into the declared type: numbers arrive as Double, objects as maps. */
  private fun convert(value: Any?, type: Class<*>): Any? {
    val t = type.kotlin.javaObjectType
    return when {
      value == null -> null
      Record::class.java.isAssignableFrom(t) -> t.getDeclaredConstructor().newInstance().also {
        for (field in t.declaredFields) {
          if (!field.isAnnotationPresent(Field::class.java) || !(value as Map<*, *>).containsKey(field.name)) continue
          field.isAccessible = true
          field.set(it, convert(value[field.name], field.type))
        }
      }
      t == Int::class.javaObjectType -> (value as Number).toInt()
      t == Double::class.javaObjectType -> (value as Number).toDouble()
      else -> value
    }
  }

  fun emit(event: String, body: Map<String, Any?>?) = listeners.forEach { it(event, body) }

  fun destroy() {
    modules.values.forEach { it.second.onDestroy() }
    modules.clear()
  }
}
