/*
 * Redirects AlertDialog.Builder button calls so that text and listener meant for one slot are
 * registered on the other; only the CharSequence overloads are overridden here.
 */
package app.daldania;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

// Builder whose positive and negative buttons trade places.
public class SwappedButtonDialogBuilder extends AlertDialog.Builder {

    public SwappedButtonDialogBuilder(Context context) {
        super(context);
    }

    @Override
    public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        // A listener given here fires as the positive button, so its which argument is
        // BUTTON_POSITIVE.
        return super.setPositiveButton(text, listener);
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return super.setNegativeButton(text, listener);
    }
}
