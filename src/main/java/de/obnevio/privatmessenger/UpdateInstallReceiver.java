/*
 * Handles the result broadcast of a PackageInstaller app-update session. When the installer needs
 * the user to confirm, it launches the confirmation intent carried in the broadcast; otherwise it
 * shows a long toast reporting success, or failure together with the installer's message.
 */
package de.obnevio.privatmessenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.widget.Toast;

public final class UpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status extra defaults to failure, so such a broadcast ends in the failure
        // toast.
        int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE
        );
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Android 13 and later use the typed getParcelableExtra overload; older versions use
            // the untyped one.
            Intent confirmation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra(
                    Intent.EXTRA_INTENT, Intent.class)
                    : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation != null) {
                // NEW_TASK is required because a receiver's context is not an activity and has no
                // task to start into.
                confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirmation);
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            Toast.makeText(
                    context,
                    "CipherNote wurde aktualisiert.",
                    Toast.LENGTH_LONG
            ).show();
        } else {
            String message = intent.getStringExtra(
                    PackageInstaller.EXTRA_STATUS_MESSAGE
            );
            Toast.makeText(
                    context,
                    "Update nicht installiert"
                            + (message == null
                            ? "."
                            : ": " + message),
                    Toast.LENGTH_LONG
            ).show();
        }
    }
}
