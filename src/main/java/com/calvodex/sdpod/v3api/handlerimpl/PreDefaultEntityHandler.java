/*
 * The default entity handler, which creates rule validators and builds query parts for reference
 * and collection fields. addPartialDataColumnsForRefEntity extends an existing query with a left
 * join and aliased columns. getSelectQueryForCollectionField builds a new query for every column
 * of a field's table, filtered to one key value. It takes the key column from
 * UDFValueHandler.getJoinForDynamicField.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;

/**
 * The default handler of an entity.
 */
public class PreDefaultEntityHandler implements APIHandler {

    public EntityRuleValidator getRuleValidatorInstance(Entity entity, Field parentField, APIRequest apiRequest, String inputKey) {
        // Returns a new validator on each call; apiRequest is not used here.
        return new EntityRuleValidator(entity, parentField, inputKey);
    }

    /**
     * Left-joins the reference entity's table on the field's column, and selects its identifier and its partial
     * fields as "field name.ref field name".
     */
    public void addPartialDataColumnsForRefEntity(SelectQuery selectQuery, Entity refEntity, Field field) {
        Field refIdentifier = EntityFields.getIdentifierField(refEntity);
        // The left join keeps rows whose reference column matches nothing, and their referenced
        // columns come back null.
        selectQuery.addJoin(new Join(field.getTableName(), refIdentifier.getTableName(), new String[]{field.getColumnName()}, new String[]{refIdentifier.getColumnName()}, Join.LEFT_JOIN));
        for (Field refField : refEntity.getFields()) {
            if (refField.isIdentifier() || refField.isPartial()) {
                // For example, udf_vendor with vendor's id and name fields gives the aliases
                // udf_vendor.id and udf_vendor.name.
                selectQuery.addSelectColumn(Column.getColumn(refField.getTableName(), refField.getColumnName(), field.getName() + "." + refField.getName()));
            }
        }
    }

    /**
     * All columns of the field's table for one record, keyed on the column that UDFValueHandler joins the table on:
     * the field's template key, else its holder's, else the entity's identifier column.
     */
    public SelectQuery getSelectQueryForCollectionField(Field udfField, Long id) {
        // udfField must be a DynamicField. Only the first referenced column of the join is used as
        // the key.
        String keyColumn = UDFValueHandler.getJoinForDynamicField((DynamicField) udfField).getReferencedTableColumn(0);
        SelectQuery selectQuery = new SelectQuery(Table.getTable(udfField.getTableName()));
        // The asterisk selects every column of the field's table.
        selectQuery.addSelectColumn(Column.getColumn(udfField.getTableName(), "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn(udfField.getTableName(), keyColumn), id, QueryConstants.EQUAL));
        return selectQuery;
    }
}
