/*
 * Builds the settings screen as one form group of tappable rows on top of BWFormFragment: an
 * optional row that opens RemoveServicesActivity, then logout, then account deletion. onCreate
 * copies a boolean intent extra into hasRemovableServices, and createGroup reads that field when
 * onCreateView fills the group, so the launching activity must set the extra before the fragment
 * is created. Every row comes from baseModel, which takes its label from a string resource and
 * hides the row's image.
 */
package com.evvania.android.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.activity.RemoveServicesActivity;
import com.evvania.android.form.BWFormFragment;
import com.evvania.android.form.BWFormGroup;
import com.evvania.android.form.BWFormModel;
import com.evvania.android.model.UserHelper;

public class SettingsFragment extends BWFormFragment {

    /**
     * Intent extra key the launching activity sets to add the remove-services row; when the extra
     * is absent the row is left out.
     */
    public static final String HAS_REMOVABLE_SERVICES = "com.evvania.android.HAS_REMOVABLE_SERVICES";

    private boolean hasRemovableServices;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once per fragment creation; the field then decides the row set on every later view
        // creation.
        hasRemovableServices = getActivity().getIntent().getBooleanExtra(HAS_REMOVABLE_SERVICES, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);
        // Runs on each view creation, after the base view has been obtained, so the group is
        // rebuilt whenever the view is recreated.
        createGroup();
        return ret;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    private void createGroup() {
        // Cleared first so a repeated onCreateView starts from an empty list before addGroup is
        // called again.
        groups.clear();

        BWFormGroup settingChoices = new BWFormGroup(R.string.settings_title, getResources());
        // Row order is remove services (only when the flag is true), then logout, then delete
        // account.
        if (hasRemovableServices) {
            settingChoices.add(createRemoveServicesModel());
        }
        settingChoices.add(createLogoutAccountModel());
        settingChoices.add(createDeactivateAccountModel());

        addGroup(settingChoices);
        // Called only after the group has been added, so the views are made from the filled group.
        createViews();
    }

    /**
     * Shared setup for every row: label text resolved from the resource id, image hidden through
     * withImageGone.
     */
    private BWFormModel baseModel(int modelNameResource) {
        BWFormModel model = new BWFormModel(getResources().getString(modelNameResource));
        return withImageGone(model);
    }

    private BWFormModel createRemoveServicesModel() {
        BWFormModel model = baseModel(R.string.unlink_accounts);

        model.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), RemoveServicesActivity.class);
                startActivity(intent);
            }
        });

        return model;
    }

    private BWFormModel createDeactivateAccountModel() {
        BWFormModel deactivateAccount = baseModel(R.string.settings_delete_account);

        deactivateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Account deletion is handed to UserHelper with the host activity; no confirmation
                // is shown here.
                UserHelper.deleteAccount(getActivity());
            }
        });

        return deactivateAccount;
    }

    private BWFormModel createLogoutAccountModel() {
        BWFormModel logoutAccount = baseModel(R.string.settings_logout_account);

        logoutAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EvvaniaApplication.clearUserAndLogout(getActivity());
            }
        });

        return logoutAccount;
    }

    /**
     * Confirmation dialog: only "Yes" turns off the carddav preference and finishes the host
     * activity; "Cancel" has a null listener, so it only dismisses.
     */
    private void showDisableCarddavDialog() {
        new AlertDialog.Builder(this.getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Disable Sync")
                .setMessage("Are you sure you want to disable syncing with your address book?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        EvvaniaApplication.getPrefsHelper().setKeyIsCarddavEnabled(false);
                        getActivity().finish();
                    }

                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * View.GONE makes the image take no layout space; the same model is returned so the call can
     * wrap a constructor.
     */
    private BWFormModel withImageGone(BWFormModel model) {
        model.setNoImageVisibility(View.GONE);
        return model;
    }
}
