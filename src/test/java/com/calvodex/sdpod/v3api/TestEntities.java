/*
 * Defines shared Entity fixtures from JSON and registers the UDF tables' metadata once, when the
 * class loads, so every test sees the same table definitions. REQUEST carries two holders of
 * dynamic fields, udf_fields and template_fields. Together they cover plain, typed, restricted,
 * read-only, lookup, collection and sequence fields, and VENDOR and ASSET are the entities the
 * lookups refer to. field and udf give tests short access to these fields.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;

import org.json.JSONObject;

/** The entities and tables the tests share: a request with two UDF holders, a vendor and an asset. */
public class TestEntities {

    /**
     * name is marked partial. The query test expects Vendor's NAME and VENDORID to be selected for
     * a lookup, but not CITY.
     */
    public static final Entity VENDOR = new Entity(new JSONObject("{name: vendor, fields: {"
            + "id: {type: long, identifier: true, table_name: Vendor, column_name: VENDORID},"
            + "name: {table_name: Vendor, column_name: NAME, partial: true}, city: {table_name: Vendor, column_name: CITY}}}"));
    /**
     * The only fixture with data_cached set.
     */
    public static final Entity ASSET = new Entity(new JSONObject("{name: asset, data_cached: true, fields: {"
            + "id: {type: long, identifier: true, table_name: Asset, column_name: ASSETID}}}"));
    /**
     * Fields without a type are plain strings. udf_vendors keeps one row per vendor in
     * WorkOrder_Vendors, each tagged with UDFID 301 and ROLE supplier. udf_asset, with
     * add_ref_entity after, turns its values into asset sub-requests. udf_seq numbers from 1000,
     * and template_fields rows are keyed by TEMPLATEID.
     */
    public static final Entity REQUEST = new Entity(new JSONObject("{name: request, fields: {"
            + "id: {type: long, identifier: true, table_name: WorkOrder, column_name: WORKORDERID},"
            + "priority: {table_name: WorkOrder, column_name: PRIORITY},"
            + "impact_count: {type: long, table_name: WorkOrder, column_name: IMPACTCOUNT},"
            + "created_time: {type: datetime, table_name: WorkOrder, column_name: CREATEDTIME},"
            + "udf_fields: {fields: {"
            + " udf_code: {table_name: WorkOrder_Fields, column_name: UDF_CHAR1},"
            + " udf_count: {type: long, table_name: WorkOrder_Fields, column_name: UDF_LONG4},"
            + " udf_urgent: {type: boolean, default_value: false, table_name: WorkOrder_Fields, column_name: UDF_BOOL1},"
            + " udf_level: {nullable: false, allowed_values: [{value: Low}, {value: High}], table_name: WorkOrder_Fields, column_name: UDF_CHAR2},"
            + " udf_tags: {collection: true, allowed_values: [{value: a}, {value: b}], table_name: WorkOrder_Fields, column_name: UDF_CHAR3},"
            + " udf_readonly: {read_only: true, table_name: WorkOrder_Fields, column_name: UDF_CHAR4},"
            + " udf_vendor: {type: refered_field, ref_entity: vendor, table_name: WorkOrder_Fields, column_name: UDF_LONG1},"
            + " udf_vendors: {type: refered_field, ref_entity: vendor, collection: true, id: 301, meta_id_column: UDFID,"
            + "  additional_values: {ROLE: supplier}, table_name: WorkOrder_Vendors, column_name: VENDORID},"
            + " udf_asset: {type: refered_field, ref_entity: asset, add_ref_entity: after, standalone_crud: true,"
            + "  table_name: WorkOrder_Fields, column_name: UDF_LONG2},"
            + " udf_seq: {type: sequence_number, constraints: {starting_num: 1000}, table_name: WorkOrder_Fields, column_name: UDF_LONG3}}},"
            + "template_fields: {udf_template_table_pk: TEMPLATEID, fields: {"
            + " udf_note: {table_name: WorkOrder_TemplateFields, column_name: UDF_CHAR1}}}}}"));

    static {
        // WorkOrder_Fields has a foreign key to WorkOrder, WorkOrder_Vendors only to Vendor, and
        // WorkOrder_TemplateFields none. The delete test depends on exactly this split.
        MetaDataUtil.addTableDefinition(new TableDefinition("WorkOrder_Fields", "WORKORDERID")
                .addForeignKey(new ForeignKeyDefinition("WorkOrder", "WORKORDERID")));
        MetaDataUtil.addTableDefinition(new TableDefinition("WorkOrder_Vendors", "ID")
                .addForeignKey(new ForeignKeyDefinition("Vendor", "VENDORID")));
        MetaDataUtil.addTableDefinition(new TableDefinition("WorkOrder_TemplateFields", "TEMPLATEID"));
    }

    /**
     * A top-level REQUEST field, such as udf_fields or priority.
     */
    public static Field field(String name) {
        return EntityFields.getField(REQUEST, name);
    }

    /**
     * A dynamic field inside udf_fields, or null when the name is unknown.
     */
    public static Field udf(String name) {
        return UDFValueHandler.getDynamicField(field("udf_fields"), name);
    }
}
