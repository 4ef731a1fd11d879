/*
 * Form row that shows a spinner of options in edit mode instead of a text field. The constructor
 * swaps in a spinner edit layout, prepareViewEditing fills the spinner from options, and one inner
 * listener records each choice in selectedIndex before forwarding it to an optional outside
 * listener.
 */
package com.evvania.android.form;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.evvania.android.R;

public class BWFormSelectModel extends BWFormModel {

    private Object[] options;
    /**
     * Sets the spinner's first selection and then follows each user choice; nothing checks it
     * against the options length.
     */
    private int selectedIndex;
    /**
     * Created once per model and reattached to every spinner this model prepares.
     */
    private final AdapterView.OnItemSelectedListener innerItemSelectedListener;
    private AdapterView.OnItemSelectedListener onItemSelectedListener;

    public BWFormSelectModel(Object[] options, int selectedIndex) {
        this.options = options;
        this.selectedIndex = selectedIndex;
        // That layout must hold a Spinner tagged "spinner".
        setEditLayoutResource(R.layout.bw_form_edit_select);

        innerItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                BWFormSelectModel.this.selectedIndex = position;

                if (onItemSelectedListener != null) {
                    onItemSelectedListener.onItemSelected(parent, view, position, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    public Object[] getOptions() {
        return options;
    }

    public void setOptions(Object[] options) {
        this.options = options;
    }

    /**
     * Replaces the base text field setup entirely; each option is shown through its toString.
     */
    @Override
    protected void prepareViewEditing(View view) {

        Spinner spinner = (Spinner) view.findViewWithTag("spinner");

        ArrayAdapter<Object> adapter =
                new ArrayAdapter<Object>(view.getContext(), android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The selection is applied before the listener is attached.
        spinner.setSelection(selectedIndex, false);

        spinner.setOnItemSelectedListener(innerItemSelectedListener);
    }

    /**
     * Receives each selection after selectedIndex has been updated.
     */
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }
}
