/*
 * Unit tests for how BaseType.getBaseType turns a raw value (string, number, JSON object, JSON
 * array or null) and an optional Field into a typed operand, and for how two such operands
 * compare. Most operands come from the null-field helper, so their type depends only on the raw
 * value. Each test then checks getValue or a comparison such as equals, startsWith, between or
 * equalsAll. Date tests build the left operand with record so that it carries the isDateTime flag.
 * One test sets a JVM-wide system property, so it must clear it again before other tests run.
 */
package com.calvodex.sdpod.v3api.rule;

import static com.calvodex.sdpod.v3api.TestEntities.field;
import static com.calvodex.sdpod.v3api.TestEntities.udf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class BaseTypeTest {

    private static BaseType<?> of(Object value) {
        return BaseType.getBaseType(value, null);
    }

    private static BaseType<?> record(Object value, Field field) {
        BaseType<?> operand = BaseType.getBaseType(value, field);
        // The flag is set after construction, and every left-hand date operand in the date tests
        // below is built this way.
        operand.isDateTime = true;
        return operand;
    }

    @Test
    public void typesRawValuesByFieldType() {
        assertEquals(Boolean.TRUE, of("true").getValue());
        assertEquals(25L, BaseType.getBaseType("25", field("impact_count")).getValue());
        assertEquals(1700000000000L, BaseType.getBaseType("1700000000000", field("created_time")).getValue());
        assertEquals("25", BaseType.getBaseType("25", field("priority")).getValue());
        assertEquals(25L, of("25").getValue());
        assertEquals(2.5, of("2.5").getValue());
        // An exponent form is not parsed as a number here and stays the string "1e3".
        assertEquals("1e3", of("1e3").getValue());
        assertEquals(5, ((JSONObject) of("{\"id\": 5}").getValue()).getInt("id"));
        assertEquals(2, ((BaseType[]) of(new JSONArray("[1, 2]")).getValue()).length);
        // A one-element array unwraps to its single element, while the empty array on the next
        // line gives an operand for which isNull is true.
        assertEquals("x", of(new JSONArray("[\"x\"]")).getValue());
        assertTrue(of(new JSONArray()).isNull());
        assertTrue(of("$(today)").preDefined);
    }

    @Test
    public void retainNumericBaseTypeKeepsPlainNumberParsing() {
        Field intField = new Field(null, "int_field", new JSONObject("{type: int}"));
        // Without the feature property, an int field yields an Integer 25, not the Long 25 that
        // the plain "25" gives.
        assertEquals(25, BaseType.getBaseType("25", intField).getValue());
        System.setProperty("v3api.feature.retain_numeric_basetype", "true");
        try {
            assertEquals(25L, BaseType.getBaseType("25", intField).getValue());
        } finally {
            // The property is visible to the whole JVM, so clearing it in finally keeps a failed
            // assertion from changing how later tests parse numbers.
            System.clearProperty("v3api.feature.retain_numeric_basetype");
        }
    }

    @Test
    public void comparesTextCaseAndPosition() {
        assertTrue(of("High").equals(of("high")));
        // Passing true makes equals case-sensitive, so "High" and "high" no longer match.
        assertFalse(of("High").equals(of("high"), true));
        assertTrue(of("Laptop").startsWith(of("Lap")));
        // startsWith is case-sensitive here, whereas equals and contains ("PTO" inside "Laptop")
        // ignore case.
        assertFalse(of("Laptop").startsWith(of("lap")));
        assertTrue(of("Laptop").endsWith(of("top")));
        assertTrue(of("Laptop").contains(of("PTO")));
    }

    @Test
    public void comparesNumbersAcrossTypes() {
        assertTrue(of("5.0").equals(of("5")));
        assertTrue(of("5").greaterThan(of("4.5")));
        assertTrue(of("4.5").lessThan(of("5")));
        assertTrue(of("5").greaterEqual(of("5")));
        assertTrue(of("5").lessEqual(of("5.0")));
        assertTrue(of("5").between(of(new JSONArray("[1, 10]"))));
        assertFalse(of("11").between(of(new JSONArray("[1, 10]"))));
    }

    @Test
    public void comparesArraysOnEitherSide() {
        // A scalar compared with an array matches when it equals any element, and this works with
        // the array on either side.
        assertTrue(of("b").equals(of(new JSONArray("[\"a\", \"b\"]"))));
        assertFalse(of("c").equals(of(new JSONArray("[\"a\", \"b\"]"))));
        assertTrue(of(new JSONArray("[\"a\", \"b\"]")).equals(of("b")));
        assertTrue(of(new JSONArray("[\"a\", \"b\"]")).equalsAll(of(new JSONArray("[\"a\", \"b\"]"))));
        assertFalse(of(new JSONArray("[\"a\", \"b\"]")).equalsAll(of(new JSONArray("[\"a\", \"c\"]"))));
        // equalsAll fails on the extra element "c", so the two arrays must hold the same elements
        // and not just share them.
        assertFalse(of(new JSONArray("[\"a\", \"b\"]")).equalsAll(of(new JSONArray("[\"a\", \"b\", \"c\"]"))));
    }

    @Test
    public void comparesNullsAndLookups() {
        // Java null and JSONObject.NULL both count as null values and equal each other.
        assertTrue(of(null).equals(of(JSONObject.NULL)));
        assertFalse(of(null).equals(of("a")));
        assertFalse(of("a").equals(of(null)));
        // When both sides have an id, the objects match on id alone, so the extra name key on the
        // left does not matter. Without an id, the keys of the right side must match, as the
        // name-only and city-only cases show.
        assertTrue(of("{\"id\": 5, \"name\": \"Acme\"}").equals(of("{\"id\": 5}")));
        assertFalse(of("{\"id\": 5}").equals(of("{\"id\": 6}")));
        assertTrue(of("{\"name\": \"Acme\", \"city\": \"Oslo\"}").equals(of("{\"name\": \"Acme\"}")));
        assertFalse(of("{\"name\": \"Acme\"}").equals(of("{\"city\": \"Oslo\"}")));
        // For the udf field, a JSON object matches a scalar through its id ("7"). The next line
        // shows that an object without an id does not match.
        assertTrue(BaseType.getBaseType(new JSONObject("{id: \"7\"}"), udf("udf_vendor")).equals(of("7")));
        assertFalse(BaseType.getBaseType(new JSONObject("{name: \"Acme\"}"), udf("udf_vendor")).equals(of("7")));
    }

    @Test
    public void comparesDatesWithRanges() {
        Field created = field("created_time");
        BaseType<?> range = of(new JSONArray("[100, 200]"));
        assertTrue(record(150L, created).equals(range));
        assertFalse(record(250L, created).equals(range));
        // Against the range [100, 200], greaterEqual passes for 100, so it compares with the start
        // of the range. lessEqual passes for 200, so it compares with the end.
        assertTrue(record(250L, created).greaterThan(range));
        assertTrue(record(100L, created).greaterEqual(range));
        assertTrue(record(50L, created).lessThan(range));
        assertTrue(record(200L, created).lessEqual(range));
        // A date-time object is compared through its "value" key, 150 here.
        assertTrue(record(new JSONObject("{value: 150}"), created).equals(of("150")));
    }

    @Test
    public void todayPlaceholderResolvesToTheCurrentDay() {
        Field created = field("created_time");
        BaseType<?> today = BaseType.getBaseType("$(today)", created);
        assertTrue(record(System.currentTimeMillis(), created).equals(today));
        // A timestamp one day (86400000 ms) earlier no longer falls on the current day.
        assertFalse(record(System.currentTimeMillis() - 86400000L, created).equals(today));
        BaseType<?> unknown = BaseType.getBaseType("$(tomorrow)", created);
        // An unknown placeholder resolves to null, so it matches only a null date.
        assertNull(unknown.getValue());
        assertTrue(record(null, created).equals(unknown));
        assertFalse(record(System.currentTimeMillis(), created).equals(unknown));
    }

    @Test
    public void valueByFieldTypeEscapesWildcardsOnlyForMatching() {
        Field priority = field("priority");
        // With 12 as the second argument, * and ? are escaped with a backslash. With 0 they are
        // returned unchanged.
        assertEquals("a\\*b\\?", of("a*b?").getValueByFieldType(priority, 12));
        assertEquals("a*b?", of("a*b?").getValueByFieldType(priority, 0));
        assertEquals(25L, of("25").getValueByFieldType(field("impact_count"), 0));
        // For impact_count, an object's "7" id converts to 7L, while non-numeric "abc" is returned
        // unchanged.
        assertEquals(7L, of("{\"id\": \"7\"}").getValueByFieldType(field("impact_count"), 0));
        assertEquals("abc", of("abc").getValueByFieldType(field("impact_count"), 0));
        assertEquals("a*", of("a*").getValueByFieldType(udf("udf_vendor"), 12));
    }
}
