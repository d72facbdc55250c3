/*
 * Tests UpdateInstallReceiver by sending it PackageInstaller status broadcasts under Robolectric.
 * Each test then checks, through Robolectric shadows, which activity was started and how many
 * toasts were shown. broadcast addresses the receiver by explicit component and idles the main
 * looper, so onReceive has finished before any assertion runs. The last test inflates the native
 * player layout and reads the launcher colour, icons and banner. It also checks that the
 * application icon is the launcher mipmap.
 */
package com.belsalio.mock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public final class UpdateInstallReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends the installer's status to the receiver that the manifest registers. */
    private void broadcast(Intent extras) {
        app.sendBroadcast(extras.setComponent(new ComponentName(app, UpdateInstallReceiver.class)));
        // Robolectric delivers the broadcast on the main looper. Without idling it, the receiver
        // would not yet have run when the shadows are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent status(int status) {
        return new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    @Test
    public void pendingUserActionStartsConfirmationInNewTask() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // The confirmation intent travels as EXTRA_INTENT, and the receiver is expected to start
        // it.
        broadcast(status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        // A receiver is not an Activity context, so Android requires FLAG_ACTIVITY_NEW_TASK to
        // start an activity from it.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void pendingUserActionWithoutIntentStartsNothing() {
        // With no EXTRA_INTENT, the pending-action case must neither start anything nor show a
        // toast.
        broadcast(status(PackageInstaller.STATUS_PENDING_USER_ACTION));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void failureAndMissingStatusEachShowErrorToast() {
        broadcast(status(PackageInstaller.STATUS_FAILURE_CONFLICT));
        assertEquals(1, ShadowToast.shownToastCount());
        // The toast text must begin with the receiver's Spanish failure prefix.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Android no pudo instalar"));
        broadcast(new Intent());
        // An intent with no EXTRA_STATUS also counts as an error. The toast count is cumulative
        // within the test, so it reaches 2.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void successIsSilent() {
        broadcast(status(PackageInstaller.STATUS_SUCCESS));
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void resourcesResolveToRIds() {
        // The layout is inflated with a null root, and findViewById returns the view itself or a
        // descendant carrying that id.
        SurfaceView view = (SurfaceView) LayoutInflater.from(app)
                .inflate(R.layout.native_player_surface, null)
                .findViewById(R.id.native_player_view);
        assertEquals(R.id.native_player_view, view.getId());
        // The colour is compared as an ARGB int, with the alpha byte fully opaque.
        assertEquals(0xFF1E3A5F, app.getColor(R.color.ic_launcher_background));
        for (int image : new int[] {R.mipmap.ic_launcher, R.mipmap.ic_launcher_round,
                R.drawable.ic_launcher_foreground, R.drawable.tv_banner}) {
            // A positive intrinsic width shows each image resource actually loaded.
            assertTrue(app.getDrawable(image).getIntrinsicWidth() > 0);
        }
        assertEquals(R.mipmap.ic_launcher, app.getApplicationInfo().icon);
    }
}
