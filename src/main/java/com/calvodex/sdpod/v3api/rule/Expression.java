/*
 * Evaluates one part of a rule to true or false against a record's bindings.
 */
package com.calvodex.sdpod.v3api.rule;

/**
 * A part of a rule, evaluated against one record.
 */
public interface Expression {

    boolean interpret(VariableHolder bindings);
}
