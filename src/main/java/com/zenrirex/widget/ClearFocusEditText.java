/*
 * An EditText that gives up focus after an editor action, such as the keyboard's Done key, and
 * after Back is pressed, hiding the soft keyboard first if it is serving this view.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

public class ClearFocusEditText extends AppCompatEditText {

    public ClearFocusEditText(Context context) {
        super(context);
    }

    public ClearFocusEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClearFocusEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onEditorAction(int action) {
        super.onEditorAction(action);
        // clearFocus is posted so that it runs after the superclass has finished handling the
        // action.
        post(new Runnable() {
            @Override
            public void run() {
                clearFocus();
            }
        });
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back is consumed here: the keyboard is hidden if it is active for this view, and focus
        // is cleared on a later pass; returning true marks the key as handled, so it is not
        // dispatched further.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && imm.isActive(this)) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    clearFocus();
                }
            });
            return true;
        }

        return super.onKeyPreIme(keyCode, event);
    }
}
