/*
 * System properties are read on every call, so a feature can be switched at runtime.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Locale;

/**
 * Features switched on by the system property v3api.feature.&lt;name&gt;, for all entities, or
 * v3api.feature.&lt;name&gt;.&lt;entity name&gt;, for one.
 */
public enum ExperimentalFeature {
    RETAIN_NUMERIC_BASETYPE;

    public boolean isEnabledForEntity(Entity entity) {
        // Locale.ROOT keeps the lower-casing independent of the default locale. The property must
        // be exactly "true", and a null entity checks only the global property.
        String property = "v3api.feature." + name().toLowerCase(Locale.ROOT);
        return "true".equals(System.getProperty(property))
                || (entity != null && "true".equals(System.getProperty(property + "." + entity.getName())));
    }
}
