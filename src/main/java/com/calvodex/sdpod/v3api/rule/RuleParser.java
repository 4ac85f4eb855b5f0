/*
 * Turns search criteria JSON into expressions that can be evaluated. Each criterion may first be
 * checked against an entity by EntityRuleValidator. It then becomes a Condition built from the
 * field name, the condition, a BaseType and the resolved field. An array of criteria is folded
 * from left to right into nested and/or lambdas, and the result is wrapped in a Rule. Without a
 * validator no field is resolved, so BaseType receives a null field.
 */
package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds rules from search_criteria: one criterion {"field": ..., "condition": ..., "value": ...}, or an array of
 * them joined left to right by each later one's "logical_operator", "and" by default or "or".
 */
public class RuleParser {

    public static Expression fromJSONObject(JSONObject criterion) {
        return fromJSONObject(criterion, null);
    }

    public static Rule getRule(JSONArray criteria) {
        return getRule(criteria, null);
    }

    public static Rule getRule(JSONObject criterion, EntityRuleValidator validator) {
        return new Rule.Builder().withExpression(fromJSONObject(criterion, validator)).build();
    }

    /** An empty array matches every record. */
    public static Rule getRule(JSONArray criteria, EntityRuleValidator validator) {
        // This is used only when the array is empty, because the first criterion replaces it
        // rather than being joined to it.
        Expression expression = bindings -> true;
        for (int i = 0; i < criteria.length(); i++) {
            JSONObject criterion = criteria.getJSONObject(i);
            // The values are copied into locals because lambdas can capture only effectively final
            // variables. left holds the expression built so far, so [A, B with or, C] becomes (A
            // or B) and C.
            Expression left = expression;
            Expression right = fromJSONObject(criterion, validator);
            // The first criterion's logical_operator is ignored. The comparison is exact, so any
            // value other than lower-case "or", including a missing one, joins with and.
            if (i == 0) {
                expression = right;
            } else if ("or".equals(criterion.optString("logical_operator"))) {
                expression = bindings -> left.interpret(bindings) || right.interpret(bindings);
            } else {
                expression = bindings -> left.interpret(bindings) && right.interpret(bindings);
            }
        }
        return new Rule.Builder().withExpression(expression).build();
    }

    private static Expression fromJSONObject(JSONObject criterion, EntityRuleValidator validator) {
        // getString throws a JSONException when field or condition is missing. opt gives null for
        // a missing value, and that null reaches both the validator and BaseType.
        String fieldName = criterion.getString("field");
        Object value = criterion.opt("value");
        // Validation runs before the Condition is built, so an unknown field or a wrongly typed
        // value throws RuleParserException and no expression is made.
        Field field = validator == null ? null : validator.validate(fieldName, value);
        return new Condition(fieldName, criterion.getString("condition"), BaseType.getBaseType(value, field), field);
    }
}
