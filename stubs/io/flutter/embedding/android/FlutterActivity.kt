// Stand-in for the Flutter engine's activity, which no registry here serves: it creates the
// engine and hands it to configureFlutterEngine, as Flutter does; no Dart code runs.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    /** The engine created by [onCreate], through which the Dart side talks to the app. */
    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine()
        configureFlutterEngine(flutterEngine)
    }

    /**
     * Empty here, whereas Flutter's registers the generated plugins on the engine.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
