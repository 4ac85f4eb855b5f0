/*
 * Caches one ApiInterface instance and rebuilds it when the property names a different class, so a
 * change to the property takes effect on the next call.
 */
package com.calvodex.sdpod.v3api.interfaces;

/**
 * Loads the ApiInterface implementation named by the system property v3api.interface.impl, by default
 * ApiInterfaceImpl, once for each name.
 */
public class ApiInterfaceUtil {

    public static final String IMPL_PROPERTY = "v3api.interface.impl";

    private static ApiInterface apiInterfaceImpl;

    public static synchronized ApiInterface getApiInterfaceImpl() throws ReflectiveOperationException {
        String className = System.getProperty(IMPL_PROPERTY, ApiInterfaceImpl.class.getName());
        // Checking by class name means a constructor failure leaves the previous instance in the
        // cache.
        if (apiInterfaceImpl == null || !apiInterfaceImpl.getClass().getName().equals(className)) {
            apiInterfaceImpl = (ApiInterface) Class.forName(className).getDeclaredConstructor().newInstance();
        }
        return apiInterfaceImpl;
    }
}
