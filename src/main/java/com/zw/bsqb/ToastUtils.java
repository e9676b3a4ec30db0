/*
 * Shows short toasts through one shared static Toast, changing its text on later calls instead of
 * creating another.
 */
package com.zw.bsqb;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {
    static Toast toast;

    public static void show(Context context, String str) {
        try {
            if (toast != null) {
                toast.setText(str);
            } else {
                toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
            }
            toast.show();
        } catch (Exception e) {
            // If that fails, for example off a looper thread, a new toast is posted to the main
            // thread.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, str, Toast.LENGTH_SHORT).show());
        }
    }
}
