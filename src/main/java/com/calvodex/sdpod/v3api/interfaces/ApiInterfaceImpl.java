/*
 * The default implementation. It builds dynamic fields fresh on each call from the holder's
 * definition, and $(today) is the only placeholder it resolves.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Field;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The project's own ApiInterface: a holder's dynamic fields are the definitions under its "fields", and $(today)
 * is the one placeholder.
 */
public class ApiInterfaceImpl implements ApiInterface {

    @Override
    public Map<String, Field> getDynamicFields(Field udfHolder) {
        // A LinkedHashMap keeps definition order; each call creates a new map and new DynamicField
        // objects.
        Map<String, Field> fields = new LinkedHashMap<>();
        JSONObject definitions = udfHolder.getDynamicFieldDefinitions();
        // A field that is not a holder gives an empty map.
        if (definitions != null) {
            for (String name : definitions.keySet()) {
                fields.put(name, new DynamicField(udfHolder, name, definitions.getJSONObject(name)));
            }
        }
        return fields;
    }

    /** $(today) gives [start, end] of the current day in milliseconds; any other placeholder throws. */
    @Override
    public Object getPlaceHolderReplaceValue(String placeHolder, Field field, Long entityId) {
        if (!"$(today)".equals(placeHolder)) {
            throw new IllegalArgumentException("Unknown placeholder " + placeHolder);
        }
        // Uses the JVM's default time zone, so the range depends on how the JVM is configured.
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        long start = today.atStartOfDay(zone).toInstant().toEpochMilli();
        // The next day's start minus 1 ms makes the range inclusive: a day starting at T gives [T,
        // T + 86,399,999]. On a daylight-saving change the day is 23 or 25 hours long.
        long end = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1;
        return new JSONArray().put(start).put(end);
    }
}
