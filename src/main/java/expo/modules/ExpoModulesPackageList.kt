// The Expo module list that Expo's autolinking generates for this app.
package expo.modules

import expo.modules.bsplayer.BsPlayerModule
import expo.modules.kotlin.modules.Module

object ExpoModulesPackageList {
  val modulesList: List<Class<out Module>> = listOf(BsPlayerModule::class.java)
}
