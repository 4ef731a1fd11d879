/*
 * Builds the home menu as one form group of rows, each of which opens another screen.
 * createOptions clears and rebuilds the rows from shared state: requestCount and improveContacts,
 * set by setHomeInfo, and a snapshot of the CardDAV preference. onResume rebuilds when that
 * preference has changed since the last snapshot or a refresh is flagged. After the view is
 * created, a one-time dialog offers to turn on sync.
 */
package com.evvania.android.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.activity.AboutActivity;
import com.evvania.android.activity.DiscoverActivity;
import com.evvania.android.activity.HomeActivity;
import com.evvania.android.activity.ImproveContactsActivity;
import com.evvania.android.activity.ProfileActivity;
import com.evvania.android.activity.ServicesActivity;
import com.evvania.android.activity.SharesActivity;
import com.evvania.android.activity.SharingRequestActivity;
import com.evvania.android.activity.SyncActivity;
import com.evvania.android.activity.SyncPromoActivity;
import com.evvania.android.form.BWFormFragment;
import com.evvania.android.form.BWFormGroup;
import com.evvania.android.form.BWFormModel;
import com.evvania.android.helper.PrefsHelper;
import com.evvania.android.utils.Analytics;

import java.text.DecimalFormat;

/**
 * Populates the home page options.
 */
public class HomeFragment extends BWFormFragment {
    /**
     * When above zero, a share-requests row showing this count is placed first.
     */
    public int requestCount;
    private boolean refreshNeeded = false;
    /**
     * A value of 1 picks the blue lightning icon for the improve row, and any other value picks
     * the gray one.
     */
    private int improveContacts;
    /**
     * Snapshot taken in createOptions. The sync row's click handler reads it, and onResume
     * compares it with the live preference to spot changes made on other screens.
     */
    private boolean isCarddavEnabled;

    /**
     * Groups thousands with the default locale's separator, e.g. 1234567 becomes "1,234,567" in a
     * US locale.
     */
    public static String getFormattedNumber(int number) {
        DecimalFormat df = new DecimalFormat("#,###");
        return df.format(number);
    }

    public HomeFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The superclass builds the form view first, so createOptions has a view to fill when it
        // calls createViews.
        View ret = super.onCreateView(inflater, container, savedInstanceState);

        createOptions();
        // Posting to the main-thread queue runs the dialog check after onCreateView has returned,
        // not in the middle of view creation.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                showSyncDialogFirstTime();
            }
        });
        return ret;
    }

    private void showSyncDialogFirstTime() {
        // The start event is tracked on every call, even when the checks below then skip the
        // dialog.
        Analytics.ONBOARDING.HOMEPAGE_POPUP_START.trackEvent(this.getActivity());
        PrefsHelper prefsHelper = EvvaniaApplication.getPrefsHelper();
        // The dialog appears only while the first-run flag is set and CardDAV is not yet enabled.
        if (!prefsHelper.isFirstRunSyncCheck() || prefsHelper.isCarddavEnabled()) return;
        // Cleared before showing, so the dialog appears only once.
        prefsHelper.setFirstRunSyncCheck(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.enable_sync_title)
                .setMessage(R.string.enable_sync_message)
                .setIcon(R.drawable.sync_dialog)
                .setPositiveButton(
                        R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Analytics.ONBOARDING.HOMEPAGE_POPUP_FINISH.trackEvent(HomeFragment.this.getActivity());
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(
                        R.string.learn_more,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Analytics.ONBOARDING.HOMEPAGE_POPUP_CLICK_LEARN_MORE.trackEvent(HomeFragment.this.getActivity());
                                dialog.dismiss();
                                // The browser launch is posted, so it runs after the dialog has
                                // finished handling the click and dismissing.
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://app.contacts-service.example/about/sync/google"));
                                        startActivity(browserIntent);
                                    }
                                });
                            }
                        }
                )
                .show();
    }


    /**
     * Clearing groups first makes repeated calls replace the rows instead of appending. The rows
     * appear in this order: requests (only when requestCount > 0), improve, profile, connections,
     * explore, social accounts, sync, about. createViews must follow so the rebuilt model is
     * rendered.
     */
    public void createOptions() {

        groups.clear();
        isCarddavEnabled = EvvaniaApplication.getPrefsHelper().isCarddavEnabled();
        BWFormGroup homeGroup = new BWFormGroup(R.string.home_title, getResources());
        if (requestCount > 0) {
            homeGroup.add(createRequestModel());
        }

        homeGroup.add(createImproveContactsModel());

        homeGroup.add(createViewContactCardModel());

        homeGroup.add(createConnectionsModel());

        homeGroup.add(createExploreModel());

        homeGroup.add(createSocialAccountsModel());

        homeGroup.add(createCarddavEnabledModel());
        homeGroup.add(createAboutModel());

        addGroup(homeGroup);

        createViews();

    }

    /**
     * Sync row. It uses the CardDAV snapshot from the last rebuild, not the live preference, to
     * decide between the promo and the sync screen.
     */
    private BWFormModel createCarddavEnabledModel() {
        BWFormModel carddavModel = new BWFormModel(getString(R.string.sync_label),
                null, R.drawable.sync_gray);
        carddavModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While sync is off, the promo is shown once before the sync screen
                if (!isCarddavEnabled && !EvvaniaApplication.getPrefsHelper().isSyncPromoShown()) {
                    enableButtonPressed(v);
                    return;
                }
                SyncActivity.callMe(getActivity());
            }
        });
        return carddavModel;
    }

    private BWFormModel createImproveContactsModel() {
        int resource;
        if (improveContacts == 1)
            resource = R.drawable.blue_lightning;
        else
            resource = R.drawable.gray_lightning;
        BWFormModel imprModel = new BWFormModel(getString(R.string.improve),
                null, resource);
        imprModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ImproveContactsActivity.class);
                startActivity(intent);
            }
        });
        return imprModel;
    }

    /**
     * Shows the pending request count as the row's value, laid out horizontally.
     */
    private BWFormModel createRequestModel() {
        BWFormModel requestModel = new BWFormModel(getString(R.string.share_requests),
                String.valueOf(requestCount), R.drawable.blue_notification);
        requestModel.setHorizontal(true);
        requestModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        SharingRequestActivity.class);
                startActivity(intent);
            }
        });
        return requestModel;
    }

    private BWFormModel createConnectionsModel() {
        BWFormModel connectionsModel = new BWFormModel(getString(R.string.connections));
        connectionsModel.setImageResource(R.drawable.connections);
        connectionsModel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SharesActivity.class));
            }
        });
        return connectionsModel;
    }

    /**
     * Unlike its neighbours, this row sets no image.
     */
    private BWFormModel createExploreModel() {
        BWFormModel exploreModel = new BWFormModel(getString(R.string.explore));
        exploreModel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), DiscoverActivity.class));
            }
        });
        return exploreModel;
    }

    private BWFormModel createViewContactCardModel() {
        BWFormModel viewContactCardModel = new BWFormModel(
                getString(R.string.view_your_profile));
        viewContactCardModel
                .setImageResource(R.drawable.small_profile);
        viewContactCardModel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        ProfileActivity.class);
                startActivity(intent);
            }
        });
        return viewContactCardModel;
    }

    private BWFormModel createSocialAccountsModel() {
        BWFormModel socialAccountsModel = new BWFormModel(
                getString(R.string.social_accounts));
        socialAccountsModel.setImageResource(R.drawable.services);
        socialAccountsModel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ServicesActivity.class);
                startActivity(intent);
            }
        });
        return socialAccountsModel;
    }

    private BWFormModel createAboutModel() {
        BWFormModel aboutModel = new BWFormModel(
                getString(R.string.about_evvania));
        aboutModel.setImageResource(R.drawable.info);
        aboutModel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                startActivity(intent);
            }
        });
        return aboutModel;
    }

    /**
     * Copies the counts from the server reply, then rebuilds. For example, requestedSharesCount 3
     * adds a top row showing "3".
     */
    public void setHomeInfo(HomeActivity.MeResponse homeInfo) {
        requestCount = homeInfo.user.requestedSharesCount;
        improveContacts = homeInfo.user.improveContacts;
        createOptions();
    }

    /**
     * Opens the sync promo screen. The sync row calls it while sync is off and the promo has not
     * been shown yet.
     */
    public void enableButtonPressed(View v) {
        Intent syncIntent = new Intent(getActivity(), SyncPromoActivity.class);
        startActivity(syncIntent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // For example, if sync was turned on in SyncActivity, the snapshot is false and the
        // preference true, so the menu is rebuilt with a fresh snapshot.
        if (EvvaniaApplication.getPrefsHelper().isCarddavEnabled()
                != this.isCarddavEnabled || refreshNeeded) {
            refreshNeeded = false;
            createOptions();
        }
    }
}
