/*
 * Serializable wrapper around a list of service types; the list starts empty, so it stays non-null
 * unless a setter or parser stores null.
 */
package com.evvania.android.http;

import com.evvania.android.model.ServiceType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ServiceTypesResponse implements Serializable {
    private List<ServiceType> serviceTypes = new ArrayList<>();

    public List<ServiceType> getServiceTypes() {
        return serviceTypes;
    }

    public void setServiceTypes(List<ServiceType> serviceTypes) {
        this.serviceTypes = serviceTypes;
    }
}
