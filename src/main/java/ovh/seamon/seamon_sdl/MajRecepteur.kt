package ovh.seamon.seamon_sdl

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

/**
 * Réception du statut posé par [MiseAJour] (renseigné directement par le
 * système Android).
 */
class MajRecepteur : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // An intent without EXTRA_STATUS is treated as a failure.
        when (val statut = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_SUCCESS -> {
                Log.i(MiseAJour.TAG, "installée sans action de l'utilisateur ou après confirmation")
                MiseAJour.memoriseStatut(ctx, "succes")
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                Log.i(MiseAJour.TAG, "confirmation demandée à l'utilisateur")
                MiseAJour.memoriseStatut(ctx, "confirmation")
                val confirmation: Intent? = intent.getParcelableExtra(Intent.EXTRA_INTENT)
                // The receiver's context is not an activity, so the confirmation screen needs its
                // own task.
                confirmation?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (confirmation != null) ctx.startActivity(confirmation)
            }
            else -> {
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                Log.w(MiseAJour.TAG, "échec ($statut) : $message")
                // The message may be absent, which stores the text null after the code.
                MiseAJour.memoriseStatut(ctx, "echec:$statut:$message")
            }
        }
    }
}
