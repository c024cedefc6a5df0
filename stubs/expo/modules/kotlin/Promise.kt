// Stand-in for Expo's Promise (expo.modules.kotlin): what a function's caller gets back.
package expo.modules.kotlin

class Promise {
  var isSettled = false
    private set
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set

  fun resolve(value: Any?) {
    isSettled = true
    this.value = value
  }

  fun reject(code: String, message: String?, cause: Throwable?) {
    isSettled = true
    this.code = code
    this.message = message
  }
}
