// Small working replacement for AlphaIndicator's tab view: a text tab that shows whether it is
// the selected one (full colour) or not (grey).
package com.lzy.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

public class AlphaView extends TextView {
    public AlphaView(Context context) {
        this(context, null);
    }

    public AlphaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIconAlpha(0);
    }

    /** 1 for the selected tab, 0 for the others. */
    public void setIconAlpha(float alpha) {
        setTextColor(alpha >= 0.5f ? Color.rgb(0x21, 0x96, 0xF3) : Color.GRAY);
    }
}
