/*
 * LinkedIn step of onboarding: it shows progress from the stored welcome-step counters and asks
 * BVolley to refresh services on each view creation. The add button marks the request as sent and
 * connects through the stored "LinkedInService" type, and the skip button records the step as done
 * before calling proceed on the host. The host must be a SignupLinkedinActivity or the cast fails.
 */
package com.evvania.android.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.activity.SignupLinkedinActivity;
import com.evvania.android.http.BVolley;
import com.evvania.android.model.ServiceType;

import java.util.Iterator;

public class SignupLinkedinFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View ret = inflater.inflate(R.layout.fragment_signup_linkedin, container, false);

        ProgressBar progressBar = (ProgressBar) ret.findViewById(R.id.onboarding_flow_progressBar);
        // Max and current step come from preferences, so the bar reflects the user's place in the
        // whole welcome flow.
        progressBar.setMax(EvvaniaApplication.getPrefsHelper().getWelcomeMaxStep());
        progressBar.setProgress(EvvaniaApplication.getPrefsHelper().getWelcomeCurrentStep());

        ret.findViewById(R.id.add_linkedin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goService();
            }
        });
        loadServicesAPI();
        ret.findViewById(R.id.service_skip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The done flag is written before proceed so it is already stored when the
                // activity moves on.
                EvvaniaApplication.getPrefsHelper().setSignupLinkedinDone(true);
                ((SignupLinkedinActivity)getActivity()).proceed();
            }
        });
        return ret;
    }

    public void loadServicesAPI() {
        BVolley.i().updateServices();
    }

    private void goService() {
        // Marked as sent before the lookup, so the flag is set even when no matching service type
        // is found.
        EvvaniaApplication.getPrefsHelper().setSignupLinkedinSent(true);
        ServiceType serviceType = findServiceTypeForService("LinkedInService");
        if (serviceType != null) {
            serviceType.connect(getActivity());
        }
    }

    /**
     * Linear scan of the stored service types; the first exact, case-sensitive match wins and null
     * means none. Each type's getType() must be non-null.
     */
    private ServiceType findServiceTypeForService(String serviceTypeName) {
        ServiceType foundType = null;
        Iterator<ServiceType> it = EvvaniaApplication.getPrefsHelper().getServiceTypes().iterator();
        while(it.hasNext()) {
            ServiceType type = it.next();
            if(type.getType().equals(serviceTypeName)) {
                foundType = type;
                break;
            }
        }
        return foundType;
    }
}
