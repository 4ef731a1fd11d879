/*
 * Wraps the list of services from the server. It is Serializable so the whole response can be
 * stored, as PrefsHelper.getServicesResponse returns it.
 */
package com.evvania.android.http;

import com.evvania.android.model.Service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ServicesResponse implements Serializable {
    /**
     * Starts empty, so a response without this key still yields a non-null list that callers can
     * add to.
     */
    private List<Service> services = new ArrayList<>();

    public List<Service> getServices() {
        return services;
    }
}
