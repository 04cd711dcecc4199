/*
 * Checks that MainActivity's Flutter engine has SdkIxvazaPlugin registered once the activity is
 * set up and no longer after it is destroyed.
 */
package com.example.proto1

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tdk.sdkIxvaza.main.sdk_ixvaza.SdkIxvazaPlugin

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startAttachesThePluginAndDestroyDetachesIt() {
        // setup drives the activity through create, start and resume.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val plugins = activity.get().flutterEngine.plugins
        assertTrue(plugins.has(SdkIxvazaPlugin::class.java))

        activity.destroy()
        assertFalse(plugins.has(SdkIxvazaPlugin::class.java))
    }
}
