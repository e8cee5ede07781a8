/*
 * Robolectric tests of PermissionActivity as a permission gate. checkPermissions reports whether
 * every listed permission is granted, and it is called before each gate, whose request is then
 * expected to carry the same list. A gate started with a calling activity requests what is
 * missing, then either relaunches the caller or finishes, depending on the answer. The answer
 * helper feeds results back through the activity result path, so the gate's own permission
 * callback runs.
 */
package dorbera.library.permission;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import dorbera.library.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the permission gate, started for a result by a host activity. */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    /**
     * The gate is expected to relaunch this component once it is done.
     */
    private static final ComponentName CALLER = new ComponentName("dorbera.library", "host.MainActivity");

    private static PermissionActivity startGate() {
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class);
        // The calling activity is set before setup, so it is in place when the gate's lifecycle
        // starts.
        shadowOf(controller.get()).setCallingActivity(CALLER);
        return controller.setup().get();
    }

    /** Answers the pending request the way the platform does, through the activity's result. */
    private static void answer(PermissionActivity gate, int... results) {
        // No results means null data, which the platform reads as empty name and result arrays,
        // the same answer it gives when a request is interrupted.
        Intent data = results.length == 0 ? null : new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMISSIONS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The who string and code 1111 must match the gate's pending request, or the result is not
        // routed to its permission callback.
        shadowOf(gate).internalCallDispatchActivityResult("@android:requestPermissions:", 1111, Activity.RESULT_OK, data);
    }

    private static void assertCallerRelaunched(PermissionActivity gate) {
        assertEquals(CALLER, shadowOf(gate).getNextStartedActivity().getComponent());
        assertTrue(gate.isFinishing());
    }

    @Test
    public void gateRequestsTheStoredPermissionsAndRelaunchesTheCallerOnceGranted() {
        // Nothing is granted yet, so the check fails; the gate below is expected to request these
        // same two permissions.
        assertFalse(PermissionActivity.checkPermissions(RuntimeEnvironment.getApplication(), PERMISSIONS));

        PermissionActivity gate = startGate();

        assertEquals(View.GONE, gate.findViewById(R.id.permission_app_icon).getVisibility());
        ShadowActivity.PermissionsRequest request = shadowOf(gate).getLastRequestedPermission();
        assertEquals(1111, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // Robolectric also records the platform's permission request activity as a started intent.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(gate).getNextStartedActivity().getAction());

        answer(gate, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertCallerRelaunched(gate);
    }

    @Test
    public void checkPermissionsNeedsEveryOneGrantedAndNoneIsAllGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // One granted permission out of two is not enough.
        assertFalse(PermissionActivity.checkPermissions(RuntimeEnvironment.getApplication(), PERMISSIONS));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        assertTrue(PermissionActivity.checkPermissions(RuntimeEnvironment.getApplication(), PERMISSIONS));
        assertCallerRelaunched(startGate());

        // An empty list counts as all granted, and the gate relaunches the caller without asking.
        assertTrue(PermissionActivity.checkPermissions(RuntimeEnvironment.getApplication(), new String[0]));
        assertCallerRelaunched(startGate());
    }

    @Test
    public void aDenialAsksAgainAndAnEmptyResultRelaunchesTheCaller() {
        PermissionActivity.checkPermissions(RuntimeEnvironment.getApplication(), PERMISSIONS);
        PermissionActivity gate = startGate();
        ShadowActivity.PermissionsRequest first = shadowOf(gate).getLastRequestedPermission();

        // Drops the intent from the first request, so the next check sees only the second request.
        shadowOf(gate).clearNextStartedActivities();
        // With a rationale to show for the denied permission, the gate is expected to ask again
        // rather than give up.
        shadowOf(gate.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);

        answer(gate, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        // A new request object with the same code shows that a second request was made.
        assertNotSame(first, shadowOf(gate).getLastRequestedPermission());
        assertEquals(1111, shadowOf(gate).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(gate).getNextStartedActivity().getAction());
        assertFalse(gate.isFinishing());

        // An empty answer relaunches the caller even though audio was never granted.
        answer(gate);
        assertCallerRelaunched(gate);
    }

    @Test
    public void aDenialNotToBeAskedAgainFinishesTheGate() {
        PermissionActivity.checkPermissions(RuntimeEnvironment.getApplication(), PERMISSIONS);
        PermissionActivity gate = startGate();
        ShadowActivity.PermissionsRequest first = shadowOf(gate).getLastRequestedPermission();
        shadowOf(gate).clearNextStartedActivities();

        // With no rationale set, the denial counts as final: no new request, no caller relaunch,
        // and the gate finishes.
        answer(gate, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertSame(first, shadowOf(gate).getLastRequestedPermission());
        assertNull(shadowOf(gate).getNextStartedActivity());
        assertTrue(gate.isFinishing());
    }
}
