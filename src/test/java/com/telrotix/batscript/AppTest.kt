/*
 * Boots the app under Robolectric through the stub React and Expo layers and checks its wiring:
 * the host starts one Expo package whose BsPlayer module is the one BsPlayerService holds, the
 * launcher intent shows the "main" component, back acts by SDK level, and configuration changes
 * reach the Expo lifecycle dispatcher.
 */
package com.telrotix.batscript

import android.content.res.Configuration
import android.os.Build
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ApplicationLifecycleListener
import expo.modules.ExpoModulesPackage
import expo.modules.bsplayer.BsPlayerModule
import expo.modules.bsplayer.BsPlayerService
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication

  private fun launch() = JsCaller().activity

  @Test
  fun startLoadsReactNativeAndCreatesTheModule() {
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertTrue(DefaultNewArchitectureEntryPoint.fabricEnabled)
    // No activity is launched here, so the host is started by hand; appContext is lateinit and
    // would throw if read before start.
    app.reactHost.start()
    val expo = app.reactHost.packages.single() as ExpoModulesPackage
    assertSame(expo.appContext.module("BsPlayer"), BsPlayerService.module)
    assertTrue(BsPlayerService.module is BsPlayerModule)
  }

  @Test
  fun launcherShowsTheMainComponent() {
    val js = JsCaller()
    assertSame(js.activity, SplashScreenManager.activity)
    assertEquals("main", js.root.tag)
    assertSame(js.activity, js.expo.currentActivity)
  }

  @Test
  fun backMovesTheTaskBackThroughAndroidR() {
    val sdk = Build.VERSION.SDK_INT
    // Forces SDK_INT to R for this test; the finally block restores it, since the field is static
    // and would otherwise leak into later tests.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val activity = launch()
      activity.onBackPressed()
      assertFalse(activity.isFinishing)
      assertTrue(shadowOf(activity).isTaskMovedToBack)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }

  @Test
  fun backFinishesFromS() {
    // Runs at the SDK level Robolectric is set to, where back is expected to finish the activity
    // rather than move the task back.
    val activity = launch()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun configurationChangesReachTheDispatcher() {
    var got: Configuration? = null
    ApplicationLifecycleDispatcher.listeners += object : ApplicationLifecycleListener {
      override fun onConfigurationChanged(newConfig: Configuration) { got = newConfig }
    }
    // A fresh copy, so assertSame proves the dispatcher passes on the very object given to the
    // application.
    val config = Configuration(app.resources.configuration)
    app.onConfigurationChanged(config)
    assertSame(config, got)
  }
}
