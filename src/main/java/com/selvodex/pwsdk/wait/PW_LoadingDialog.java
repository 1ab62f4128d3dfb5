/*
 * Keeps at most one non-cancelable "登录中..." progress dialog in a static field. show replaces any
 * existing dialog on the activity's UI thread, and dismiss posts the close to the main looper.
 * Both paths run closeDialog on the main thread, so the field is touched only there.
 */
package com.selvodex.pwsdk.wait;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

/**
 * 登录请求进行中的等待框
 */
public class PW_LoadingDialog {

    private static ProgressDialog waitingDialog;

    /**
     * Shown on the activity's UI thread; one dialog at a time.
     */
    public static void show(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closing first keeps a second show from leaving the earlier dialog on screen with
                // no reference to it.
                closeDialog();
                // A finishing activity cannot host a new window, so nothing is shown and the field
                // stays null.
                if (activity.isFinishing()) return;
                waitingDialog = new ProgressDialog(activity);
                waitingDialog.setMessage("登录中...");
                // The user cannot cancel it, so every show needs a matching dismiss.
                waitingDialog.setCancelable(false);
                waitingDialog.show();
            }
        });
    }

    /**
     * Called from OkHttp's thread, so the dialog is closed on the UI thread.
     */
    public static void dismiss() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                closeDialog();
            }
        });
    }

    private static void closeDialog() {
        if (waitingDialog == null) return;
        try {
            waitingDialog.dismiss();
        } catch (Exception e) {
            // The activity that owned the dialog may already be gone.
        }
        // The field is cleared even when dismiss threw, so the next show starts fresh.
        waitingDialog = null;
    }
}
