// The start: Robolectric is the Android host and stubs/ the Flutter engine; this plays the
// launcher, adb and the Dart side, and prints each call on the channel and its reply.
package ovh.seamon.seamon_sdl

import android.content.pm.ApplicationInfo
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs under JUnit so that Robolectric supplies the application, package manager and main looper
 * that the activity and channel use.
 */
@RunWith(RobolectricTestRunner::class)
class Demarrage {
    @Test
    fun demarre() {
        val app = RuntimeEnvironment.getApplication()
        // A device knows who installed the app: here, adb.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, "com.android.shell")
        val lancement = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // When the maj_apk property is set, this plays a debug launch carrying the APK and asks
        // only for the status; when it is unset, the Dart side asks for the install source,
        // installs the file named by the chemin property, then reads the status.
        val apkDeDebug = System.getProperty("maj_apk")
        if (apkDeDebug != null) {
            // A debug build, started by adb shell am start ... --es maj_apk PATH.
            app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
            lancement.putExtra("maj_apk", apkDeDebug)
        }
        // setup() runs create through resume, so the engine exists and configureFlutterEngine has
        // run before the first call.
        val activite = Robolectric.buildActivity(MainActivity::class.java, lancement).setup().get()
        val appels = if (apkDeDebug == null) listOf("source", "installe", "dernierStatut") else listOf("dernierStatut")
        for (methode in appels) {
            // Delivers what the installer sent meanwhile.
            shadowOf(Looper.getMainLooper()).idle()
            val arguments = if (methode == "installe") mapOf("chemin" to System.getProperty("chemin")) else null
            val reponse = activite.flutterEngine.dartExecutor.binaryMessenger.invokeMethod("ovh.seamon/maj", methode, arguments)
            // A null reply means not implemented; a success prints as [value], an error as [code,
            // message, details].
            println("$methode ${arguments ?: ""} -> ${reponse ?: "not implemented"}")
        }
    }
}
