// Stand-in for the registrant that the Flutter tool generates from the app's pubspec: it adds the app's plugins.
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new tdk.sdkIxvaza.main.sdk_ixvaza.SdkIxvazaPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin sdk_ixvaza, tdk.sdkIxvaza.main.sdk_ixvaza.SdkIxvazaPlugin", e);
        }
    }
}
