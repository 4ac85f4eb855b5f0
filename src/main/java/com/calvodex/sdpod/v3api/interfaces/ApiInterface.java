/*
 * The product-specific services: the named dynamic fields of a UDF holder, and a placeholder's
 * value for a field and a record id.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Map;

/**
 * What the API layer asks of the product around it: the dynamic fields of a UDF holder and the values of
 * placeholders such as $(today).
 */
public interface ApiInterface {

    Map<String, Field> getDynamicFields(Field udfHolder);

    Object getPlaceHolderReplaceValue(String placeHolder, Field field, Long entityId);
}
