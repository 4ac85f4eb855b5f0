/*
 * Names the constraints a field may carry; STARTING_NUM maps to the key starting_num under
 * constraints.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.Locale;

public class Constraint {

    public enum FieldConstraint {
        STARTING_NUM;

        /** The key of the constraint in a field's "constraints" definition. */
        public String getConstraintStr() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
