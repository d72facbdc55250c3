/*
 * Reacts to PackageInstaller status broadcasts during an app update. When the user must confirm,
 * it launches the confirmation intent supplied by the system. Any other status that is not success
 * shows a long Spanish toast saying the update could not be installed, and success shows nothing.
 */
package com.belsalio.mock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.widget.Toast;

public final class UpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with no status extra counts as failure and shows the error toast.
        int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE
        );

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmationIntent;
            // From API 33, the typed getParcelableExtra overload is used; older releases use the
            // untyped one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                confirmationIntent = intent.getParcelableExtra(
                        Intent.EXTRA_INTENT,
                        Intent.class
                );
            } else {
                confirmationIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            if (confirmationIntent != null) {
                // A receiver context is not an activity, so NEW_TASK is needed to start the
                // confirmation screen.
                confirmationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirmationIntent);
            }
            // Returning here keeps the pending status from reaching the failure toast below.
            return;
        }

        if (status != PackageInstaller.STATUS_SUCCESS) {
            Toast.makeText(
                    context,
                    "Android no pudo instalar la actualización de Palco TV.",
                    Toast.LENGTH_LONG
            ).show();
        }
    }
}
