/*
 * Android activity that hosts Flutter content using unchanged FlutterActivity defaults.
 */
package com.example.proto1

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
