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

    // Back drops focus and hides the soft keyboard; every key event is consumed here.
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clearFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        return true;
    }
}
