package my.com.calledor.fundproduct.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Edit box that leaves focus and hides the soft keyboard when Back is pressed while the keyboard
 * is open.
 */
public class CustomEditText extends EditText {

    Context context;
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Kept so onKeyPreIme can reach the input method service.
        this.context = context;
    }

    // Releasing Back drops focus and hides the soft keyboard. Every key then goes on as usual: an
    // open keyboard takes Back itself, and with none open Back still leaves the screen.
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            clearFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
