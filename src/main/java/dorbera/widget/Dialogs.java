package dorbera.widget;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

public class Dialogs {

    // style is an AlertDialog theme number, such as AlertDialog.THEME_HOLO_DARK (2).
    public static Dialog createProgressDialog(Activity activity, int messageId, int style) {
        // The dialog is returned unshown, and the caller decides when to show it.
        ProgressDialog dialog = new ProgressDialog(activity, style);
        dialog.setMessage(activity.getString(messageId));
        return dialog;
    }
}
