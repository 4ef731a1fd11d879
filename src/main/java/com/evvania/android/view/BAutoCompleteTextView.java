/*
 * An autocomplete text field that asks its dropdown to close once a completion is chosen. When an
 * item is picked, the field keeps the typed text instead of replacing it with the item.
 */
package com.evvania.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import java.lang.reflect.Method;

public class BAutoCompleteTextView extends AutoCompleteTextView {

    public BAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public BAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BAutoCompleteTextView(Context context) {
        super(context);
        init();
    }
    
    /**
     * The dismiss setting is reached by reflection. If the lookup or the call throws, the trace is
     * printed and the view keeps its default behavior.
     */
    private void init() {
        try {
            Method method = AutoCompleteTextView.class.getMethod("setDropDownDismissedOnCompletion",
                            new Class[] { boolean.class });
            method.invoke(this, new Object[] { true });
          }
          catch (Exception e) {
            e.printStackTrace();
          }
    }
    
    @Override
    protected CharSequence convertSelectionToString(Object selectedItem)
    {
        return getText();
    }
    
}
