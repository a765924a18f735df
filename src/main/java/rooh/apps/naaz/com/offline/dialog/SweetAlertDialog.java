/*
 * Wraps the platform AlertDialog with setters that return the dialog, so calls can be chained.
 */
package rooh.apps.naaz.com.offline.dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * An alert with a title and a message. Every type (Streamer passes 1 for an error) looks the same.
 */
public class SweetAlertDialog extends AlertDialog {
    public SweetAlertDialog(Context context, int alertType) {
        super(context);
    }

    public SweetAlertDialog setTitleText(String text) {
        setTitle(text);
        return this;
    }

    /**
     * Keeps the text's spans when spanned is true, else shows it plain.
     */
    public SweetAlertDialog setContentText(CharSequence text, boolean spanned) {
        // toString drops all spans; the setters also work after show, updating the dialog already
        // on screen.
        setMessage(spanned ? text : text.toString());
        return this;
    }
}
