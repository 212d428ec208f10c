package ovh.seamon.seamon_sdl

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * Installation APK déléguée à l’installateur système Android.
 * Si Android demande une confirmation, elle est gérée par [MajRecepteur].
 */
object MiseAJour {
    const val TAG = "SeamonMaj"

    /**
     * Transmet l’APK à l’installateur système.
     */
    @Throws(IOException::class)
    fun installe(ctx: Context, apk: File) {
        val installeur = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(ctx.packageName)
        // setRequireUserAction exists only from API 31; on older systems the installer may ask the
        // user to confirm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // demande une installation sans action de l’utilisateur, quand le
            // système l’autorise
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        // The session id is also the PendingIntent request code, so concurrent sessions don't
        // share and overwrite one PendingIntent.
        val identifiant = installeur.createSession(params)
        installeur.openSession(identifiant).use { session ->
            try {
                session.openWrite("seamon.apk", 0, apk.length()).use { sortie ->
                    FileInputStream(apk).use { it.copyTo(sortie) }
                    // Flushes the written bytes to disk before the stream closes and the session is
                    // committed.
                    session.fsync(sortie)
                }
                val retour = Intent(ctx, MajRecepteur::class.java)
                // Must be mutable, because the system adds the status extras read by MajRecepteur to
                // this intent.
                val drapeaux = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                val pi = PendingIntent.getBroadcast(ctx, identifiant, retour, drapeaux)
                Log.i(TAG, "session $identifiant : envoi de ${apk.length()} octets, source actuelle = ${source(ctx)}")
                // le commit est asynchrone : le statut remonte dans [MajRecepteur]
                session.commit(pi.intentSender)
            } catch (e: Exception) {
                // sans abandon, la session resterait ouverte avec ses données
                session.abandon()
                throw e
            }
        }
    }

    /**
     * Nom du paquet qui a installé l’appli, ou null.
     */
    fun source(ctx: Context): String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        ctx.packageManager.getInstallSourceInfo(ctx.packageName).installingPackageName
    } else {
        @Suppress("DEPRECATION")
        ctx.packageManager.getInstallerPackageName(ctx.packageName)
    }

    private const val PREFS = "seamon_maj"

    /** Mémorise le résultat de la dernière session, pour l’afficher dans l’appli. */
    fun memoriseStatut(ctx: Context, statut: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("dernier_statut", statut).putLong("dernier_statut_t", System.currentTimeMillis()).apply()
    }

    /**
     * Null until a first status has been recorded.
     */
    fun dernierStatut(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("dernier_statut", null)
}
