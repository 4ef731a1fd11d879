/*
 * Shows the splash/login screen with the action bar hidden, and swaps logo and info fragments in a
 * single frame. When Google Play services are available, it first tries goToNextActivity and
 * returns early if that succeeds, so no fragment is added. The learn-more and close handlers
 * toggle two sibling buttons, replace the fragment with an upward or downward fade, and log an
 * analytics event.
 */
package com.evvania.android.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.evvania.android.R;
import com.evvania.android.config.Abilities;
import com.evvania.android.fragment.LoginInfoFragment;
import com.evvania.android.fragment.LoginLogoFragment;
import com.evvania.android.utils.Analytics;

public class LoginActivity extends BaseGoogleSigninActivity {
    /**
     * Shared tag for every fragment placed in search_fragment_frame; each replace reuses it.
     */
    private final static String TAG = "login_fragment_tag";

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.ONBOARDING.SPLASH_PAGE_START.trackEvent(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.ONBOARDING.SPLASH_PAGE_FINISH.trackEvent(this);
    }

    @Override
    protected int viewLayout() {
        return R.layout.activity_login;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().hide();
        // Skip if they have google play services installed.
        if (Abilities.getInstance(this).isGooglePlayServicesAvailable()) {
            // A true result returns before the logo fragment is added.
            if (goToNextActivity()) {
                return;
            }
        }

        // True picks the upward fade animations.
        replaceFragment(R.layout.fragment_logo_login, true /* moveUp */);
    }

    /**
     * Click handler given the pressed button; its parent is cast to LinearLayout and must contain
     * closeButton.
     */
    public void learnMorePressed(View learnMoreButton) {
        learnMoreButton.setVisibility(View.GONE);
        ((LinearLayout)learnMoreButton.getParent()).findViewById(R.id.closeButton)
                .setVisibility(View.VISIBLE);
        replaceFragment(R.layout.fragment_info_login, true /* moveUp */);
        Analytics.ONBOARDING.SPLASH_PAGE_CLICK_LEARN_MORE.trackEvent(this);
    }

    /**
     * Mirrors learnMorePressed: it restores learnMoreButton and shows the logo fragment with the
     * downward fade.
     */
    public void closePressed(View closeButton) {
        closeButton.setVisibility(View.GONE);
        ((LinearLayout)closeButton.getParent()).findViewById(R.id.learnMoreButton)
                .setVisibility(View.VISIBLE);
        replaceFragment(R.layout.fragment_logo_login, false /* moveUp */);
        Analytics.ONBOARDING.SPLASH_PAGE_CLICK_CLOSE.trackEvent(this);
    }

    private void replaceFragment(int fragmentLayout, boolean moveUp) {
        FragmentManager fragmentManager = getFragmentManager();
        // Only the two login layouts map to fragments.
        Fragment fragment = null;
        if (fragmentLayout == R.layout.fragment_logo_login) {
            fragment = new LoginLogoFragment();
        } else if (fragmentLayout == R.layout.fragment_info_login) {
            fragment = new LoginInfoFragment();
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (moveUp) {
            fragmentTransaction.setCustomAnimations(R.anim.fade_in_up, R.anim.fade_out_up);
        } else {
            fragmentTransaction.setCustomAnimations(R.anim.fade_in_down, R.anim.fade_out_down);
        }
        fragmentTransaction.replace(R.id.search_fragment_frame, fragment, TAG);
        fragmentTransaction.commit();
        // Runs the committed transaction at once, so the new fragment is in place when the method
        // returns.
        fragmentManager.executePendingTransactions();
    }
}
