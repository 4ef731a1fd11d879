/*
 * A square relative-layout cell that shows or hides a child marked as checked when its checked
 * state changes. That child does not exist until the layout's children are inflated. So it is
 * looked up by id in the constructors, again in onFinishInflate, and lazily in getCheckedView.
 */
package com.evvania.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.evvania.android.R;
import com.evvania.android.layout.SquareRelativeLayout;

public class ContactSearchView extends SquareRelativeLayout {

    private View checkedView;
    
    public ContactSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupViews();
    }
    
    public ContactSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }
    
    public ContactSearchView(Context context) {
        super(context);
        setupViews();
    }
    
    private void setupViews() {
        if (checkedView == null) {
            checkedView = findViewById(R.id.cell_contact_checked);
        }
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupViews();
    }
    
    public View getCheckedView() {
        if (checkedView == null) {
            setupViews();
        }
        return checkedView;
    }

    @Override
    public void setChecked(boolean checked) {
        // Only a real change touches the child, and it does so before super updates the state.
        // Until the first change, the child keeps the visibility set in the layout.
        if (isChecked() != checked) {
            updateChecked(checked);
        }
        super.setChecked(checked);
    }
    
    private void updateChecked(boolean checked) {
        if (getCheckedView() != null) {
            getCheckedView().setVisibility(checked ? View.VISIBLE : View.GONE);
        }
    }

}
