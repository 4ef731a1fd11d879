/*
 * Dialog that asks the user for one piece of text, with a title and an optional subtitle taken
 * from string resource ids. Save hands the typed text to an EditTextDialogListener; both buttons
 * hide the keyboard first. The resource ids are written to the saved state and read back in
 * onCreateDialog, while the listener is held only in the field. The edit text is found lazily in
 * the dialog and then cached.
 */
package com.evvania.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evvania.android.R;

public class EditTextDialogFragment extends DialogFragment {

    private EditTextDialogListener noteDialogListener;
    private int titleResId;
    private EditText editText;
    private int subTitleResId;

    /**
     * Used when the system recreates the dialog: the ids come back from the saved state, the
     * listener does not.
     */
    public EditTextDialogFragment() {
    }

    /**
     * Subtitle id 0 means no subtitle is set.
     */
    public EditTextDialogFragment(int titleResId, EditTextDialogListener listener){
        noteDialogListener = listener;
        this.titleResId = titleResId;
        this.subTitleResId = 0;
    }

    public EditTextDialogFragment(int titleResId, EditTextDialogListener listener, int subTitleResId){
        noteDialogListener = listener;
        this.titleResId = titleResId;
        this.subTitleResId = subTitleResId;
    }

    /**
     * Receives the text as typed, which may be an empty string.
     */
    public interface EditTextDialogListener {
        public void onTextReady(String note);
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restores the ids written by onSaveInstanceState, so after recreation the title and
        // subtitle match those shown before.
        if (savedInstanceState != null) {
            titleResId = savedInstanceState.getInt("titleResId");
            subTitleResId = savedInstanceState.getInt("subTitleResId");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.fragment_text_edit_dialog, null);

        // With 0, the subtitle view keeps whatever the layout gives it.
        if(subTitleResId != 0){
            TextView tv = (TextView) layout.findViewById(R.id.text_edit_dialog_subtitle);
            tv.setText(subTitleResId);
        }

        builder.setView(layout)
                .setTitle(titleResId)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After the system recreates the dialog the listener is null, and Save
                        // then only closes the dialog.
                        if(noteDialogListener != null){
                            noteDialogListener.onTextReady(getEditText().getText().toString());
                        }
                        hideKeyboard();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        hideKeyboard();
                        getDialog().cancel();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Uses the edit text's window token, so it relies on the dialog having been created.
     */
    private void hideKeyboard(){
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getEditText().getWindowToken(), 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreateDialog.
        outState.putInt("titleResId", titleResId);
        outState.putInt("subTitleResId", subTitleResId);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows the soft keyboard whenever the dialog's window has focus. It is not forced, so it
        // closes with the dialog, however the dialog is dismissed.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Looked up in the dialog rather than the inflated layout and cached after the first call;
     * this needs getDialog() to be non-null.
     */
    private EditText getEditText(){
        if (editText == null) {
            editText = (EditText) getDialog().findViewById(R.id.note_body);
        }
        return editText;
    }

}
