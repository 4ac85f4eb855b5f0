/*
 * Tests UDFValueHandler against the REQUEST fixture. The tests cover finding dynamic fields,
 * validating values, writing them into DataObject rows, turning lookups into sub-requests, handing
 * out sequence numbers, joining UDF tables into queries, deleting UDF rows and reading back
 * collection rows. Writes go through fill, which always uses record id 100 and the operation of
 * the shared request. That request gathers the sub-requests the handler creates, and the static
 * API context set by the query test is cleared after each test.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.TestEntities.REQUEST;
import static com.calvodex.sdpod.v3api.TestEntities.field;
import static com.calvodex.sdpod.v3api.TestEntities.udf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class UDFValueHandlerTest {

    /**
     * JUnit makes a new instance per test, so each test starts with its own request and an empty
     * sub-request list. The sequence test changes its operation.
     */
    private final APIRequest request = new APIRequest(REQUEST, null, EntityOperation.ADD);

    @After
    public void clearContext() {
        // The query test sets a static API request, and clearing it keeps that request from
        // leaking into later tests.
        APIContext.setAPIRequest(null);
    }

    private static EntityBeanObject bean(String udfValues) {
        // The values are wrapped under the udf_fields key so that the bean matches the holder
        // field fill passes.
        return new EntityBeanObject(new JSONObject("{udf_fields: " + udfValues + "}"));
    }

    private DataObject fill(EntityBeanObject oldBean, String udfValues, DataObject dataObject) throws Exception {
        // The operation comes from the request, so changing request.operation changes what fill
        // writes. The same DataObject is returned so that calls can be chained.
        UDFValueHandler.fillDOWithUDFValues(field("udf_fields"), oldBean, bean(udfValues), dataObject, 100L, false, request.operation, request);
        return dataObject;
    }

    private static Row row(String table, Object... columnsAndValues) {
        Row row = new Row(table);
        // The arguments alternate between column name and value, so an even count is needed.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return row;
    }

    private static Set<Object> columnValues(DataObject dataObject, String table, String column) {
        // A set, so duplicate values collapse and row order is ignored.
        Set<Object> values = new HashSet<>();
        for (Row row : dataObject.getRows(table)) {
            values.add(row.get(column));
        }
        return values;
    }

    private static List<String> describe(SelectQuery query) {
        List<String> parts = new ArrayList<>();
        for (Join join : query.getJoins()) {
            // Each join is shown only by its first column pair, as "LEFT base.col=ref.col" or
            // "INNER ...". Select columns are shown as "alias.column AS columnAlias".
            parts.add((join.getJoinType() == Join.LEFT_JOIN ? "LEFT " : "INNER ") + join.getBaseTableName() + "." + join.getBaseTableColumn(0)
                    + "=" + join.getReferencedTableName() + "." + join.getReferencedTableColumn(0));
        }
        for (Column column : query.getSelectColumns()) {
            parts.add(column.getTableAlias() + "." + column.getColumnName() + " AS " + column.getColumnAlias());
        }
        return parts;
    }

    @Test
    public void findsDynamicFieldsOfHolders() throws Exception {
        // All ten entries under udf_fields are found as dynamic fields.
        assertEquals(Set.of("udf_code", "udf_count", "udf_urgent", "udf_level", "udf_tags", "udf_readonly", "udf_vendor", "udf_vendors", "udf_asset", "udf_seq"),
                UDFValueHandler.getDynamicFields(field("udf_fields")).keySet());
        assertEquals("UDF_CHAR1", udf("udf_code").getColumnName());
        assertNull(udf("udf_unknown"));
        Set<String> lookups = new TreeSet<>();
        // The lookups are the refered_field fields, including the collection udf_vendors.
        for (Field lookup : UDFValueHandler.getReferEntityUDFFields(REQUEST)) {
            lookups.add(lookup.getName());
        }
        assertEquals(Set.of("udf_vendor", "udf_vendors", "udf_asset"), lookups);
    }

    @Test
    public void missingApiInterfaceImplementationGivesNoDynamicFields() throws Exception {
        // A property naming a missing implementation class leaves no dynamic fields. finally
        // clears it so that other tests get the default.
        System.setProperty("v3api.interface.impl", "com.calvodex.sdpod.v3api.interfaces.NoSuchImpl");
        try {
            assertTrue(UDFValueHandler.getDynamicFields(field("udf_fields")).isEmpty());
        } finally {
            System.clearProperty("v3api.interface.impl");
        }
    }

    @Test
    public void validatesValuesByTypeNullabilityAndAllowedValues() throws Exception {
        // Null passes unless nullable is false. Strings must convert to the field type, and
        // restricted fields must hold an allowed value.
        assertTrue(UDFValueHandler.isValidValue(udf("udf_code"), null));
        assertFalse(UDFValueHandler.isValidValue(udf("udf_level"), null));
        assertTrue(UDFValueHandler.isValidValue(udf("udf_count"), "42"));
        assertFalse(UDFValueHandler.isValidValue(udf("udf_count"), "forty"));
        assertFalse(UDFValueHandler.isValidValue(udf("udf_urgent"), "yes"));
        assertTrue(UDFValueHandler.isValidValue(udf("udf_level"), "High"));
        assertFalse(UDFValueHandler.isValidValue(udf("udf_level"), "Medium"));
        assertTrue(UDFValueHandler.isValidValue(udf("udf_tags"), new JSONArray("[a, b]")));
        // A collection fails on a repeated item, as in [a, a], or on any item outside its allowed
        // values, as in [a, c].
        assertFalse(UDFValueHandler.isValidValue(udf("udf_tags"), new JSONArray("[a, a]")));
        assertFalse(UDFValueHandler.isValidValue(udf("udf_tags"), new JSONArray("[a, c]")));
    }

    @Test
    public void writesPlainValuesIntoTheRecordsRow() throws Exception {
        // The record id 100 fills the WORKORDERID key, and '42' is converted to 42L. The read-only
        // udf_readonly is not written.
        DataObject dataObject = fill(null, "{udf_code: A1, udf_count: '42', udf_urgent: true, udf_readonly: x}", new DataObject());
        Row row = dataObject.getFirstRow("WorkOrder_Fields");
        assertEquals(100L, row.get("WORKORDERID"));
        assertEquals("A1", row.get("UDF_CHAR1"));
        assertEquals(42L, row.get("UDF_LONG4"));
        assertEquals(true, row.get("UDF_BOOL1"));
        assertNull(row.get("UDF_CHAR4"));

        // The second fill reuses the row already there, so there is still one row. A null clears
        // udf_code, while a null for udf_urgent restores its default false.
        fill(null, "{udf_code: null, udf_urgent: null}", dataObject);
        assertEquals(1, dataObject.getRows("WorkOrder_Fields").size());
        assertNull(row.get("UDF_CHAR1"));
        assertEquals(false, row.get("UDF_BOOL1"));

        DataObject untouched = new DataObject();
        // A bean without udf_fields adds no row, as the later toString shows.
        UDFValueHandler.fillDOWithUDFValues(field("udf_fields"), null, new EntityBeanObject(), untouched, 100L, false, EntityOperation.ADD, request);
        // template_fields rows are keyed by TEMPLATEID, so record id 5 lands there.
        UDFValueHandler.fillDOWithUDFValues(field("template_fields"), null, new EntityBeanObject(new JSONObject("{template_fields: {udf_note: n}}")),
                untouched, 5L, false, EntityOperation.ADD, request);
        assertEquals("{WorkOrder_TemplateFields=[WorkOrder_TemplateFields{TEMPLATEID=5, UDF_CHAR1=n}]}", untouched.toString());
    }

    @Test
    public void writesLookupsAndCollectionLookups() throws Exception {
        DataObject dataObject = new DataObject();
        // The stored state: record 100 links vendors 1 to 3, and each vendor has its own Vendor
        // row.
        for (long id = 1; id <= 3; id++) {
            dataObject.addRow(row("WorkOrder_Vendors", "WORKORDERID", 100L, "VENDORID", id));
            dataObject.addRow(row("Vendor", "VENDORID", id));
        }
        // The old bean had vendor 1 and vendors 1, 2 and 3, and the new one sets vendor 7 and
        // vendors 2 and 4. The handler is expected to add 4, keep 2 and remove 1 and 3.
        fill(bean("{udf_vendor: {id: 1}, udf_vendors: [{id: 1}, {id: 2}, {id: 3}]}"), "{udf_vendor: {id: 7}, udf_vendors: [{id: 2}, {id: 4}]}", dataObject);
        assertEquals(7L, dataObject.getFirstValue("WorkOrder_Fields", "UDF_LONG1"));
        List<Row> rows = dataObject.getRows("WorkOrder_Vendors");
        assertEquals(2, rows.size());
        // The new row comes first and carries UDFID 301 and ROLE supplier, taken from the field's
        // id, meta_id_column and additional_values.
        assertEquals(row("WorkOrder_Vendors", "WORKORDERID", 100L, "VENDORID", 4L, "UDFID", 301L, "ROLE", "supplier"), rows.get(0));
        assertEquals(2L, rows.get(1).get("VENDORID"));
        // vendors 1 and 3 belong to the record and left it
        assertEquals(Set.of(2L), columnValues(dataObject, "Vendor", "VENDORID"));

        // An empty array with no old bean empties the collection.
        fill(null, "{udf_vendors: []}", dataObject);
        // the cleared rows are then deleted as rows without a vendor
        assertFalse(dataObject.containsTable("WorkOrder_Vendors"));
    }

    @Test
    public void addRefLookupsBecomeSubRequests() throws Exception {
        // An asset without id becomes an ADD sub-request run after the parent, and no column is
        // written yet.
        fill(null, "{udf_asset: {name: Laptop}}", new DataObject());
        DataObject dataObject = new DataObject();
        dataObject.addRow(row("WorkOrder_Fields", "WORKORDERID", 100L, "UDF_LONG2", 5L));
        // The row already points to asset 5. Giving id 9 updates asset 9, deletes asset 5 and
        // stores 9 in UDF_LONG2.
        fill(null, "{udf_asset: {id: 9, name: Monitor}}", dataObject);

        assertEquals(3, request.subRequests.size());
        APIRequest added = request.subRequests.get(0);
        assertEquals(EntityOperation.ADD, added.operation);
        assertEquals("asset", added.entity.getName());
        assertEquals("Laptop", added.inputData.getData().getString("name"));
        assertFalse(added.runBeforeParent);
        assertEquals(EntityOperation.UPDATE, request.subRequests.get(1).operation);
        assertEquals(Long.valueOf(9), request.subRequests.get(1).entityId);
        assertEquals(EntityOperation.DELETE, request.subRequests.get(2).operation);
        assertEquals(Long.valueOf(5), request.subRequests.get(2).entityId);
        assertEquals(9L, dataObject.getFirstValue("WorkOrder_Fields", "UDF_LONG2"));
    }

    @Test
    public void sequenceNumbersAreGivenOnAddOnly() throws Exception {
        // The given null is replaced by the next number, from 1000 upward. The counter persists
        // between fills, so the second fill gets 1001.
        assertEquals(1000L, fill(null, "{udf_seq: null}", new DataObject()).getFirstValue("WorkOrder_Fields", "UDF_LONG3"));
        assertEquals(1001L, fill(null, "{udf_seq: null}", new DataObject()).getFirstValue("WorkOrder_Fields", "UDF_LONG3"));
        request.operation = EntityOperation.UPDATE;
        // On UPDATE no number is given and the supplied 5 is not written either.
        assertNull(fill(null, "{udf_seq: 5}", new DataObject()).getFirstValue("WorkOrder_Fields", "UDF_LONG3"));
    }

    @Test
    public void joinsUDFTablesIntoQueries() throws Exception {
        // A GET without an entity id, as for a list.
        APIContext.setAPIRequest(new APIRequest(REQUEST, null, EntityOperation.GET));
        SelectQuery query = new SelectQuery(Table.getTable("WorkOrder"));
        UDFValueHandler.appendTableToQuery(query, field("udf_fields"), true);
        UDFValueHandler.appendTableToQuery(query, field("template_fields"), true);
        List<String> parts = describe(query);
        // WorkOrder_Fields is joined once, although both holders are appended.
        assertEquals(1, parts.stream().filter(part -> part.contains("=WorkOrder_Fields.WORKORDERID")).count());
        assertTrue(parts.contains("LEFT WorkOrder.WORKORDERID=WorkOrder_TemplateFields.TEMPLATEID"));
        // The lookup udf_vendor left-joins Vendor and selects its partial fields, while udf_asset
        // stays a raw column. Collection fields are left out of such queries.
        assertTrue(parts.contains("LEFT WorkOrder_Fields.UDF_LONG1=Vendor.VENDORID"));
        assertTrue(parts.contains("WorkOrder_Fields.WORKORDERID AS null"));
        assertTrue(parts.contains("WorkOrder_Fields.UDF_CHAR1 AS udf_fields.udf_code"));
        assertTrue(parts.contains("Vendor.NAME AS udf_vendor.name"));
        assertTrue(parts.contains("Vendor.VENDORID AS udf_vendor.id"));
        assertFalse(parts.contains("Vendor.CITY AS udf_vendor.city"));
        assertTrue(parts.contains("WorkOrder_Fields.UDF_LONG2 AS udf_fields.udf_asset"));
        assertFalse(parts.toString().contains("UDF_CHAR3"));
        assertFalse(parts.toString().contains("WorkOrder_Vendors"));

        // With entity id 100, udf_tags is selected and udf_vendor becomes its raw column instead
        // of a Vendor join.
        APIContext.setAPIRequest(new APIRequest(REQUEST, 100L, EntityOperation.GET));
        query = new SelectQuery(Table.getTable("WorkOrder"));
        UDFValueHandler.appendTableToQuery(query, field("udf_fields"), true);
        parts = describe(query);
        assertTrue(parts.contains("WorkOrder_Fields.UDF_CHAR3 AS udf_fields.udf_tags"));
        assertTrue(parts.contains("WorkOrder_Fields.UDF_LONG1 AS udf_fields.udf_vendor"));

        query = new SelectQuery(Table.getTable("WorkOrder"));
        // addJoinToQuery only adds the left join and selects no columns.
        UDFValueHandler.addJoinToQuery(query, field("udf_fields"));
        assertEquals(List.of("LEFT WorkOrder.WORKORDERID=WorkOrder_Fields.WORKORDERID"), describe(query));

        query = new SelectQuery(Table.getTable("WorkOrder"));
        // A dynamic field's own udf_template_table_pk, here REQUESTID, overrides the holder's
        // TEMPLATEID.
        UDFValueHandler.addJoinToQuery(query, new DynamicField(field("template_fields"), "udf_keyed",
                new JSONObject("{udf_template_table_pk: REQUESTID, table_name: WorkOrder_KeyedFields, column_name: UDF_CHAR1}")));
        assertEquals(List.of("LEFT WorkOrder.WORKORDERID=WorkOrder_KeyedFields.REQUESTID"), describe(query));
    }

    @Test
    public void deletesUDFRowsOfTablesWithoutAForeignKeyToTheEntity() throws Exception {
        DataObject stored = new DataObject();
        // Records 200 and 201 each get a row in all three UDF tables.
        for (long id = 200; id <= 201; id++) {
            stored.addRow(row("WorkOrder_Fields", "WORKORDERID", id, "UDF_CHAR1", "x"));
            stored.addRow(row("WorkOrder_Vendors", "WORKORDERID", id, "VENDORID", 7L));
            stored.addRow(row("WorkOrder_TemplateFields", "TEMPLATEID", id));
        }
        DataAccess.add(stored);
        UDFValueHandler.deleteUDFData(REQUEST, 200L);
        // WorkOrder_Fields, which has a foreign key to WorkOrder, keeps both records. The other
        // two tables lose only record 200.
        assertTrue(storedKeys("WorkOrder_Fields", "WORKORDERID").containsAll(Set.of(200L, 201L)));
        assertFalse(storedKeys("WorkOrder_Vendors", "WORKORDERID").contains(200L));
        assertTrue(storedKeys("WorkOrder_Vendors", "WORKORDERID").contains(201L));
        assertEquals(Set.of(201L), storedKeys("WorkOrder_TemplateFields", "TEMPLATEID"));
    }

    private static Set<Object> storedKeys(String table, String keyColumn) throws Exception {
        // Reads the whole stored table and collects one column.
        return columnValues(DataAccessUtil.getInstance().get(new SelectQuery(Table.getTable(table))), table, keyColumn);
    }

    @Test
    public void readsBackTheRecordsCollectionRows() throws Exception {
        DataObject stored = new DataObject();
        // Record 300 links vendors 7 and 8, and record 301 links vendor 9.
        stored.addRow(row("WorkOrder_Vendors", "WORKORDERID", 300L, "VENDORID", 7L));
        stored.addRow(row("WorkOrder_Vendors", "WORKORDERID", 300L, "VENDORID", 8L));
        stored.addRow(row("WorkOrder_Vendors", "WORKORDERID", 301L, "VENDORID", 9L));
        DataAccess.add(stored);
        DataObject dataObject = new DataObject();
        // The DataObject already holds vendor 7 of record 300.
        dataObject.addRow(row("WorkOrder_Vendors", "WORKORDERID", 300L, "VENDORID", 7L));
        UDFValueHandler.fillDOForUDFCollectionFields(dataObject, 300L, REQUEST);
        // Only record 300's rows are added and vendor 7 is not duplicated, giving two rows. No
        // WorkOrder_Fields row is read.
        assertEquals(Set.of(7L, 8L), columnValues(dataObject, "WorkOrder_Vendors", "VENDORID"));
        assertEquals(2, dataObject.getRows("WorkOrder_Vendors").size());
        assertFalse(dataObject.containsTable("WorkOrder_Fields"));
    }
}
