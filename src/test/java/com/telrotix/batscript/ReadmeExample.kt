package com.telrotix.batscript

import expo.modules.ExpoModulesPackage
import expo.modules.bsplayer.BsPlayerService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The README's example: starts the app under Robolectric as the launcher would. */
@RunWith(RobolectricTestRunner::class)
class ReadmeExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    val expo = app.reactHost.packages.single() as ExpoModulesPackage
    println("application: ${app.javaClass.name}")
    println("activity: ${activity.javaClass.name} (launched by ${launch?.component?.className})")
    println("module: ${expo.appContext.module("BsPlayer")?.javaClass?.name}")
    println("BsPlayerService.module: ${BsPlayerService.module?.javaClass?.name}")
  }
}
