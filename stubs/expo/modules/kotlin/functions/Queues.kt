// Stand-in for Expo's Queues (expo.modules.kotlin.functions).
package expo.modules.kotlin.functions

enum class Queues { MAIN, DEFAULT }
