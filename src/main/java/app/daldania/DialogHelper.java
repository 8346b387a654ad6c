/*
 * Pops up a dialog showing one text string at a chosen window offset, with a transparent window
 * background so only the inflated layout is drawn. The two methods differ only in layout and
 * anchoring. The first pins the window's top-left corner, so posX and posY count from there; the
 * second centres the window, so the same numbers shift it away from the centre.
 */
package app.daldania;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import my.com.calledor.ubizz.R;

public class DialogHelper {

    public static void showInfoDialog(Context context, Integer posX, Integer posY, String text){

        final Dialog dialog = new Dialog(context);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

        wmlp.gravity = Gravity.TOP | Gravity.LEFT;
        wmlp.width = WindowManager.LayoutParams.WRAP_CONTENT;

        wmlp.x = posX;
        wmlp.y = posY;

        // setContentView must come before findViewById. Both layouts need a TextView with id
        // txtinfotext, or infoText is null and setText throws.
        dialog.setContentView(R.layout.dialog_info);
        TextView infoText = dialog.findViewById(R.id.txtinfotext);

        infoText.setText(text);



        dialog.show();

    }

    public static void showLipperDialog(Context context, Integer posX, Integer posY, String text){

        final Dialog dialog = new Dialog(context);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

        wmlp.gravity = Gravity.CENTER;
        wmlp.width = WindowManager.LayoutParams.WRAP_CONTENT;

        wmlp.x = posX;
        wmlp.y = posY;

        dialog.setContentView(R.layout.dialog_lipper);
        TextView infoText = dialog.findViewById(R.id.txtinfotext);

        infoText.setText(text);



        dialog.show();

    }
}
