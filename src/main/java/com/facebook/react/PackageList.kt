// The package list that React Native's autolinking generates for this app.
package com.facebook.react

import android.app.Application
import expo.modules.ExpoModulesPackage
import expo.modules.ExpoModulesPackageList

class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(ExpoModulesPackage(ExpoModulesPackageList.modulesList))
}
