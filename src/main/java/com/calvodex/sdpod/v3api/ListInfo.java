/*
 * Turns a JSON request object into paging, sorting, filtering, search and field-selection options
 * for a list query, then keeps that same JSON in step as values are normalized or set. The
 * JSON-reading constructor reads start_index, page and row_count first, then calls
 * validateStartIndexAndRowsCount so the limits and the page/start-index derivation run before
 * anything else is parsed. search_criteria becomes a Rule, checked by a validator taken from the
 * entity's handler when an entity is given. Most setters write both the field and the stored JSON,
 * so getListInfo returns the normalized input plus output keys such as total_count and
 * has_more_rows.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.MtoNRelationshipHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListInfo
{
    /**
     * Used only to log a page value that fails to parse, at FINER level.
     */
    protected static final Logger LOGGER = Logger.getLogger(ListInfo.class.getName());
	/**
	 * Holds the caller's JSON object itself rather than a copy, so validation and the setters also
	 * change the object that was passed in.
	 */
	private JSONObject list_infoJSON;
    private int start_index = 1;							// Default start is 1
    private int row_count = 10;							// Default limit is 10
    private int page = 1; 									// Default page is 1
    /**
     * Set through setHasMoreRows; the only read of it in this class is by the copy constructor.
     */
    private boolean hasMoreRows;
    private String filterBy;
    private String filterName;
    private String sort_field;
    /**
     * Set only when sort_field is a JSON object; sort_field then stays null.
     */
    private JSONObject sortJSON;
    private JSONArray sortFields;								
    private boolean ascending = true;						// Default sort order is ascending
    private boolean getTotalCount = false;
    /**
     * Stays null unless the input has search_fields; each entry holds either a plain value or a
     * referenced-entity JSON.
     */
    private List<SearchInput> searchInput = null;
    /**
     * Only "or" in the input changes this; any other value keeps "and".
     */
    private String searchFieldCond = "and";	// Default condition is and
    
    private static final String SEARCH_CRITERIA = "search_criteria";
    
    private List<String> fieldsRequired;
    
    /**
     * Starts empty and is only replaced whole by its setter; nothing in this class adds entries.
     */
    private Map<String,List<String>> refEntityNeededPartialFields = new HashMap<String,List<String>>();
    
    /**
     * Stays null when search_criteria is absent, or when an entity's handler is neither of the two
     * handled types.
     */
    private Rule searchRule =null;
    
    private List<String> groupByFields;
    
    private String gSearchString;
    
    private AllowedValues allowedValues =null;
    
    /**
     * Holds four context values that are fixed at construction and only read afterwards.
     */
    public static class AllowedValues
	{
		private Entity referringEntity;
		private Field referringField;
		private Long referringEntityId;
		private Object currentValueInDB;
		
		public AllowedValues(Entity referringEntity, Field referringField,Long referringEntityId,Object currentValueInDB )
		{
			this.referringEntity = referringEntity;
			this.referringField = referringField;
			this.referringEntityId = referringEntityId;
			this.currentValueInDB = currentValueInDB;
		}
		
		public Entity getReferringEntity()
		{
			return referringEntity;
		}
		
		public Field getReferringField()
		{
			return referringField;
		}
		
		public Long getReferringEntityId()
		{
			return referringEntityId;
		}
		
		public Object getCurrentValueInDB()
		{
			return currentValueInDB;
		}
	}
    
    
    /**
     * Only one of fieldValue and refEntitySearchJson is set, depending on which constructor was
     * used; the other stays null.
     */
    public static class SearchInput
    {
        private String fieldName;
        private String fieldValue;
        private JSONObject refEntitySearchJson;
        
        
        public SearchInput(String name, String value)
        {
            this.fieldName = name;
            this.fieldValue = value;
        }
        
        /**
         * For a search key "a.b", name is "a" and refEntitySearch is {"b": value}.
         */
        public SearchInput(String name, JSONObject refEntitySearch)
        {
            this.fieldName = name;
            this.refEntitySearchJson = refEntitySearch;
        }
        
        public String getFieldName()
        {
            return fieldName;
        }
        
        public String getFieldValue()
        {
            return fieldValue;
        }
        
        public JSONObject getRefEntitySearch()
        {
            return refEntitySearchJson;
        }
    }

    

	/**
	 * list_infoJSON must already be non-null, which is why each constructor assigns it before
	 * calling this. Row count is fixed before the derivation step, which divides by row_count, so
	 * it is always positive there. When both start_index and page differ from 1, both are kept as
	 * given.
	 */
	public void validateStartIndexAndRowsCount()
    {
        if(start_index<=0)
        {
            start_index = 1;
        }
        if(page<=0) 
        {
            page = 1;
        }
        // Row count is capped at 100 and falls back to 10 when not positive
        if(row_count > 100)
        {
            row_count = 100;                
            list_infoJSON.put("row_count", row_count);
        }
        if(row_count <= 0)
        {
            row_count = 10;
            list_infoJSON.put("row_count", row_count);
        }
        // Derive start index from page, or page from start index, when only one is given
        if(start_index == 1 && page != 1)
        {
            // Example: page 3 with row_count 20 gives start_index (2 * 20) + 1 = 41.
            start_index=((page-1) * row_count)+1;
        }
        else if(start_index != 1 && page == 1)
        {
            // Integer division drops the remainder, e.g. start_index 45 with row_count 20 gives
            // page (44 / 20) + 1 = 3.
            page = ((start_index-1) / row_count) + 1;
        }
        // Written every time, so corrections to page or start_index above reach the JSON even
        // though those branches do not write it.
        list_infoJSON.put("page", page);
        list_infoJSON.put("start_index", start_index);
    }
    
    /**
     * Keeps the field defaults and does not run validation.
     */
    public ListInfo()
    {
    	list_infoJSON = new JSONObject();
    }
    
    /**
     * Validation clamps the values and writes page and start_index into the new JSON.
     */
    public ListInfo(int startIndex, int rowCount) 
    {
    	list_infoJSON = new JSONObject();
        start_index = startIndex;
        row_count = rowCount;
        
        validateStartIndexAndRowsCount();
    }
    
    public ListInfo(JSONObject inputJSON) throws SDPAPIException 
	{
        this(null, inputJSON);    
	}
    
    /**
     * A null input gives an empty JSON and all defaults, returning before validation and all other
     * parsing.
     */
    public ListInfo(Entity entity, JSONObject inputJSON) throws SDPAPIException 
	{
    	if (inputJSON == null) 
		{
			list_infoJSON = new JSONObject();
			return;
		} 
		else 
		{
			list_infoJSON = inputJSON;
		}
		
		if (inputJSON.has("start_index")) 
		{
			// A value that does not parse as an integer is ignored, leaving the default of 1.
			String fromStr = inputJSON.optString("start_index");
			try 
			{
				start_index = Integer.parseInt(fromStr.trim());
			} catch (Exception ex) 
			{
			}
		}
		if (inputJSON.has("page")) 
        {
            String fromStr= inputJSON.optString("page");
            try
            {
                 page =  Integer.parseInt(fromStr.trim());
            }catch(Exception ignore)
            {
            	 LOGGER.log(Level.FINER, ignore.getMessage());
            }
        }				
		if (inputJSON.has("row_count")) 
		{
			String limitStr = inputJSON.optString("row_count");
			try 
			{
				row_count = Integer.parseInt(limitStr.trim());
			} catch (Exception ignore) 
			{
			}
		}
		
		// Runs only after all three paging values are read, so the derivation sees the final
		// start_index, page and row_count.
		validateStartIndexAndRowsCount();
		
		if(inputJSON.has("get_total_count")) 
		{
            getTotalCount = inputJSON.optBoolean("get_total_count");
        }
                    
		if (inputJSON.has("sort_field")) 
		{
			// sort_field may be a JSON object or a plain string
			sortJSON = inputJSON.optJSONObject("sort_field");
			if (sortJSON == null)
			{
				sort_field = inputJSON.getString("sort_field");
			}
			
		}
		
		// Any sort_order other than exactly "desc" keeps ascending order.
		if (inputJSON.has("sort_order") && "desc".equals(inputJSON.getString("sort_order"))) 
		{
			ascending = false;
		}
		
		if(inputJSON.has("sort_fields"))
		{
			sortFields = inputJSON.optJSONArray("sort_fields");
		}
		
		if (inputJSON.has("search_fields")) 
		{
			searchInput = new ArrayList<SearchInput>();
		
			JSONObject searchObj = inputJSON.getJSONObject("search_fields");
			// Entries are added to searchInput in the order the keys are iterated.
			Iterator iter = searchObj.keys();

			while (iter.hasNext())
			{
				String col = iter.next().toString();
				int dotIndex = col.indexOf('.');
				// Splits at the first dot only, so "a.b.c" gives name "a" and attribute "b.c".
				if(dotIndex != -1)     //search on REF entity
				{					    
					String refEntityName = col.substring(0, dotIndex);
					String refEntityAttr = col.substring(dotIndex+1);
					JSONObject refEntityJSON = new JSONObject();
					// A JSON null is stored explicitly as JSONObject.NULL so a search for an empty
					// value keeps its key.
					if(searchObj.isNull(col))
					{
						refEntityJSON.put(refEntityAttr, JSONObject.NULL);
					}
					else
					{
						refEntityJSON.put(refEntityAttr,searchObj.opt(col));
					}
					searchInput.add(new SearchInput(refEntityName,refEntityJSON));
				}
				else
				{
					String val = searchObj.optString(col);
					searchInput.add(new SearchInput(col,val));
				}
			}
		}
		
		if (inputJSON.has("search_fields_condition") && "or".equals(inputJSON.getString("search_fields_condition"))) 
		{
			searchFieldCond = "or";
			
		}
		
		if(inputJSON.has(SEARCH_CRITERIA))
		{
			Object searchObj= inputJSON.get(SEARCH_CRITERIA);
			// With an entity, the validator comes from its handler type; without one, the criteria
			// are parsed with no validator.
			if(entity!=null)
			{
				try
				{
					// If the handler is neither type, no rule is built and searchRule stays null.
					if(entity.getHandlerInstance() instanceof PreDefaultEntityHandler)
					{
						
						PreDefaultEntityHandler handler = (PreDefaultEntityHandler) entity.getHandlerInstance();
						if (searchObj instanceof JSONObject)
						{
							searchRule = RuleParser.getRule((JSONObject)searchObj, handler.getRuleValidatorInstance(entity,null,null,SEARCH_CRITERIA));
						}
						else if (searchObj instanceof JSONArray)
						{
							searchRule = RuleParser.getRule((JSONArray)searchObj, handler.getRuleValidatorInstance(entity,null,null,SEARCH_CRITERIA));
						}
					}
					else if(entity.getHandlerInstance() instanceof MtoNRelationshipHandler)
					{
						if(searchObj instanceof JSONObject)
						{
							searchRule = RuleParser.getRule((JSONObject)searchObj,new EntityRuleValidator(entity,null,SEARCH_CRITERIA));
						}
						else if (searchObj instanceof JSONArray)
						{
							searchRule = RuleParser.getRule((JSONArray)searchObj,new EntityRuleValidator(entity,null,SEARCH_CRITERIA));
						}
					}
				}
				catch(RuleParserException rpe)
				{
					// Any rule parse failure on this path is reported as error 4001 naming
					// list_info.search_criteria.
					throw new SDPAPIException(4001,"list_info.search_criteria");
				}
				
			}
			else
			{
				if(searchObj instanceof JSONObject)
				{
					searchRule = new Rule.Builder().withExpression(RuleParser.fromJSONObject((JSONObject) searchObj)).build();
				}
				else if (searchObj instanceof JSONArray)
				{
					searchRule = RuleParser.getRule((JSONArray)searchObj);
				}
			}
		}
		if((inputJSON!=null) && inputJSON.has("fields_required"))
		{
			JSONArray columns = inputJSON.getJSONArray("fields_required");
			int length = columns.length();
			fieldsRequired = new ArrayList<String>();
			for(int i=0;i < length; i++) 
			{
				String fieldName = columns.getString(i);
				// Duplicate names are dropped; the first position of each name is kept.
				if(!fieldsRequired.contains(fieldName))
				{
					fieldsRequired.add(fieldName); 
				}
			}
		}
		
		if((inputJSON!=null) && inputJSON.has("group_by"))
		{
			JSONArray columns = inputJSON.getJSONArray("group_by");
			int length = columns.length();
			groupByFields = new ArrayList<String>();
			for(int i=0;i < length; i++) 
			{
				// Unlike fields_required, duplicate group_by names are kept.
				groupByFields.add(columns.getString(i)); 
			}
		}
		
		// filter_by takes precedence; filter is read only when filter_by is absent.
		if(inputJSON.has("filter_by"))
		{
			filterBy = inputJSON.optString("filter_by");
		}
		else if(inputJSON.has("filter"))
		{
			filterBy = inputJSON.optString("filter");
		}
		
		if(inputJSON.has("gsearch"))
		{
			gSearchString = inputJSON.getString("gsearch");
		}
        
    }
    
    /**
     * Shares rather than copies the JSON, lists, map, rule and allowed-values holder, so a setter
     * on either instance writes to the same JSON. The page field is not copied and stays at its
     * default of 1.
     */
    public ListInfo(ListInfo listInfo) 
    {
    	list_infoJSON = listInfo.list_infoJSON;
		start_index = listInfo.start_index;
		row_count = listInfo.row_count;
		hasMoreRows = listInfo.hasMoreRows;
		filterBy = listInfo.getFilterBy();
		filterName = listInfo.getFilterName();
		sort_field = listInfo.sort_field;
		sortJSON = listInfo.getSortJSON();
		sortFields = listInfo.getSortFields();
		ascending = listInfo.ascending;
		getTotalCount = listInfo.getTotalCount;
		searchInput = listInfo.getSearchInput();
		searchFieldCond = listInfo.searchFieldCond;
		fieldsRequired = listInfo.fieldsRequired;
		refEntityNeededPartialFields = listInfo.getRefEntityNeededPartialFields();
		searchRule = listInfo.getSearchRule();
		groupByFields = listInfo.getGroupByFields();
		gSearchString = listInfo.gSearchString;
		allowedValues = listInfo.allowedValues;
    }
    
    public int getStartIndex() 
    {
        return start_index;
    }
   
    public int getRowCount()
    {
        return row_count;
    }
    
    public String getFilterBy()
    {
        return filterBy;
    }
    
    public String getFilterName()
    {
        return filterName;
    }
    
    public void setFilterName(String filterName)
    {
        this.filterName = filterName;
    }
    
    public String getSortField ()
    {
        return sort_field;
    }
    
    public boolean isAscending()
    {
        return ascending;
    }
    
    public List<SearchInput> getSearchInput() 
    {
        return searchInput;
    }
    
    public List<String> getRequiredFields() 
    {
        return fieldsRequired;
    }
    
    public Map<String,List<String>> getRefEntityNeededPartialFields() 
    {
        return refEntityNeededPartialFields;
    }
    
    public List<String> getGroupByFields() 
    {
        return groupByFields;
    }
   
    public JSONObject getListInfo() 
    {
        return  list_infoJSON;
    }
    
    public boolean getTotalCount()
    {
        return getTotalCount;
    }
    
    /**
     * Only written to the JSON; no field keeps this count.
     */
    public void setTotalCount(long count)
    {
        list_infoJSON.put("total_count", count);
    }
    
    public void setHasMoreRows(boolean value)
    {
        hasMoreRows =  value;
        list_infoJSON.put("has_more_rows", value);
    }
    
    public void setFilterBy(String filterBy)
    {
        this.filterBy = filterBy;
        list_infoJSON.put("filter_by", filterBy);
    }

    public void setSortField(String sort_field)
    {
        this.sort_field = sort_field;
        list_infoJSON.put("sort_field", sort_field);
    }
    
    public void setSortFields(JSONArray sort_fields)
    {
    	sortFields = sort_fields;
    	list_infoJSON.put("sort_fields", sort_fields);
    }
    
    public void setAscending(boolean ascending)
    {
        this.ascending = ascending;
        if(ascending)
        {
        	list_infoJSON.put("sort_order", "asc");
        }
        else
        {
        	list_infoJSON.put("sort_order", "desc");
        }
        
    }
    
    /**
     * Not validated: a count above 100 or below 1 is kept as given. The current start_index is
     * written too.
     */
    public void setRowCount(int count)
    {
        this.row_count = count;
        list_infoJSON.put("row_count", count);
        list_infoJSON.put("start_index", start_index);
    }

    /**
     * Does not recompute page or run validation.
     */
    public void setStartIndex(int start_index) 
    {
        this.start_index = start_index;
        list_infoJSON.put("start_index", start_index);
    }
    
    /**
     * Moves to the next page, e.g. start 1 with row_count 10 becomes 11; page is not updated.
     */
    public void incrementStartIndex()
    {
        setStartIndex(start_index + row_count);
    }

	public JSONObject getSortJSON() 
	{
		return sortJSON;
	}
	
	/**
	 * Unlike most setters, this changes only the field, not the JSON.
	 */
	public void setSearchRule(Rule r)
	{
		searchRule = r;
	}
	
	public Rule getSearchRule()
	{
		return searchRule;
	}
	
	/**
	 * Stored as given, with no duplicate removal as in the constructor.
	 */
	public void setFieldsRequired(List<String> fields)
	{
		fieldsRequired = fields;
	}
	
	public void setRefEntityNeededPartialFields(Map<String,List<String>> refEntityNeededPartialFields)
	{
		this.refEntityNeededPartialFields = refEntityNeededPartialFields;
	}
	
	public JSONArray getSortFields()
	{
		return sortFields;
	}
	
	public void setAllowedValuesInfo(Entity referringEntity, Field referringField,Long referringEntityId, Object currentValueInDB)
	{
		this.allowedValues = new AllowedValues(referringEntity,referringField,referringEntityId,currentValueInDB);
	}
	
	public AllowedValues getAllowedValuesInfo()
	{
		return allowedValues;
	}
	
	/**
	 * True unless the input set search_fields_condition to "or".
	 */
	public boolean isSearchCondDefault()
	{
		return "and".equals(searchFieldCond);
	}
	
	public String getGlobalSearchString() 
	{
        return gSearchString;
    }
}
