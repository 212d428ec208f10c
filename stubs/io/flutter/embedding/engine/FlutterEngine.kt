// Stand-in for the Flutter engine, which no registry here serves: it only carries the messenger
// on which the app's channels are registered.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Built with no Context, unlike Flutter's, whose constructors all take one.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
