/*
 * Thin helpers over an Android context: getColor and getDrawable defer to ContextCompat,
 * applyTheme copies the manifest's application theme onto an activity, and getAppIcon renders the
 * launcher icon into a new ARGB bitmap.
 */
package dorbera.cache;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class AppHelper {

    /**
     * ContextCompat chooses the resource lookup that the running API level supports.
     */
    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    public static Drawable getDrawable(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }

    // Gives a library activity the host app's theme; call before setContentView.
    public static void applyTheme(Activity activity) {
        int theme = activity.getApplicationInfo().theme;
        // Zero means the manifest sets no application theme, so the activity keeps its own.
        if (theme != 0) {
            activity.setTheme(theme);
        }
    }

    // The app's icon drawn into a bitmap, or null when the app has none.
    public static Bitmap getAppIcon(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        if (info.icon == 0) {
            return null;
        }
        Drawable icon = context.getPackageManager().getApplicationIcon(info);
        // A drawable without an intrinsic size reports -1, and createBitmap rejects sizes below 1,
        // so such an icon becomes a 1 by 1 bitmap.
        int width = Math.max(icon.getIntrinsicWidth(), 1);
        int height = Math.max(icon.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Bounds must be set before draw, or the drawable paints into an empty rectangle.
        icon.setBounds(0, 0, width, height);
        icon.draw(new Canvas(bitmap));
        return bitmap;
    }
}
