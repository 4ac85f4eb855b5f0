/*
 * Sets up a request entity with a udf_fields holder and runs each step once, printing what it
 * produces. The steps are: a list_info search tried on two sample records, UDF input written to a
 * DataObject and stored, the joins and columns a list GET adds, two boolean inputs validated, and
 * collection rows read back before and after a delete. The steps share the request entity, its
 * holder field and the value 100, and each relies on the ones before it having run.
 */
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.rule.VariableHolder;

import org.json.JSONObject;

/**
 * Runs each job of the library once on a "request" entity with user-defined fields. It extends UDFValueHandler only
 * to reach deleteUDFData, which is protected for the entity handlers.
 */
public class UDFExample extends UDFValueHandler {

    public static void main(String[] args) throws Exception {
        // Vendor and asset are built only so that they register under their names.
        // Field.getRefEntity looks them up when it is called, so they must exist before the UDF
        // steps run. Vendor's partial name is the column selected next to its id for a vendor
        // reference.
        new Entity(new JSONObject("{name: vendor, fields: {id: {type: long, identifier: true, table_name: Vendor, column_name: VENDORID},"
                + " name: {table_name: Vendor, column_name: NAME, partial: true}}}"));
        new Entity(new JSONObject("{name: asset, fields: {id: {type: long, identifier: true, table_name: Asset, column_name: ASSETID}}}"));
        // udf_fields is a UDF holder because its definition has a fields object, and its entries
        // become DynamicFields. With no handler key, PreDefaultEntityHandler serves the entity.
        // udf_vendors sets ROLE to supplier on each row it writes. udf_seq's starting_num of 1000
        // is read through Field.getConstraintValue.
        Entity request = new Entity(new JSONObject("{name: request, fields: {"
                + " id: {type: long, identifier: true, table_name: WorkOrder, column_name: WORKORDERID},"
                + " priority: {table_name: WorkOrder, column_name: PRIORITY},"
                + " created_time: {type: datetime, table_name: WorkOrder, column_name: CREATEDTIME},"
                + " udf_fields: {fields: {"
                + "  udf_code: {table_name: WorkOrder_Fields, column_name: UDF_CHAR1},"
                + "  udf_urgent: {type: boolean, default_value: false, table_name: WorkOrder_Fields, column_name: UDF_BOOL1},"
                + "  udf_vendor: {type: refered_field, ref_entity: vendor, table_name: WorkOrder_Fields, column_name: UDF_LONG1},"
                + "  udf_vendors: {type: refered_field, ref_entity: vendor, collection: true, id: 301, meta_id_column: UDFID,"
                + "   additional_values: {ROLE: supplier}, table_name: WorkOrder_Vendors, column_name: VENDORID},"
                + "  udf_asset: {type: refered_field, ref_entity: asset, add_ref_entity: after, standalone_crud: true,"
                + "   table_name: WorkOrder_Fields, column_name: UDF_LONG2},"
                + "  udf_seq: {type: sequence_number, constraints: {starting_num: 1000}, table_name: WorkOrder_Fields, column_name: UDF_LONG3}"
                + " }}}}"));
        MetaDataUtil.addTableDefinition(new TableDefinition("WorkOrder_Fields", "WORKORDERID")
                .addForeignKey(new ForeignKeyDefinition("WorkOrder", "WORKORDERID")));
        MetaDataUtil.addTableDefinition(new TableDefinition("WorkOrder_Vendors", "ID")
                .addForeignKey(new ForeignKeyDefinition("Vendor", "VENDORID")));

        System.out.println("== list_info ==");
        // Asks for a page of 20 rows from index 41, matching priority High and a created_time of
        // today. $(today) is the placeholder that ApiInterfaceImpl replaces with the current day's
        // start and end in milliseconds.
        JSONObject listInfoJSON = new JSONObject("{row_count: 20, start_index: 41, search_criteria: ["
                + "{field: priority, condition: is, value: High}, {field: created_time, condition: is, value: '$(today)'}]}");
        ListInfo listInfo = new ListInfo(request, listInfoJSON);
        // Printed after the ListInfo constructor, so it shows the input object as that call left
        // it.
        System.out.println("normalised: " + listInfoJSON);
        JSONObject today = new JSONObject().put("priority", "high").put("created_time", System.currentTimeMillis());
        // 7 * 86400000 ms is 604,800,000 ms, seven days back and so outside today's range. The
        // first record differs from the criterion only in the case of its priority, so the two
        // lines contrast both criteria.
        JSONObject lastWeek = new JSONObject().put("priority", "High").put("created_time", System.currentTimeMillis() - 7 * 86400000L);
        System.out.println("matches " + today + ": " + listInfo.getSearchRule().interpret(new VariableHolder(today)));
        System.out.println("matches " + lastWeek + ": " + listInfo.getSearchRule().interpret(new VariableHolder(lastWeek)));

        System.out.println("== UDF input written and stored ==");
        Field holder = EntityFields.getField(request, "udf_fields");
        APIRequest add = new APIRequest(request, null, EntityOperation.ADD);
        // The copy turns nested objects into EntityBeanObjects. So udf_vendor gives id 7 and
        // udf_vendors gives ids 7 and 8, while udf_asset has no id and its getId gives null.
        // udf_seq is JSON null.
        EntityBeanObject input = new EntityBeanObject(new JSONObject("{udf_fields: {udf_code: A1, udf_urgent: true, udf_vendor: {id: 7},"
                + " udf_vendors: [{id: 7}, {id: 8}], udf_asset: {name: Laptop}, udf_seq: null}}"));
        DataObject dataObject = new DataObject();
        // The same value 100 is passed again to the read-back and delete calls below.
        fillDOWithUDFValues(holder, null, input, dataObject, 100L, false, EntityOperation.ADD, add);
        System.out.println(dataObject);
        // A sub-request stays ADD unless its operation was changed after addSubRequest; each one
        // prints its operation, entity and input.
        for (APIRequest subRequest : add.subRequests) {
            System.out.println("sub-request: " + subRequest.operation + " " + subRequest.entity.getName() + " " + subRequest.inputData.getData());
        }
        DataAccess.add(dataObject);

        System.out.println("== joins of a list GET ==");
        // Code called below that reads APIContext on this thread sees this GET request.
        APIContext.setAPIRequest(new APIRequest(request, null, EntityOperation.GET));
        SelectQuery query = new SelectQuery(Table.getTable("WorkOrder"));
        // Adds to the WorkOrder query. The loops below print only the first column pair of each
        // join, and an alias only where one was set, such as udf_vendor.name.
        appendTableToQuery(query, holder, true);
        for (Join join : query.getJoins()) {
            System.out.println("LEFT JOIN " + join.getReferencedTableName() + " ON " + join.getBaseTableName() + "." + join.getBaseTableColumn(0)
                    + " = " + join.getReferencedTableName() + "." + join.getReferencedTableColumn(0));
        }
        for (Column column : query.getSelectColumns()) {
            System.out.println("SELECT " + column.getTableAlias() + "." + column.getColumnName() + (column.getColumnAlias() != null ? " AS " + column.getColumnAlias() : ""));
        }

        System.out.println("== validation ==");
        Field urgent = getDynamicField(holder, "udf_urgent");
        // FieldType.BOOLEAN converts only the exact strings true and false, so yes is the
        // contrasting input.
        System.out.println("udf_urgent = true valid: " + isValidValue(urgent, "true"));
        System.out.println("udf_urgent = yes valid: " + isValidValue(urgent, "yes"));

        System.out.println("== collection rows read back ==");
        DataObject readBack = new DataObject();
        fillDOForUDFCollectionFields(readBack, 100L, request);
        System.out.println(readBack);

        System.out.println("== UDF rows deleted ==");
        // Runs between the two read-backs, so the second print shows what the delete left.
        deleteUDFData(request, 100L);
        readBack = new DataObject();
        fillDOForUDFCollectionFields(readBack, 100L, request);
        System.out.println("after delete: " + readBack);
    }
}
