/*
 * Tests ListInfo, which reads the list_info JSON of a request. Paging values are normalised and
 * written back into the same object, and sort, search, field and filter inputs are read.
 * search_criteria becomes a Rule, which the tests check by evaluating it on VariableHolder records
 * built from JSON strings. Invalid criteria must surface as error 4001.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.VariableHolder;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class ListInfoTest {

    /**
     * A relationship entity with a single long field and no table mapping. It checks that criteria
     * are validated for entities handled by the M-to-N handler too.
     */
    private static final Entity LINK = new Entity(new JSONObject("{name: request_vendor, handler: "
            + "com.calvodex.sdpod.v3api.handler.MtoNRelationshipHandler, fields: {vendor_id: {type: long}}}"));

    private static Rule rule(Entity entity, String searchCriteria) throws SDPAPIException {
        // The criteria string is wrapped as {c: ...} so that the lenient JSONObject parser accepts
        // either an object or an array literal. The parsed value is then stored under
        // search_criteria.
        return new ListInfo(entity, new JSONObject().put("search_criteria", new JSONObject("{c: " + searchCriteria + "}").get("c"))).getSearchRule();
    }

    private static boolean matches(Rule rule, String record) {
        return rule.interpret(new VariableHolder(new JSONObject(record)));
    }

    @Test
    public void pagingIsNormalisedAndWrittenBack() throws SDPAPIException {
        JSONObject json = new JSONObject("{page: 3, row_count: 20}");
        ListInfo listInfo = new ListInfo(TestEntities.REQUEST, json);
        // Page 3 of 20 rows starts at (3 - 1) * 20 + 1 = 41, and the value is also written into
        // the input JSON.
        assertEquals(41, listInfo.getStartIndex());
        assertEquals(41, json.getInt("start_index"));
        // Start index 45 in rows of 20 falls on page (45 - 1) / 20 + 1 = 3.
        assertEquals(3, new ListInfo(new JSONObject("{start_index: 45, row_count: 20}")).getListInfo().getInt("page"));
        // A row count above the limit is written back as 100.
        assertEquals(100, new ListInfo(new JSONObject("{row_count: 500}")).getListInfo().getInt("row_count"));
        JSONObject invalid = new JSONObject("{row_count: 0, start_index: x, page: -2}");
        listInfo = new ListInfo(invalid);
        // A zero row count becomes 10. An unparsable start_index and a negative page both fall
        // back to 1.
        assertEquals(10, invalid.getInt("row_count"));
        assertEquals(1, listInfo.getStartIndex());
        assertEquals(1, invalid.getInt("page"));

        // The copy writes to the same JSON as the original. One increment advances start_index by
        // the row count, so 1 + 10 = 11.
        ListInfo copy = new ListInfo(listInfo);
        copy.incrementStartIndex();
        assertEquals(11, invalid.getInt("start_index"));
        copy.setRowCount(25);
        copy.setAscending(false);
        assertEquals(25, invalid.getInt("row_count"));
        assertEquals("desc", invalid.getString("sort_order"));
        // The cast selects the JSONObject constructor over the copy constructor, because null fits
        // both.
        assertEquals(0, new ListInfo((JSONObject) null).getListInfo().length());
    }

    @Test
    public void readsSortingSearchFieldsAndFilters() throws SDPAPIException {
        ListInfo listInfo = new ListInfo(new JSONObject("{sort_field: priority, sort_order: desc,"
                + " search_fields: {subject: printer, 'vendor.name': null}, search_fields_condition: or,"
                + " fields_required: [id, subject, id], group_by: [site, site], filter_by: mine, filter: all, gsearch: mouse}"));
        assertEquals("priority", listInfo.getSortField());
        assertFalse(listInfo.isAscending());
        List<ListInfo.SearchInput> searchInput = listInfo.getSearchInput();
        assertEquals(2, searchInput.size());
        for (ListInfo.SearchInput input : searchInput) {
            // 'vendor.name' splits at the dot into the field vendor, with a reference search
            // holding JSON null for name. subject keeps its plain value.
            if (input.getFieldName().equals("vendor")) {
                assertEquals(JSONObject.NULL, input.getRefEntitySearch().get("name"));
            } else {
                assertEquals("printer", input.getFieldValue());
            }
        }
        // A search_fields_condition of or is not the default.
        assertFalse(listInfo.isSearchCondDefault());
        // Duplicate required fields are dropped and the first order is kept, while group_by keeps
        // its duplicate.
        assertEquals(List.of("id", "subject"), listInfo.getRequiredFields());
        assertEquals(List.of("site", "site"), listInfo.getGroupByFields());
        assertEquals("mine", listInfo.getFilterBy());
        assertEquals("mouse", listInfo.getGlobalSearchString());
        // sort_field may also be an object, which getSortJSON returns whole.
        assertEquals("id", new ListInfo(new JSONObject("{sort_field: {field: id}}")).getSortJSON().getString("field"));
    }

    @Test
    public void searchCriteriaOfAnEntityEvaluatesRecordsByFieldType() throws SDPAPIException {
        // Matching ignores case, so "high" equals the listed "High". A record matches when any
        // array value equals its field.
        Rule rule = rule(TestEntities.REQUEST, "{field: priority, condition: is, value: [High, Urgent]}");
        assertTrue(matches(rule, "{priority: high}"));
        assertFalse(matches(rule, "{priority: Low}"));

        // The string '9' is accepted for a long field, and '$(today)' skips validation and is
        // resolved when evaluated. With or, the rule holds when impact_count exceeds 9 or
        // created_time falls today.
        rule = rule(TestEntities.REQUEST, "[{field: impact_count, condition: 'greater than', value: '9'},"
                + " {field: created_time, condition: is, value: '$(today)', logical_operator: or}]");
        assertTrue(matches(rule, "{impact_count: 10}"));
        // 9 is not greater than 9 and epoch 0 is not today, so neither side holds.
        assertFalse(matches(rule, "{impact_count: 9, created_time: 0}"));
        assertTrue(matches(rule, "{impact_count: 9, created_time: " + System.currentTimeMillis() + "}"));

        // Without logical_operator the criteria join with and. 'not between' [1, 5] includes its
        // ends, so 5 fails and 6 passes.
        rule = rule(TestEntities.REQUEST, "[{field: priority, condition: 'starts with', value: Hi},"
                + " {field: impact_count, condition: 'not between', value: [1, 5]}]");
        assertTrue(matches(rule, "{priority: High, impact_count: 6}"));
        assertFalse(matches(rule, "{priority: High, impact_count: 5}"));
    }

    @Test
    public void searchCriteriaOfAnMtoNEntityEvaluatesRecords() throws SDPAPIException {
        // Two criteria on the same field are joined by or. 8 meets the second one, and 9 meets
        // neither.
        Rule rule = rule(LINK, "[{field: vendor_id, condition: is, value: 7}, {field: vendor_id, condition: is, value: 8, logical_operator: or}]");
        assertTrue(matches(rule, "{vendor_id: 8}"));
        assertFalse(matches(rule, "{vendor_id: 9}"));
    }

    @Test
    public void invalidSearchCriteriaGives4001() {
        // Each input fails a different check: the unknown field subject, the unknown condition
        // resembles, the non-numeric item many in a long array, and x for LINK's long vendor_id.
        for (String criteria : new String[] {"{field: subject, condition: is, value: x}", "{field: priority, condition: resembles, value: x}",
                "[{field: impact_count, condition: is, value: [1, many]}]", "{field: vendor_id, condition: is, value: x}"}) {
            try {
                rule(criteria.contains("vendor_id") ? LINK : TestEntities.REQUEST, criteria);
                fail(criteria);
            } catch (SDPAPIException e) {
                // Every failure is expected to give this same fixed message, without the
                // field-level detail.
                assertEquals("Error 4001 for list_info.search_criteria", e.getMessage());
            }
        }
    }

    @Test
    public void searchCriteriaWithoutAnEntityIsUnvalidated() throws SDPAPIException {
        // With a null entity the criteria are not checked against fields. A size of 4 is less than
        // 5 but 5 is not, and contains finds BOX inside toolbox regardless of case.
        Rule rule = rule(null, "[{field: size, condition: 'less than', value: 5}, {field: name, condition: contains, value: BOX}]");
        assertTrue(matches(rule, "{size: 4, name: toolbox}"));
        assertFalse(matches(rule, "{size: 5, name: toolbox}"));
        assertTrue(rule(null, "{field: name, condition: 'is not', value: a}").interpret(new VariableHolder(new JSONObject("{name: b}"))));
        // A search_criteria that is a plain string gives no rule at all rather than an error.
        assertNull(new ListInfo(new JSONObject("{search_criteria: x}")).getSearchRule());
    }
}
