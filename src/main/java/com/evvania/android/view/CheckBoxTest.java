/*
 * A CheckBox subclass whose two overrides only forward to the superclass, so it behaves like a
 * plain CheckBox. Its three constructors match the framework's inflation and code paths.
 */
package com.evvania.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class CheckBoxTest extends CheckBox {

    public CheckBoxTest(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CheckBoxTest(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxTest(Context context) {
        super(context);
    }
    
    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
    }
    
    @Override
    public void refreshDrawableState() {
        super.refreshDrawableState();
    }
    
}
