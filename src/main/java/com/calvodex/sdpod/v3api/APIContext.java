/*
 * Keeps the API request each thread serves; a thread reads null until setAPIRequest is called on
 * it.
 */
package com.calvodex.sdpod.v3api;

/**
 * The API request that the current thread serves.
 */
public class APIContext {

    private static final ThreadLocal<APIRequest> API_REQUEST = new ThreadLocal<>();

    public static APIRequest getAPIRequest() {
        return API_REQUEST.get();
    }

    public static void setAPIRequest(APIRequest apiRequest) {
        API_REQUEST.set(apiRequest);
    }
}
