/*
 * Maps user-defined (dynamic) fields between API input and database rows. On write,
 * fillDOWithUDFValues turns each submitted value into rows of the DataObject. It covers
 * single-valued columns, reference ids, sequence numbers and multi-row collection link tables, and
 * it can queue sub-requests for referenced entities. On read, appendTableToQuery and
 * addJoinToQuery add left joins and aliased select columns, and fillDOForUDFCollectionFields loads
 * collection rows by separate queries. Every path gets its field set from getDynamicFields, which
 * returns an empty map when no API interface implementation is available, so each loop then does
 * nothing.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Constraint;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers only; apart from the logger the class keeps no state between calls.
 */
public class UDFValueHandler {

    private static final Logger LOGGER = Logger.getLogger(JSONDOConverter.class.getName());

    //Filling the DataObject with the appropriate table, column and UDF values
    public static void fillDOWithUDFValues(Field fieldHolder, EntityBeanObject oldBean, EntityBeanObject inputJSON, DataObject dObj, Object pkValue, boolean isBulkEdit, EntityOperation operation, APIRequest apiRequest) throws Exception {
        if (!inputJSON.has(fieldHolder)) {
            //If none of the UDF fields in the fieldHolder are there in the inputJSON, the DO is left unchanged
            return;
        }
        // Fields are visited in map order. Standalone-CRUD fields without add-ref and read-only
        // fields are skipped, and a field missing from the input leaves its column untouched, so
        // only fields actually sent change the DataObject.
        Map<String, Field> fields = getDynamicFields(fieldHolder);
        // The identifier's column is the default key that links UDF table rows back to the record.
        Field identifierField = EntityFields.getIdentifierField(fieldHolder.getEntity());

        // Collects each collection link table written below, so the cleanup pass after the loop
        // can drop the rows that were nulled out.
        List<String> tableList = new ArrayList<>();
        EntityTransformer transformer = fieldHolder.getEntity().getTransformer();
        for (Field field : fields.values()) {
            DynamicField udfField = (DynamicField) field;
            if (udfField.isStandaloneCRUD() && !udfField.isAddRefEntityEnabled()) {
                continue;
            }
            if (udfField.isReadOnly()) {
                continue;
            }
            Object value = null;
            if(inputJSON.has(udfField)) {
                String udfTblName = udfField.getTableName();
                String columnName = udfField.getColumnName();
                String pkColumn = identifierField.getColumnName();
                String defValue = udfField.getDefaultValue();
                Object oldUDFValue = null;
                value = inputJSON.get(udfField);
                // An explicit JSON null clears the column, except for boolean fields, which fall
                // back to the field's default value instead of storing null.
                if (JSONObject.NULL.equals(value)) {
                    if (FieldType.BOOLEAN.equals(udfField.getFieldType())) {
                        value = defValue;
                    }
                    else {
                        value = null;
                    }
                }
                // The old value feeds two later steps: skipping collection ids that are already
                // stored, and adjusting referenced entity data at the end of the loop.
                if(oldBean!=null && oldBean.has(udfField)) {
                    oldUDFValue = oldBean.get(udfField);
                    if(JSONObject.NULL.equals(oldUDFValue)) {
                        oldUDFValue = null;
                    }
                }
                // The key column is chosen in this order: the field's template PK, then the
                // holder's template PK, then the identifier column. getJoinForDynamicField uses
                // the same order, so reads and writes agree.
                if(udfField.getUdfTemplateTablePK()!=null) {
                    pkColumn = udfField.getUdfTemplateTablePK();
                }
                else if(fieldHolder.getUdfTemplateTablePK()!=null) {
                    pkColumn = fieldHolder.getUdfTemplateTablePK();
                }
                Row udfRow = null;
                // Single-valued fields of one UDF table share one row per record: the first
                // existing row is reused, or a new one is keyed by pkValue. Collection reference
                // fields keep one row per id instead, so udfRow stays null for them.
                if(!udfField.isCollection() || udfField.getRefEntity() ==null) {
                    if(dObj.containsTable(udfTblName)) {
                        udfRow = dObj.getFirstRow(udfTblName);
                    }
                    else {
                        udfRow = new Row(udfTblName);
                        udfRow.set(pkColumn, pkValue);
                        dObj.addRow(udfRow);
                    }
                }
                Object ValueToStore = null;
                // A plain reference stores ids, not beans. A single value stores the bean's id. A
                // collection turns each element's "id" into a list; for example
                // [{"id":5},{"id":7}] becomes [5, 7], and the old beans are reduced to ids the
                // same way for the comparison further down.
                if (udfField.getRefEntity() != null && !JSONObject.NULL.equals(value) && !udfField.isAddRefEntityEnabled()) {
                    //lookup field supports id to be passed.
                    if(!udfField.isCollection()) {
                        ValueToStore = ((EntityBeanObject) value).getId();
                    } else {
                        ArrayList<Long> oldValues = null;
                        if(oldUDFValue != null && !JSONObject.NULL.equals(oldUDFValue)) {
                            oldValues = new ArrayList<Long>(((JSONArray) oldUDFValue).length());
                            for (Object oldUdfBean : (JSONArray) oldUDFValue) {
                                oldValues.add(((EntityBeanObject) oldUdfBean).getId());
                            }
                            oldUDFValue = oldValues;
                            
                        }
                        JSONArray array = (JSONArray) value;
                        ValueToStore = new ArrayList<Long>(array.length());
                        for(int i=0;i<array.length();i++) {
                            JSONObject rec = array.getJSONObject(i);
                            Long id = rec.getLong("id");
                            ((List) ValueToStore).add(id);
                        } 
                    }
                }
                else if(udfField.getRefEntity() != null && udfField.isAddRefEntityEnabled() &&"after".equals(udfField.getAddRefEntity())) {
                    // Add-ref "after" mode. A bean without an id queues an add sub-request and
                    // stores nothing yet. A bean with an id queues an update of that record. If
                    // the stored id differs, the old referenced record is also queued for delete;
                    // for example, stored 10 and input id 12 give an update of 12 and a delete of
                    // 10.
                    Entity refEntity = udfField.getRefEntity();
                    EntityBeanObject refEntityData = (EntityBeanObject)value;
                    InputData refEntityInputData = null;
                    if(refEntityData != null && refEntityData.getId() == null) {
                        refEntityInputData = new InputData(refEntityData, refEntity, null, apiRequest.requestPolicy.fromClient);
                        apiRequest.addSubRequest(udfField, refEntityInputData, false);                        
                    }
                    else {
                        ValueToStore = refEntityData!= null? refEntityData.getId() : null;
                        if(ValueToStore != null) {
                            refEntityInputData = new InputData(refEntityData, refEntity, (Long)ValueToStore, apiRequest.requestPolicy.fromClient);
                            apiRequest.addSubRequest(udfField, refEntityInputData, false).operation = EntityOperation.UPDATE;
                        }
                        // Reads the stored id before the shared UDF row is overwritten further
                        // down, so the comparison sees the database value.
                        Long currentValueInDB = dObj.containsTable(udfField.getTableName())? ((Long)dObj.getFirstValue(udfField.getTableName(), udfField.getColumnName())) : null;
                        if(currentValueInDB != null && !currentValueInDB.equals(ValueToStore)) {
                            refEntityInputData = new InputData(refEntity);
                            refEntityInputData.setEntityId(currentValueInDB);
                            apiRequest.addSubRequest(udfField, refEntityInputData, false).operation = EntityOperation.DELETE;
                        }
                    }
                }
                else if(FieldType.SEQUENCE_NUMBER == udfField.getFieldType()) { // sequence number is to provide auto_incremented value in native auto incremented numerical field type
                    if (fieldHolder.getUdfModuleExtension() != null || !EntityOperation.ADD.equals(apiRequest.operation)) { // auto generation of sequence is allowed only for add API, other operations skip this field
                        continue;
                    }
                    // A STARTING_NUM constraint above the current sequence resets it. For example,
                    // current 3 and start 100 store 100 and move the next value to 101. With start
                    // 2, or no constraint, the next sequence value is taken as usual.
                    long existingValue = APIFrameworkUtil.getCurrentSequenceValue(udfField);
                    Long currentValue = null;
                    Object customStartVal = udfField.getConstraintValue(Constraint.FieldConstraint.STARTING_NUM.getConstraintStr());
                    if(customStartVal != null) {
                        long startVal = Long.valueOf(customStartVal.toString());
                        if(startVal > existingValue) {
                            long nextValue = startVal+1;
                            APIFrameworkUtil.updateNextSequenceValue(udfField, nextValue);
                            currentValue = startVal;
                        }
                    }
                    if(currentValue == null) {
                        currentValue = APIFrameworkUtil.getNextSequenceValue(udfField);
                    }
                    ValueToStore = currentValue;
                }
                else {
                    // Every other field type is converted to its stored form by the entity's
                    // transformer.
                    ValueToStore = transformer.getValueToStore(udfField, value);
                }
                if(udfField.getRefEntity() != null && udfField.isCollection()) {
                    if (!tableList.contains(udfField.getTableName())) {
                        tableList.add(udfField.getTableName());
                    }
                    // Limits every update on the link table to the rows of this record.
                    Criteria criteria = new Criteria(Column.getColumn(udfField.getTableName(), pkColumn), pkValue, QueryConstants.EQUAL);

                    if (!(JSONObject.NULL.equals(ValueToStore)) && !((List) ValueToStore).isEmpty()) {
                        List<Long> oldValues = null;
                        if(JSONObject.NULL.equals(oldUDFValue)) {
                            oldValues = null;
                        }
                        else {
                            oldValues = (List)oldUDFValue;
                        }
                        List<Long> toStore = (List)ValueToStore;
                        // Link rows whose id is not in the new list have their column set to null.
                        // The loop below reuses those freed rows for new ids, and any left over
                        // are deleted after the main loop. For example, stored [5,7] and new
                        // [7,9]: the row for 5 is nulled, 7 is skipped, and 9 is written into the
                        // freed row.
                        criteria = criteria.and(new Criteria(Column.getColumn(udfField.getTableName(), udfField.getColumnName()), toStore.toArray(new Long[0]), QueryConstants.NOT_IN));
                        dObj.set(udfField.getTableName(), udfField.getColumnName(), null, criteria);
                        Table table = udfField.getTable();
                        for(Long id : toStore) {
                            // Ids already stored are skipped, which keeps a second link row from
                            // being added for the same id.
                            if(oldValues != null && oldValues.contains(id)) {
                                continue;
                            }
                            boolean isRowAvailable = true;                            
                            // Looks for a row whose column was just nulled and reuses it before
                            // adding a new row, so the number of link rows stays as small as
                            // possible.
                            Row row = dObj.getRow(table.getTableName(), new Criteria(Column.getColumn(table.getTableName(), udfField.getColumnName()), null, QueryConstants.EQUAL));
                            if(row == null) {
                                isRowAvailable = false;
                                row = new Row(table.getTableName(), table.getTableAlias());
                                row.set(pkColumn, pkValue);
                            }
                            row.set(udfField.getColumnName(), id);
                            // When the table has a meta id column, each link row also records
                            // which dynamic field it belongs to.
                            if(udfField.getMetaIdColumn() != null) {
                                row.set(udfField.getMetaIdColumn(), udfField.getId());
                            }
                            // Extra column values are filled from the field itself.
                            JSONDOConverter.setAdditionalValue(row, udfField);
                            if(isRowAvailable) {
                                dObj.updateRow(row);
                            }
                            else {
                                dObj.addRow(row);
                            }
                            
                        }
                    } 
                    else {
                        // A null or empty list nulls every non-null link of this record, and the
                        // cleanup pass below then deletes those rows.
                        criteria = criteria.and(new Criteria(Column.getColumn(udfField.getTableName(), udfField.getColumnName()), null, QueryConstants.NOT_EQUAL));
                        dObj.set(udfField.getTableName(), udfField.getColumnName(), null, criteria);
                    }
                }
                else {
                    // Single-valued fields write into the shared row; updateRow is called even on
                    // a row added above.
                    udfRow.set(columnName, ValueToStore);
                    dObj.updateRow(udfRow);
                }
                
                // Non-standalone reference fields also update the referenced entity's data from
                // the old and new values.
                if(field.getRefEntity() != null && !field.isStandaloneCRUD()) {
                    JSONDOConverter.modifyReferEntityData(field, oldUDFValue, value, dObj);
                }
            }
            
        }
        // Cleanup pass: for each link table touched, the foreign key columns that map to dynamic
        // fields of the request entity are tested for null. The matching rows, which are the links
        // nulled above and not reused, are deleted.
        for(String tableName : tableList) {
            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
            List<ForeignKeyDefinition> foreignKeyDefinitionList = tableDefinition.getForeignKeyList();
            Criteria criteria = null;
            for(ForeignKeyDefinition foreignKeyDefinition : foreignKeyDefinitionList) {
                String columnName = (String) foreignKeyDefinition.getFkColumns().get(0);
                Field field = EntityFields.getFieldByColumnName(apiRequest.entity, columnName);
                if(field != null && field.isDynamicField()) {
                    criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn(tableName, columnName), null, QueryConstants.EQUAL));
                }
            }
            if(criteria != null) {
                dObj.deleteRows(tableName, criteria);
            }
        }
    }
    
    /**
     * Returns the named dynamic field, or null when the name is unknown or loading the fields
     * fails; a failure is logged and not rethrown.
     */
    public static Field getDynamicField(Field holder, String fieldName) {
        try {
            Map<String, Field> fields = UDFValueHandler.getDynamicFields(holder);
            if (fields.get(fieldName) == null) {
                return null;
            }
            return fields.get(fieldName);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "error while forming dynamic fields..", ex);
            return null;
        }
    }

    /**
     * Joins every field of the holder except reference fields that are collections, or that are
     * standalone-CRUD without add-ref.
     */
    public static void appendTableToQuery(SelectQuery selQuery, Field holder, boolean includeInSelectColumns) throws Exception {
        Map<String, Field> fields = getDynamicFields(holder);
        for (Map.Entry<String, Field> fieldEntry : fields.entrySet()) {
            Field udfField = fieldEntry.getValue();
            if(udfField.getRefEntity() != null && (udfField.getRefEntity() == null || udfField.isCollection() || (!udfField.isAddRefEntityEnabled() && udfField.isStandaloneCRUD()))) {
                continue;
            }
            appendTableToQuery(selQuery, holder, udfField, includeInSelectColumns);
        }
    }

    public static void appendTableToQuery(SelectQuery selQuery, Field holder, Field dynamicField, boolean includeInSelectColumns) throws Exception {
        if (selQuery == null) {
            return;
        }
        APIRequest apiRequest = APIContext.getAPIRequest();
        // With no request in context the call is treated as a list fetch, so collection fields are
        // left out.
        Boolean isGetList = apiRequest != null ? isGetListOperation(apiRequest) : true;
        if (dynamicField == null) {
            return;
        }
        // List fetches never join collection fields.
        if (isGetList && dynamicField.isCollection()) {
            return;
        }
        String tableName = dynamicField.getTableName();
        List selTableList = selQuery.getTableList();
        if(dynamicField.isCollection() && FieldType.REFERED_FIELD.equals(dynamicField.getFieldType())) {
            return;
        }
        if (tableName != null) {
            // The join is added once per table, so several fields stored in the same UDF table
            // share one join. When select columns are wanted, the UDF table's primary key is
            // selected as well, unless it is the join column itself, which is always selected.
            if (!selTableList.contains(Table.getTable(tableName))) {
                Join join = getJoinForDynamicField((DynamicField)dynamicField);
                selQuery.addJoin(join);
                if (includeInSelectColumns) {
                    Column col = Column.getColumn(join.getReferencedTableName(), join.getReferencedTableColumn(0));
                    String colName = (String) MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList().get(0);
                    if (!colName.equals(col.getColumnName())) {
                        selQuery.addSelectColumn(Column.getColumn(join.getReferencedTableName(), colName));
                    }
                    selQuery.addSelectColumn(Column.getColumn(join.getReferencedTableName(), join.getReferencedTableColumn(0)));
                }
            }
            // Selected values are aliased as the holder name, a dot and the field name.
            if(includeInSelectColumns ) {
                Entity refEntity = dynamicField.getRefEntity();
                if(refEntity != null) {
                    // In a list fetch of a reference whose entity data is not cached, the entity's
                    // handler adds partial columns of the referenced entity. Otherwise only the
                    // stored id column is selected.
                    if(apiRequest != null && isGetListOperation(apiRequest) && !APIFrameworkUtil.isEntityDataCached(refEntity)) {
                        APIHandler handler = dynamicField.getEntity().getHandlerInstance();
                        ((PreDefaultEntityHandler) handler).addPartialDataColumnsForRefEntity(selQuery, refEntity, dynamicField);
                    }
                    else {
                        selQuery.addSelectColumn(Column.getColumn(dynamicField.getTableName(), dynamicField.getColumnName(), holder.getName()+"."+dynamicField.getName()));
                    }
                }
                else if(dynamicField.getTableName() != null && dynamicField.getColumnName() != null){
                       selQuery.addSelectColumn(Column.getColumn(dynamicField.getTableName(), dynamicField.getColumnName(), holder.getName()+"."+dynamicField.getName()));
                }
            }
        }
    }

    /**
     * A left join, so records without a UDF row are still returned. The identifier column is
     * joined to the field's template PK when set, else the holder's, else to the identifier column itself.
     */
    public static Join getJoinForDynamicField(DynamicField dynamicField) {
        Field udfHolder = dynamicField.getUdfHolder();
        Entity entity = udfHolder.getEntity();
        Field identifierField = EntityFields.getIdentifierField(entity);
        String pkUDFColumn = identifierField.getColumnName();
        if(dynamicField.getUdfTemplateTablePK()!=null) {
            pkUDFColumn = dynamicField.getUdfTemplateTablePK();
        }
        else if(udfHolder.getUdfTemplateTablePK()!=null) {
            pkUDFColumn = udfHolder.getUdfTemplateTablePK();
        }
        // Left side: the identifier's table and column. Right side: the UDF table and the key
        // column chosen above.
        return new Join(identifierField.getTableName(), dynamicField.getTableName(), new String[]{identifierField.getColumnName()}, new String[]{pkUDFColumn}, Join.LEFT_JOIN);
    }
    
    public static void addJoinToQuery(SelectQuery selectQuery, Field field) throws Exception {
        // A holder expands into its dynamic fields. A non-holder gets a join only if it is not
        // standalone-CRUD and is either single-valued or has no reference entity, and each table
        // is joined once.
        if(field.isUDFFieldHolder()) {
            for(Field udfField : getDynamicFields(field).values()) {
                addJoinToQuery(selectQuery, udfField);
            }
        }
        else if(!field.isStandaloneCRUD() && (!field.isCollection() || field.getRefEntityName() == null)) {
            String tableName = field.getTableName();
            if(selectQuery != null && !selectQuery.getTableList().contains(Table.getTable(tableName))) {
                Join join = getJoinForDynamicField((DynamicField) field);
                selectQuery.addJoin(join);
            }
        }
    }
    
    private static boolean isGetListOperation(APIRequest apiRequest) {
        // A list fetch is a GET with no entity id and no convenience operation.
        return EntityOperation.GET.equals(apiRequest.operation) && apiRequest.convenienceOperationName == null && apiRequest.entityId == null;
    }

    /**
     * The map is keyed by field name, as getDynamicField's lookup relies on. If there is no
     * implementation, or its class cannot be loaded, an empty map is returned.
     */
    public static Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {

        Map<String, Field> udfFieldMap = new HashMap<String, Field>();
        try {
            if (ApiInterfaceUtil.getApiInterfaceImpl() != null) {
                udfFieldMap = ApiInterfaceUtil.getApiInterfaceImpl().getDynamicFields(udfHolder);
            }
        } catch (ClassNotFoundException e) {
            // no implementation available; an empty map is returned
        }
        return udfFieldMap;
    }

    /**
     * Encrypted values are checked as given; other values are first converted by the field type,
     * and a failed conversion makes the value invalid. The result must then be in the allowed
     * values, if any are set. A null value is valid only when the field is nullable.
     */
    public static boolean isValidValue(Field field, Object value) throws SDPAPIException, Exception {
        if (value != null) {
            Object inputValue = value;
            try {
                if (!field.isEncrypted()) {
                    inputValue = field.getFieldType().valueOf(field, value);
                }
            } catch (Exception e) {
                return false;
            }
            if (!field.hasAllowedValues()
                    || isAllowedValueForPickList(field, inputValue, field.getAllowedValues())) {
                return true;
            } else {
                return false;
            }
        }
        else
            return field.isNullable();
    }

    private static boolean isAllowedValueForPickList(Field field, Object inputVal, JSONArray allowedValues) {
        if (inputVal == null || inputVal == JSONObject.NULL || inputVal.toString().trim().equals("")) {   // Blank String should be accepted for taking it as null value
            return true;
        }
        // The allowed set holds the "value" strings of the list. A single value must equal one of
        // them. A collection must be a JSONArray whose elements are all allowed and distinct; for
        // example ["a","a"] fails even though "a" is allowed.
        Set<String> pickSet = new HashSet<String>();
        for (int i = 0; i < allowedValues.length(); i++) {
            pickSet.add(allowedValues.getJSONObject(i).getString("value"));
        }
        if (!field.isCollection()) {
            return pickSet.contains(inputVal);
        } else {
            if (!(inputVal instanceof JSONArray)) {
                return false;
            }
            Set<String> values = new HashSet<>();
            JSONArray array = (JSONArray) inputVal;
            int length = array.length();
            for (int i = 0; i < length; i++) {
                String value = array.optString(i);
                if (!pickSet.contains(value) || values.contains(value)) { //check duplicate value
                    return false;
                }
                values.add(value);
            }
            return true;
        }
    }

    /**
     * Gathers, across every UDF holder of the entity, the dynamic fields that reference another
     * entity.
     */
    public static List<Field> getReferEntityUDFFields(Entity entity) throws Exception {
        List<Field> referEntityFields = new ArrayList<Field>();
        List<Field> udfHolders = EntityFields.getUDFHolderFields(entity);
        for (Field udfHolder : udfHolders) {
            Map<String, Field> udfFieldsMap = getDynamicFields(udfHolder);
            for (Map.Entry<String, Field> map : udfFieldsMap.entrySet()) {
                if (map.getValue().getRefEntity() != null) {
                    referEntityFields.add(map.getValue());
                }
            }
        }
        return new ArrayList<>(referEntityFields);
    }
    
    /**
     * Deletes the record's UDF rows table by table. deletedTables.add returns false for a table
     * already handled, so each table is deleted at most once. The key column comes from the first
     * field seen in that table, falling back to the holder's template PK and then the identifier
     * column. Fields with no table are skipped.
     */
    protected static void deleteUDFData(Entity entity, Long id) throws Exception {
        Field idField = EntityFields.getIdentifierField(entity);
        Collection<String> deletedTables = new HashSet<>();
        for(Field udfHolder : EntityFields.getUDFHolderFields(entity)) {
            String pkUDFColumn = udfHolder.getUdfTemplateTablePK();
            if(pkUDFColumn == null) {
                pkUDFColumn = idField.getColumnName();
            }
            for(Field udfField : getDynamicFields(udfHolder).values()) {
                Table udfTable = udfField.getTable();
                if(udfTable == null) {
                    continue;
                }
                if(deletedTables.add(udfTable.getTableName())) {
                    String fieldPkUdfColumn = pkUDFColumn;
                    if(udfField.getUdfTemplateTablePK() != null) {
                        fieldPkUdfColumn = udfField.getUdfTemplateTablePK();
                    }
                    if(QueryConstructor.getSuitableFK(idField.getTableName(), udfTable.getTableName()) == null) { //Deleting only if already FK relationship is not there
                        Criteria deleteCriteria = new Criteria(Column.getColumn(udfTable.getTableName(), fieldPkUdfColumn), id, QueryConstants.EQUAL);
                        DataAccessUtil.getInstance().delete(deleteCriteria);
                    }
                }
            }
        }
    }
    
    /**
     * Loads link rows of collection reference fields for record id and merges them into
     * dataObject. The handler builds one query per table, and a table is put in the map only for
     * its first such field.
     */
    public static void fillDOForUDFCollectionFields(DataObject dataObject, Long id, Entity entity) throws Exception {
        Map<String, SelectQuery> tableVsQueryMap = new HashMap<>();
        List<Field> fields = EntityFields.getUDFHolderFields(entity);
        for(Field udfHolder : fields) {
            Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(udfHolder);
            for(Entry<String, Field> fieldEntry: udfFields.entrySet()) {
                Field udfField = fieldEntry.getValue();
                if(udfField.isStandaloneCRUD() || !udfField.isCollection() || udfField.getRefEntity() == null || tableVsQueryMap.containsKey(udfField.getTableName())) {
                    continue;
                }
                tableVsQueryMap.put(udfField.getTableName(), ((PreDefaultEntityHandler) entity.getHandlerInstance()).getSelectQueryForCollectionField(udfField, id));
            }
            for(Entry<String, SelectQuery> entry: tableVsQueryMap.entrySet()) {
                // Each query's result is read through DataAccessUtil and merged into the caller's
                // DataObject.
                dataObject.merge(DataAccessUtil.getInstance().get(entry.getValue()));
            }
        }
    }
}
