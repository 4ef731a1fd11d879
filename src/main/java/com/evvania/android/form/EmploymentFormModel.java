/*
 * Form row that holds an Employment and has its own edit layout, but whose prepareView does
 * nothing, so inflated views keep their layout defaults.
 */
package com.evvania.android.form;

import android.view.View;

import com.evvania.android.R;
import com.evvania.android.model.Employment;

public class EmploymentFormModel extends BWFormModel {

    private Employment employment;

    public EmploymentFormModel(Employment employment) {
        this.employment = employment;
        setEditLayoutResource(R.layout.form_employment_edit);
    }

    @Override
    public void prepareView(View view) {
    }

}
