/*
 * Wraps a single expression as a rule and evaluates records by delegating to it. Rules are made
 * only through the nested builder, which RuleParser uses.
 */
package com.calvodex.sdpod.v3api.rule;

public class Rule implements Expression {

    private final Expression expression;

    private Rule(Expression expression) {
        this.expression = expression;
    }

    @Override
    public boolean interpret(VariableHolder bindings) {
        return expression.interpret(bindings);
    }

    public static class Builder {

        private Expression expression;

        /**
         * Calling this again replaces the earlier expression, and build takes whichever was set
         * last.
         */
        public Builder withExpression(Expression expression) {
            this.expression = expression;
            return this;
        }

        public Rule build() {
            return new Rule(expression);
        }
    }
}
