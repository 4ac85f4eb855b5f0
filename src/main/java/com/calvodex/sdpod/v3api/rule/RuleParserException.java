/*
 * Unchecked, so it passes out of the parser and the validator without throws clauses.
 */
package com.calvodex.sdpod.v3api.rule;

/**
 * A search criterion that names an unknown field or condition, or a value its field's type refuses.
 */
public class RuleParserException extends RuntimeException {

    public RuleParserException(String message) {
        super(message);
    }
}
