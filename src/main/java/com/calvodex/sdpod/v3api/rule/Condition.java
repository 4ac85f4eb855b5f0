/*
 * Turns one search criterion into a comparison chosen by condition name, then tests records
 * against it. interpret reads the record's value for the field name from the VariableHolder and
 * wraps it as a BaseType. It marks that value as date/time or sequence number from the field's
 * type, then applies the comparison with the record value on the left.
 */
package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiPredicate;

/**
 * One criterion: the record's value of a field, on the left, compared with the criterion's value.
 */
public class Condition implements Expression {

    /**
     * Filled once in the static block and only read afterwards. Condition names must match
     * exactly, in lower case with spaces.
     */
    private static final Map<String, BiPredicate<BaseType<?>, BaseType<?>>> COMPARISONS = new HashMap<>();

    static {
        COMPARISONS.put("is", (recordValue, value) -> recordValue.equals(value));
        COMPARISONS.put("is not", (recordValue, value) -> !recordValue.equals(value));
        COMPARISONS.put("greater than", BaseType::greaterThan);
        COMPARISONS.put("greater or equal", BaseType::greaterEqual);
        COMPARISONS.put("less than", BaseType::lessThan);
        COMPARISONS.put("less or equal", BaseType::lessEqual);
        COMPARISONS.put("starts with", BaseType::startsWith);
        COMPARISONS.put("ends with", BaseType::endsWith);
        COMPARISONS.put("contains", BaseType::contains);
        // Each negated form inverts the positive method, so not contains is the exact inverse of
        // contains.
        COMPARISONS.put("not contains", (recordValue, value) -> !recordValue.contains(value));
        COMPARISONS.put("between", BaseType::between);
        COMPARISONS.put("not between", (recordValue, value) -> !recordValue.between(value));
    }

    private final String fieldName;
    private final BiPredicate<BaseType<?>, BaseType<?>> comparison;
    private final BaseType<?> value;
    private final Field field;

    /** The field is null when the criterion was not validated against an entity. */
    public Condition(String fieldName, String condition, BaseType<?> value, Field field) {
        this.fieldName = fieldName;
        this.comparison = COMPARISONS.get(condition);
        // An unknown name fails when the criterion is built rather than when it runs; for example,
        // equals throws RuleParserException.
        if (comparison == null) {
            throw new RuleParserException("Unknown condition " + condition + " for field " + fieldName);
        }
        this.value = value;
        this.field = field;
    }

    @Override
    public boolean interpret(VariableHolder bindings) {
        BaseType<?> recordValue = BaseType.getBaseType(bindings.getValue(fieldName), field);
        if (field != null) {
            FieldType fieldType = field.getFieldType();
            // Set on each interpret call, only on the record side, and only when the field is
            // known; with a null field the flags keep whatever getBaseType gave them.
            recordValue.isDateTime = FieldType.DATE == fieldType || FieldType.DATETIME == fieldType;
            recordValue.isSequenceNumber = FieldType.SEQUENCE_NUMBER == fieldType;
        }
        // The record value is the receiver, so greater than calls recordValue.greaterThan(value).
        return comparison.test(recordValue, value);
    }
}
