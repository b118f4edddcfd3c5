/*
 * Builds, configures and shows alert dialogs through one shared creator. showAlertDialog passes
 * its arguments on, together with a callback that sets touch-outside cancellation. The creator's
 * show helper then adds up to three buttons, applies cancelability, runs that callback on the
 * created dialog and only then shows it. All buttons share one click listener, which can tell them
 * apart by the which argument the framework passes.
 */
package evvirel.commons.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Shows dialogs through the library's own {@link DialogCreator}.
 */
public final class DialogManager {

    /**
     * A single instance serves every call; the creator has no fields of its own.
     */
    private static final DialogCreator CREATOR = new AlertDialogCreator();

    private DialogManager() {}

    /**
     * buttons[0] is the positive button, buttons[1] the negative and buttons[2] the neutral one.
     */
    public static Dialog showAlertDialog(Context context, String title, String message, String[] buttons,
                                         DialogInterface.OnClickListener listener, boolean cancelable,
                                         final boolean canceledOnTouchOutside) {
        return CREATOR.showAlertDialog(context, title, message, buttons, listener, cancelable, new BeforeShowCallback() {
            @Override
            public void onBeforeShow(Dialog dialog) {
                // Runs after create() and before show(), so the setting is already in place when
                // the dialog first appears.
                dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            }
        });
    }

    /**
     * Builds every dialog as an android.app.AlertDialog.
     */
    private static class AlertDialogCreator extends DialogCreator {

        @Override
        protected Dialog showAlertDialog(Context context, String title, String message, String[] buttons, DialogInterface.OnClickListener listener, boolean cancelable, BeforeShowCallback callback) {
            return show(new AlertDialog.Builder(context).setTitle(title).setMessage(message), buttons, listener, cancelable, callback);
        }

        @Override
        protected Dialog showViewDialog(Context context, String title, View contentView, String[] buttons, DialogInterface.OnClickListener listener, boolean cancelable, BeforeShowCallback callback) {
            return show(new AlertDialog.Builder(convertThemeForViewDialog(context)).setTitle(title).setView(contentView), buttons, listener, cancelable, callback);
        }

        @Override
        protected Dialog showProgressDialog(Context context, String title, String message, String[] buttons, DialogInterface.OnClickListener listener, boolean cancelable, BeforeShowCallback callback) {
            return show(new AlertDialog.Builder(context).setTitle(title).setMessage(message).setView(new ProgressBar(context)), buttons, listener, cancelable, callback);
        }

        /**
         * Lets a subclass swap the context used to build view dialogs; here the context is
         * returned unchanged, so the caller's theme applies.
         */
        @Override
        protected Context convertThemeForViewDialog(Context context) {
            return context;
        }

        private static Dialog show(AlertDialog.Builder builder, String[] buttons, DialogInterface.OnClickListener listener, boolean cancelable, BeforeShowCallback callback) {
            // A null array adds no buttons, and a shorter array leaves out the missing ones;
            // {"OK"} gives only a positive button, and entries past the third are ignored.
            if (buttons != null) {
                if (buttons.length > 0) builder.setPositiveButton(buttons[0], listener);
                if (buttons.length > 1) builder.setNegativeButton(buttons[1], listener);
                if (buttons.length > 2) builder.setNeutralButton(buttons[2], listener);
            }
            // create() must come first so the callback has a Dialog to adjust.
            Dialog dialog = builder.setCancelable(cancelable).create();
            if (callback != null) callback.onBeforeShow(dialog);
            dialog.show();
            return dialog;
        }
    }
}
