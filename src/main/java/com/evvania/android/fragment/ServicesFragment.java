/*
 * Lists the user's services with a connect button on each row and starts the matching service
 * type's connect flow when one is tapped. The list view is found in onCreateView and filled
 * through the overridable setAdapter, which subclasses replace. Services are refreshed every time
 * the fragment resumes.
 */
package com.evvania.android.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.activity.RemoveServicesActivity;
import com.evvania.android.adapter.ServiceAdapter;
import com.evvania.android.http.BVolley;
import com.evvania.android.model.Provider;
import com.evvania.android.model.Service;
import com.evvania.android.model.ServiceType;

public class ServicesFragment extends Fragment implements View.OnClickListener {
    private ServiceAdapter adapter;
    private ListView listView;
    /**
     * Cleared when the host activity is exactly the remove services activity.
     */
    private Boolean isAddServices = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_services, container, false);
        listView = (ListView) ret.findViewById(R.id.services_listView);

        // The class is compared exactly, so a subclass of the remove activity would not count.
        if (getActivity().getClass() == RemoveServicesActivity.class) {
            isAddServices = false;
        }
        // setAdapter runs after the list view is found, since subclasses attach their adapter to
        // it through getListView.
        setAdapter();

        return ret;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    public void connectServicePressed(View view) {
        // The button's parent is the row view, whose list position identifies the service.
        int position = listView.getPositionForView((View) view.getParent());
        Service service = adapter.getItem(position);

        ServiceType serviceType = findServiceTypeForService(service.getType());

        // A service whose type is missing from the stored service types throws rather than
        // connecting.
        if (serviceType == null) {
            throw new RuntimeException("Couldn't find service type for service: " + service.getHumanName());
        }

        // Facebook is the only provider connected with the extra true argument.
        if (serviceType.getProviderObj().equals(Provider.FACEBOOK)) {
            serviceType.connect(getActivity(), true);
        } else {
            serviceType.connect(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Services are refreshed on every resume, so returning from a connect flow picks up a
        // newly linked service.
        BVolley.i().updateServices();
    }

    private ServiceType findServiceTypeForService(String serviceType) {
        // Linear scan of the stored service types, returning the first whose type string equals
        // the service's; null when none match.
        for (ServiceType type : EvvaniaApplication.getPrefsHelper().getServiceTypes()) {
            if (type.getType().equals(serviceType)) {
                return type;
            }
        }
        return null;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.row_service_connectButton) {
            connectServicePressed(view);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //Scroll to top
        listView.scrollTo(0, 0);
    }


    /**
     * Subclasses override this to install their own adapter; the base version wires the row
     * buttons back to this fragment's onClick.
     */
    protected void setAdapter() {
        adapter = new ServiceAdapter(getActivity());
        adapter.setButtonOnClick(this);
        listView.setAdapter(adapter);
    }

    protected ListView getListView() {
        return listView;
    }
}
