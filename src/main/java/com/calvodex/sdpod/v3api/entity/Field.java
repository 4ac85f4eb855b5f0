/*
 * Reads every property from the JSON definition on each call and caches nothing, so a change to
 * the definition object shows at once. When a key is absent: type is string, nullable is true,
 * other flags are false and strings are null. getRefEntity and getTable resolve their names when
 * called, and a field is a UDF holder exactly when its definition has a fields object.
 */
package com.calvodex.sdpod.v3api.entity;

import com.adventnet.ds.query.Table;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A field of an entity. Each getter reads one key of the field's JSON definition, named as the getter in snake_case.
 */
public class Field {

    private final Entity entity;
    private final String name;
    private final JSONObject definition;

    public Field(Entity entity, String name, JSONObject definition) {
        this.entity = entity;
        this.name = name;
        this.definition = definition;
    }

    public Entity getEntity() {
        return entity;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        // A definition without type is treated as a string field.
        return definition.optString("type", "string");
    }

    public FieldType getFieldType() {
        // Upper-cases the type name, so refered_field gives REFERED_FIELD; an unknown name makes
        // Enum.valueOf throw IllegalArgumentException.
        return FieldType.valueOf(getType().toUpperCase(Locale.ROOT));
    }

    public String getTableName() {
        return definition.optString("table_name", null);
    }

    public String getColumnName() {
        return definition.optString("column_name", null);
    }

    public Table getTable() {
        // With no table_name it returns null without calling Table.getTable.
        return getTableName() == null ? null : Table.getTable(getTableName());
    }

    public boolean isIdentifier() {
        return definition.optBoolean("identifier");
    }

    public boolean isCollection() {
        return definition.optBoolean("collection");
    }

    public boolean isNullable() {
        // Unlike the other flags, nullable is true when the key is absent.
        return definition.optBoolean("nullable", true);
    }

    public boolean isEncrypted() {
        return definition.optBoolean("encrypted");
    }

    public boolean isReadOnly() {
        return definition.optBoolean("read_only");
    }

    public boolean isStandaloneCRUD() {
        return definition.optBoolean("standalone_crud");
    }

    public boolean isPartial() {
        return definition.optBoolean("partial");
    }

    public String getAddRefEntity() {
        return definition.optString("add_ref_entity", null);
    }

    public boolean isAddRefEntityEnabled() {
        // Any value, such as after, enables it; only a missing key disables it.
        return getAddRefEntity() != null;
    }

    public String getRefEntityName() {
        return definition.optString("ref_entity", null);
    }

    public Entity getRefEntity() {
        // Null when ref_entity is absent or when no entity of that name has been built yet.
        return Entity.getEntity(getRefEntityName());
    }

    public boolean hasAllowedValues() {
        return definition.has("allowed_values");
    }

    /** A JSONArray of {"value": ...}. */
    public JSONArray getAllowedValues() {
        return definition.optJSONArray("allowed_values");
    }

    public String getDefaultValue() {
        return definition.optString("default_value", null);
    }

    public Object getConstraintValue(String key) {
        JSONObject constraints = definition.optJSONObject("constraints");
        // For example, udf_seq with the key starting_num gives 1000, and a field with no
        // constraints object gives null.
        return constraints == null ? null : constraints.opt(key);
    }

    /** Column to value pairs set on each row that the field writes. */
    public JSONObject getAdditionalValues() {
        return definition.optJSONObject("additional_values");
    }

    public String getUdfTemplateTablePK() {
        return definition.optString("udf_template_table_pk", null);
    }

    public String getUdfModuleExtension() {
        return definition.optString("udf_module_extension", null);
    }

    public String getMetaIdColumn() {
        return definition.optString("meta_id_column", null);
    }

    public Long getId() {
        // Reads the definition's own id, such as 301 for udf_vendors. getLong throws on a value
        // that is not a number.
        return definition.has("id") ? definition.getLong("id") : null;
    }

    public boolean isDynamicField() {
        return false;
    }

    /** A UDF holder carries the definitions of its dynamic fields under "fields". */
    public boolean isUDFFieldHolder() {
        // udf_fields counts as a holder because its definition has a fields object.
        return getDynamicFieldDefinitions() != null;
    }

    public JSONObject getDynamicFieldDefinitions() {
        return definition.optJSONObject("fields");
    }
}
