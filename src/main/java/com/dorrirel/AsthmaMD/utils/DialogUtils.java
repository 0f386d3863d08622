/*
 * Builds modal AlertDialogs with a localized "AsthmaMD" title, no icon and one or two buttons, and
 * returns them unshown, so the caller decides when to call show(). Each dialog is non-cancelable:
 * back-press and outside touches do nothing, and only a button closes it. Button handlers first
 * notify the optional delegate and then dismiss the dialog. The delegate interfaces are the only
 * way a button result reaches the caller.
 */
package com.dorrirel.AsthmaMD.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import com.dorrirel.AsthmaMD.AppClass;

public class DialogUtils {
    @NonNull
    public static AlertDialog createOkAlertDialog(@NonNull Context context, @NonNull String message)
    {
        // A null context falls back to the application-wide context held by AppClass, despite the
        // NonNull annotation.
        Context alertContext = null;
        if (context == null) {
            alertContext = AppClass.applicationContext;
        } else {
            alertContext = context;
        }
        final AlertDialog alertDialog = new AlertDialog.Builder(alertContext).create();
        alertDialog.setTitle(Lang.localizedStringForKey("AsthmaMD"));
        alertDialog.setMessage(message);
        alertDialog.setIcon(null);
        // Non-cancelable, so the only way out is the Ok button, whose handler dismisses the
        // dialog.
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, Lang.localizedStringForKey("Ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                alertDialog.dismiss();
            }
        });
        return  alertDialog;
    }

    /**
     * Receives which button closed an Ok/Cancel dialog; each callback runs before the dialog is
     * dismissed.
     */
    public interface OkCancelDialogDelegate {
        void cancelButtonPressed();
        void okButtonPressed();
    }

    @NonNull
    public static AlertDialog createOkCancelAlertDialog(@NonNull Context context, @NonNull String message,
                                                      @NonNull final OkCancelDialogDelegate delegate)
    {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(Lang.localizedStringForKey("AsthmaMD"));
        alertDialog.setMessage(message);
        alertDialog.setIcon(null);
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, Lang.localizedStringForKey("Ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The delegate is null-checked, so with no delegate the button just closes the
                // dialog.
                if (delegate != null) {
                    delegate.okButtonPressed();
                }
                alertDialog.dismiss();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, Lang.localizedStringForKey("Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (delegate != null) {
                    delegate.cancelButtonPressed();
                }
                alertDialog.dismiss();
            }
        });
        return  alertDialog;
    }

    /**
     * Receives which button closed an action dialog; the action button is the positive one.
     */
    public interface ActionDialogDelegate {
        void cancelButtonPressed();
        void actionButtonPressed();
    }

    @NonNull
    public static AlertDialog createActionAlertDialog(@NonNull Context context, @NonNull String message,
                                                      @NonNull String actionButtonText, @NonNull ActionDialogDelegate delegate)
    {
        // Passes the localized "Cancel" string as the negative label. The five-argument overload
        // looks labels up again, and a translated label that is not itself a key comes back
        // unchanged.
        return createActionAlertDialog(context, message, actionButtonText, Lang.localizedStringForKey("Cancel"), delegate);
    }

    @NonNull
    public static AlertDialog createActionAlertDialog(@NonNull Context context, @NonNull String message, @NonNull String actionButtonText,
                                                      @NonNull String cancelButtonText, @NonNull ActionDialogDelegate delegate)
    {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(Lang.localizedStringForKey("AsthmaMD"));
        alertDialog.setMessage(message);
        alertDialog.setIcon(null);
        alertDialog.setCancelable(false);
        // Both button texts are passed through Lang as keys, so callers may pass either a key or
        // final text; text with no entry is shown as given.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, Lang.localizedStringForKey(actionButtonText), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (delegate != null) {
                    delegate.actionButtonPressed();
                }

                alertDialog.dismiss();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, Lang.localizedStringForKey(cancelButtonText), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (delegate != null) {
                    delegate.cancelButtonPressed();
                }
                alertDialog.dismiss();
            }
        });
        return  alertDialog;
    }
}
