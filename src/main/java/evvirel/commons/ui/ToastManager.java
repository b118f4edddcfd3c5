/*
 * Shows a short toast whose text comes from a string resource, in one static call.
 */
package evvirel.commons.ui;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows toasts.
 */
public final class ToastManager {

    private ToastManager() {}

    public static void showShort(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
