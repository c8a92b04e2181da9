/*
 * Stand-in for Material components' TextInputLayout (its resources need aapt2, which is not here):
 * a vertical LinearLayout around its input, enough to inflate from a layout.
 */
package com.google.android.material.textfield;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TextInputLayout extends LinearLayout {

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
