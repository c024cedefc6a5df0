// Stand-in for Expo's Module and ModuleDefinition (expo.modules.kotlin.modules): only the parts of
// the definition DSL that this app's module uses.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.Queues

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  abstract fun definition(): ModuleDefinition

  fun sendEvent(name: String, body: Map<String, Any?>?) = appContext.emit(name, body)
}

class AsyncFunctionComponent(val types: List<Class<*>>, val body: (List<Any?>) -> Any?) {
  /**
   * DEFAULT makes this stub's AppContext run the body at once on the calling thread, where Expo
   * would use its background modules queue.
   */
  var queue = Queues.DEFAULT
    private set

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }
}

@Suppress("FunctionName")
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
    private set
  var events = emptyList<String>()
    private set
  var onCreate: () -> Unit = {}
    private set
  var onDestroy: () -> Unit = {}
    private set
  val functions = HashMap<String, AsyncFunctionComponent>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events = names.toList()
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun register(name: String, types: List<Class<*>>, body: (List<Any?>) -> Any?) =
    AsyncFunctionComponent(types, body).also { functions[name] = it }

  fun AsyncFunction(name: String, body: () -> Any?) = register(name, emptyList()) { body() }

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    register(name, listOf(P0::class.java)) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(
    name: String,
    crossinline body: (P0, P1) -> R,
  ) = register(name, listOf(P0::class.java, P1::class.java)) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) = register(name, listOf(P0::class.java, P1::class.java, P2::class.java)) {
    body(it[0] as P0, it[1] as P1, it[2] as P2)
  }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = register(name, listOf(P0::class.java, P1::class.java, P2::class.java, P3::class.java)) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }
}
