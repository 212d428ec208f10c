/*
 * Drives MainActivity through the ovh.seamon/maj channel and the MajRecepteur receiver, then
 * checks the replies and the installer sessions on Robolectric's package manager. Each test
 * launches the activity with lance, whose setup() registers the channel, and then calls appelle,
 * which first drains the main looper so that statuses broadcast meanwhile are stored. Without the
 * install source, installe answers an error, and without the debuggable flag a maj_apk launch
 * opens no session. Statuses are read back either over the channel or with
 * MiseAJour.dernierStatut.
 */
package ovh.seamon.seamon_sdl

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A small temporary file passed as the APK path; the tests show that a missing path or a
     * directory is refused with the code fichier.
     */
    private val apk = File.createTempFile("maj", ".apk").apply { writeText("apk") }

    // The host's part: a device knows who installed the app.
    private fun installeeParAdb() = shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, "com.android.shell")
    private fun lanceur() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    private fun lance(intent: Intent = lanceur()) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    /**
     * Package names of all open installer sessions; their count tells how many installs were
     * started.
     */
    private fun sessions() = app.packageManager.packageInstaller.allSessions.map { it.appPackageName }

    /**
     * activite defaults to a fresh launch, so tests that check state across calls pass the same
     * activity.
     */
    private fun appelle(methode: String, arguments: Map<String, Any?>? = null, activite: MainActivity = lance().get()): List<Any?>? {
        shadowOf(Looper.getMainLooper()).idle()
        return activite.flutterEngine.dartExecutor.binaryMessenger.invokeMethod("ovh.seamon/maj", methode, arguments)
    }

    /**
     * setClass makes the broadcast explicit to MajRecepteur; idling runs its onReceive before the
     * test reads the status.
     */
    private fun recoit(intent: Intent) {
        app.sendBroadcast(intent.setClass(app, MajRecepteur::class.java))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun sourceRepondLInstallateur() {
        installeeParAdb()
        assertEquals(listOf("com.android.shell"), appelle("source"))
    }

    @Test
    fun installeOuvreEtValideUneSession() {
        installeeParAdb()
        val activite = lance().get()
        assertEquals(listOf(true), appelle("installe", mapOf("chemin" to apk.path), activite))
        assertEquals(listOf("ovh.seamon.seamon_sdl"), sessions())
        // Robolectric's installer commits at once and reports no status, which MajRecepteur stores as a failure.
        assertEquals(listOf("echec:${PackageInstaller.STATUS_FAILURE}:null"), appelle("dernierStatut", activite = activite))
    }

    @Test
    fun installeRepondUneErreur() {
        val activite = lance().get()
        // null, a missing file and a directory each give the error code fichier and open no
        // session.
        for (chemin in listOf(null, apk.path + ".absent", apk.parent)) {
            assertEquals("fichier", appelle("installe", mapOf("chemin" to chemin), activite)!![0])
        }
        assertEquals(emptyList<String>(), sessions())
        // Without an install source, MiseAJour.installe throws.
        val erreur = appelle("installe", mapOf("chemin" to apk.path), activite)!!
        assertEquals("installation", erreur[0])
        assertTrue("NameNotFoundException" in erreur[1] as String)
        assertEquals(emptyList<String>(), sessions())
    }

    @Test
    fun dernierStatutEstNulAvantUnStatut() {
        assertEquals(listOf(null), appelle("dernierStatut"))
        recoit(Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertEquals(listOf("succes"), appelle("dernierStatut"))
    }

    @Test
    fun methodeInconnueNonImplementee() {
        // An unknown method gets notImplemented, which the messenger returns as null.
        assertNull(appelle("inconnue"))
    }

    @Test
    fun majApkSeulementSurUneBuildDebug() {
        installeeParAdb()
        lance(lanceur().putExtra("maj_apk", apk.path))
        assertEquals(emptyList<String>(), sessions())
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val controleur = lance(lanceur().putExtra("maj_apk", apk.path))
        // The activity removes maj_apk from the intent it handled, both at launch and in
        // onNewIntent.
        assertFalse(controleur.get().intent.hasExtra("maj_apk"))
        val nouvelle = lanceur().putExtra("maj_apk", apk.path)
        controleur.newIntent(nouvelle)
        assertFalse(nouvelle.hasExtra("maj_apk"))
        // A missing file's session is abandoned.
        controleur.newIntent(lanceur().putExtra("maj_apk", apk.path + ".absent"))
        // Two remain, one from the debuggable launch and one from the new intent; the abandoned
        // session is gone from allSessions.
        assertEquals(2, sessions().size)
    }

    @Test
    fun recepteurMemoriseConfirmationEtEchec() {
        val confirmation = Intent(Intent.ACTION_VIEW)
        // A pending user action stores confirmation and starts the intent carried in EXTRA_INTENT.
        recoit(Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirmation))
        assertEquals("confirmation", MiseAJour.dernierStatut(app))
        val demarree = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, demarree.action)
        recoit(Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "conflit"))
        // A failure is stored as echec, then the status code, then the message.
        assertEquals("echec:${PackageInstaller.STATUS_FAILURE_CONFLICT}:conflit", MiseAJour.dernierStatut(app))
    }
}
