/*
 * Stand-in for Material components' TextInputEditText (its resources need aapt2, which is not
 * here): a plain EditText, so it inflates, takes typing and shows an error.
 */
package com.google.android.material.textfield;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class TextInputEditText extends EditText {

    public TextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
