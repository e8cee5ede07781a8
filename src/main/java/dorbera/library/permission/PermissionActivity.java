/*
 * Asks for a set of runtime permissions and, once they are all granted, relaunches the activity
 * that started this one for a result. A caller first passes the list to the static
 * checkPermissions, which stores it in the shared static array that onCreate and
 * requestPermissions read later. onCreate either continues at once or opens the system dialog, and
 * onRequestPermissionsResult decides whether to continue, ask again or close.
 */
package dorbera.library.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import dorbera.cache.AppHelper;
import dorbera.library.R;

public class PermissionActivity extends Activity {

    /**
     * Holds the last list given to checkPermissions and is shared by every instance; it stays
     * empty until that method runs, and with an empty list every check passes.
     */
    private static String[] permissions = {};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.applyTheme(this);

        setContentView(R.layout.permission_activity);

        // Passing the static array back in leaves it unchanged and reuses the same all-granted
        // check.
        if (checkPermissions(this, permissions)) {
            startCallingActivity();
        } else {
            requestPermissions();
        }

        ImageView ivAppIcon = (ImageView) findViewById(R.id.permission_app_icon);
        Bitmap appIcon = AppHelper.getAppIcon(this);
        if (appIcon != null) {
            ivAppIcon.setImageBitmap(appIcon);
            ivAppIcon.setVisibility(View.VISIBLE);
        } else {
            ivAppIcon.setVisibility(View.GONE);
        }
    }

    public static boolean checkPermissions(Context context, @NonNull String[] perms) {
        permissions = perms;

        boolean allGranted = true;
        for (String permission : perms) {
            // Starts true and becomes false after the first missing permission, so an empty list
            // counts as granted.
            allGranted = allGranted && (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
        }
        return allGranted;
    }

    private void startCallingActivity() {
        try {
            Intent intent = new Intent();
            // The new intent targets the component returned by getCallingActivity, so this screen
            // relaunches its caller and then closes itself.
            intent.setComponent(this.getCallingActivity());
            startActivity(intent);
            finish();
        } catch (Exception | Error e) {
            // Any Exception or Error while relaunching ends the whole process.
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1111: {
                if (grantResults.length > 0) {
                    boolean allGranted = true;
                    for (int result : grantResults) {
                        allGranted = allGranted && (result == PackageManager.PERMISSION_GRANTED);
                    }
                    // Becomes true when at least one permission can still show the system prompt.
                    boolean canAsk = false;
                    for (String permission : permissions) {
                        canAsk = canAsk || ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                    }
                    if (allGranted) {
                        startCallingActivity();
                    } else if (canAsk) {
                        // A denial asks again while the system still shows the request, so the
                        // user is re-prompted until every permission is granted.
                        requestPermissions();
                    } else {
                        // Denied with "don't ask again": a new request would be refused at once.
                        finish();
                    }
                } else {
                    // Android delivers empty result arrays when the request is interrupted, and
                    // this path then continues to the caller as if granted.
                    startCallingActivity();
                }
                break;
            }
        }
    }

    private void requestPermissions() {
        // Request code 1111 must match the case handled in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, permissions, 1111);
    }
}
