/*
 * Wraps one rule operand (a boolean, number, string, JSON object, or array of nested wrappers)
 * built from raw input by getBaseType, and compares two such wrappers for equality, ordering,
 * substring and range tests. Every public comparison method delegates to matches with a numeric
 * comparator code. matches unwraps date, sequence-number and memory JSON values, recurses over
 * array operands, then falls back to compareTo or type-specific equality. Strings starting with
 * "$(" become placeholders that getValue resolves on every call. equalsAll and equals(Object,
 * boolean) set the matchAll and caseSensitive flags on the instance before comparing, and nothing
 * resets them afterwards.
 */
package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.ExperimentalFeature;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * T only feeds getType. getBaseType builds raw instances, so every comparison is driven by the
 * runtime class of the value, not by T.
 */
public class BaseType<T> implements Expression, Comparable<BaseType> {

	protected Field field;
	protected static final Logger LOGGER =  Logger.getLogger(BaseType.class.getName());
	 
	
		
	protected T value;
	protected Class<T> type;
	/**
	 * When set, JSONObject operands are reduced to their "value" long, and a two-element array
	 * argument is read as a date range.
	 */
	public boolean isDateTime = false;
	/**
	 * When set, only this side's JSONObject is reduced, via getLong("value"), which throws if that
	 * key is absent.
	 */
	public boolean isSequenceNumber = false;
	public boolean isMemoryField = false;
	/**
	 * Marks a "$(" placeholder string; getValue replaces it through the API implementation instead
	 * of returning it.
	 */
	public boolean preDefined = false;
	/**
	 * False by default, so plain string equality ignores case unless equals(obj, true) was called.
	 */
	public boolean caseSensitive = false;
	/**
	 * Set only by equalsAll; it makes matchesInArray require equal lengths and a match for every
	 * element.
	 */
	private boolean matchAll = false;
	/**
	 * Numeric input string kept by getBaseType; getValueByFieldType prefers it over the parsed
	 * value when converting.
	 */
	private Object origValue;
	
	public BaseType(T value, Class<T> type,Field field) {
	        this.value = value;
	        this.type = type;
	        this.field = field;
	}
	
	public T getValue() 
	{ 
	    // The placeholder is resolved again on each call, and the result is rewrapped by
	    // getBaseType without a field, so "true", numbers and JSON text come back typed.
	    if(this.preDefined )
	    {
	        try 
	        {
	        	// Date and datetime fields pass a null field to the replacement call; other fields
	        	// pass their own field.
	        	if( field != null && (FieldType.DATE.equals(field.getFieldType()) || FieldType.DATETIME.equals(field.getFieldType())) )
                    return (T) getBaseType(ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue(String.valueOf(value),null,null)).getValue();
	        	else 
	        		return (T) getBaseType(ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue(String.valueOf(value),field,null)).getValue();
	        }
	        catch(Exception ex)
	        {
	        	LOGGER.log(Level.SEVERE, "Exception in getting replace value for placeholder");
	        	LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
	        	// A null result makes isNull true, so matches returns true only if the other
	        	// operand is also null.
	        	return null;
	        }
	    }
	    else
	        return value;
	}
	
	/**
	 * Converts the operand into the given field type's representation. For string-like types and
	 * any comparator other than 0 or 1, it also escapes wildcards.
	 */
	public Object getValueByFieldType(Field field,int comparator)
    {
        T value = getValue();
        
        FieldType fieldType = field.getFieldType();
        // Null, JSON null, blank strings, wrapper arrays and non-primitive field types are
        // returned unchanged.
        if( value == null || value == JSONObject.NULL || value.toString().trim().isEmpty() || value instanceof BaseType[]||
            !FieldType.isPrimitive(fieldType)
        )
        {
            return value;
        }
        
        try
        {
            Object id = null;
            if( value instanceof JSONObject )
            {
                // A JSON object is converted through its "id"; an object without one is returned
                // as is.
                id = ((JSONObject) value).opt("id");
                if( id == null )
                    return value;
            }
            // Source precedence is JSON id, then origValue, then the current value.
            Object typeBasedValue = fieldType.valueOf(field, id != null ? id : (origValue != null ? origValue : value));
            // escape wildcard characters unless the comparator is 0 (equals) or 1
            if( typeBasedValue != null && comparator != 0 && comparator != 1 && 
                ( FieldType.STRING.equals(fieldType) || FieldType.EMAIL.equals(fieldType) 
                    || FieldType.HTML.equals(fieldType) || FieldType.I18N_STRING.equals(fieldType) ) 
            )
            {
                // For example, a*b? becomes a\*b\? so the characters are matched literally.
                typeBasedValue = ((String)typeBasedValue).replaceAll("\\*", "\\\\*").replaceAll("\\?", "\\\\?"); 
            }
            return typeBasedValue;
        }
        catch(Exception e)
        {
            // On any conversion failure the unconverted value is returned.
            LOGGER.log(Level.INFO,"Exception in getting value for field:{0} of type:{1} with value:{2}",new Object[]{field.getName(),  fieldType, value});
            LOGGER.log(Level.FINE,"Exception trace:", e);
        }
        return value;
    }
	
	public Class<T> getType()
	{
		 return type;
	}
	
	public boolean isNull()
	{
		// An empty wrapper array counts as null, so an empty JSON array behaves like a missing
		// value.
		T val = getValue();
		if( val == null )
		{
			return true;
		}
		else if( val instanceof BaseType[] )
		{
			return ((BaseType[])val).length == 0;
		}
		return false;
	}
	
	@Override
	public boolean interpret(VariableHolder bindings) {
		// A bare operand always evaluates to true on its own.
		return true;
	}
	
	@Deprecated
	public static BaseType<?> getBaseType(Object obj)
	{
		return getBaseType(obj, null);
	}
	
	 public static BaseType<?> getBaseType(Object obj,Field field)
     {
         if( obj == null || obj == JSONObject.NULL)
         {
             // Both Java null and JSONObject.NULL give a null value of type Object.
             return new BaseType(null, Object.class,field);
         }
         else if( obj instanceof JSONObject )
         {
        	 return new BaseType(obj,JSONObject.class,field);
         }
         else if( obj instanceof JSONArray )
         {
             JSONArray arr = (JSONArray)obj;
             BaseType val[] = new BaseType [arr.length()];
             for(int i=0; i<val.length;i++)
             {
                 // Elements are wrapped recursively with the same field, so nested arrays become
                 // nested wrapper arrays.
                 val[i] = getBaseType(arr.get(i),field);
             }
             // A one-element array collapses to its element, so ["x"] compares exactly like "x".
             if( val.length == 1 )
             {
                 return val[0];
             }
             return new BaseType(val, BaseType.class,field);
         }
         else if( obj.getClass().isArray() )
         {
             int size = Array.getLength(obj);
             BaseType toRet[] = new BaseType[size];
             for( int i=0 ; i< size; i++ )
             {
                 toRet[i] = getBaseType(Array.get(obj, i),field);
             }
             if( toRet.length == 1 )
             {
                 return toRet[0];
             }
             return new BaseType(toRet, BaseType.class,field);
         }
         else
         {
             String string = obj.toString();
             // Only exact lowercase "true" and "false" become Boolean; "TRUE" stays a string.
             if("true".equals(string) || "false".equals(string))
             {
                 Boolean bool_value = Boolean.valueOf(string);
                 return new BaseType(bool_value,Boolean.class,field);
             }
             else if( (field == null || isNumericField(field)) && NumberUtils.isNumber(string) )
             {
            	 BaseType baseType;
            	 FieldType fieldType = field != null ? field.getFieldType() : null;
    			// Unless the experimental flag is on, primitive field types convert through the
    			// field type. Any exception, including a null conversion result reaching getClass,
    			// falls back to the raw string.
    			if( !ExperimentalFeature.RETAIN_NUMERIC_BASETYPE.isEnabledForEntity(null) && field != null && FieldType.isPrimitive(fieldType)) 
            	 {
    				try {
            		 	Object value = field.getFieldType().valueOf(field, obj); 
            		 	baseType = new BaseType(value,value.getClass(),field);
        			}catch(Exception e) {
        				LOGGER.log(Level.INFO, "Unable to parse value with field type. Using conventional method");  
        				baseType = new BaseType(string,String.class,field);		
        			}
            	 }
            	 else 
            	 {
                	 try
                     {
                     	// "1.5" becomes Double 1.5 and "15" becomes Long 15. "1e5" passes
                     	// NumberUtils but has no dot, so parseLong throws and it stays a String.
                     	if( string.contains(".") )
                     	{
                     		baseType = new BaseType(Double.parseDouble(string),Double.class,field);
                     	}
                     	else
                     	{
                     		baseType = new BaseType(Long.parseLong(string),Long.class,field);
                     	}
                     }
                     catch (NumberFormatException nfe)
                     {
                         baseType = new BaseType(string,String.class,field);
                     }
            	 }
            	 // Set on every numeric-path result, including string fallbacks.
            	 baseType.origValue = string; //Sets original field value before formatting. Required for type based comparison 
            	 return baseType;
             }
             else if(string.startsWith("{") && string.endsWith("}"))
             {
            	 try
	             {
            		 JSONObject jsonobject = new JSONObject(string );
            		 return new BaseType(jsonobject,JSONObject.class,field);
	             }
	             catch(Exception ex)
	             {
	            	 LOGGER.log(Level.INFO, "given string is not in json format so treated its as string itslef.");
	                 return new BaseType(string,String.class,field);
	             }
             }
             else
             {
            	 BaseType bt = null;
            	 if(string.startsWith("$(")){
            		 // BaseType.class serves only as the type tag; getValue resolves the text
            		 // because preDefined is set.
            		 bt = new BaseType(string,BaseType.class,field);
            		 bt.preDefined=true;
            	 }
            	 else{
            		 bt = new BaseType(string,String.class,field);
            	 }
                 return bt; 
             }
         }
     }
	 
	 
	public boolean equalsAll(Object obj) {
		// matchAll stays true after this call returns.
		matchAll = true;
		return equals(obj);
	}

	public boolean equals(Object obj,boolean caseSensitive) {
		this.caseSensitive=caseSensitive;
		return equals(obj); 
	}

	@Override
	public boolean equals(Object obj) {
		// Non-wrapper arguments are never equal; wrappers are compared with code 0.
		if (obj instanceof BaseType) {
			return matches((BaseType) obj, 0);
		}
		return false;
	}

	public boolean startsWith(BaseType obj) {
		return matches(obj, 10);
	}
	
	public boolean endsWith(BaseType obj) {
		return matches(obj, 11);
	}

	public boolean contains(BaseType obj) {
		return matches(obj, 12);
	}

	/**
	 * Expects an argument holding a [low, high] array with inclusive bounds. A single-value
	 * argument falls to the default branch and is tested for equality.
	 */
	public boolean between(BaseType obj) {
		return matches(obj, 14);

	}

	public boolean greaterThan(BaseType obj) {
		return matches(obj, 5);
	}

	public boolean lessThan(BaseType obj) {
		return matches(obj, 7);
	}

	public boolean greaterEqual(BaseType obj) {
		return matches(obj, 4);
	}

	public boolean lessEqual(BaseType obj) {
		return matches(obj, 6);
	}
 
	 /**
	  * Compares this (left) with toFind (right) under a comparator code. A null this may still
	  * match when the argument is an array, which is handled element by element.
	  */
	 private boolean matches(BaseType toFind,int compare)  
	 {
		 if( toFind == null )
		 {
			 return false;
		 }
		 else if( toFind.isNull() && this.isNull() )
		 {
			 return true;
		 }
		 else if( (this.isNull() && !(toFind.getValue() instanceof BaseType[])) || toFind.isNull() )
		 {
			 return false;
		 }
		 
		 Object curVal = toFind.getValue();
	     Object val = getValue();
        
	     // Date JSON values reduce to their "value" long; optLong gives 0 if the key is missing.
	     if( this.isDateTime && val instanceof JSONObject )
	     {
	    	 val = ((JSONObject)val).optLong("value");
	     }
	     if( this.isDateTime && curVal instanceof JSONObject )
	     {
	    	 curVal = ((JSONObject)curVal).optLong("value");
	     }
	     
	     // A string date argument is parsed to match a Long value; non-numeric text throws
	     // NumberFormatException out of this method.
	     if( this.isDateTime && curVal instanceof String && val instanceof Long )
	     {
	    	 curVal = Long.parseLong((String)curVal);
	     }
	     
	     if(this.isSequenceNumber  && val instanceof JSONObject )
         {
             val = ((JSONObject)val).getLong("value");
         }
	     
	     if( this.isMemoryField && val instanceof JSONObject)
	     {
	    	 // Memory values compare by their "base_value".
	    	 val = ((JSONObject)val).optLong("base_value");
	     }
	     
	     if( this.isMemoryField && curVal instanceof JSONObject)
	     {
	    	 curVal = ((JSONObject)curVal).optLong("base_value");
	     }
	     if( curVal instanceof BaseType[] )
	     {
	    	 BaseType [] tarr = (BaseType[])curVal;
	    	 // For example, 15 between [10, 20] checks 15 >= 10 and 15 <= 20, giving true. Fewer
	    	 // than two elements throws an index error.
	    	 if( 14 == compare ) // between
    		 {
	    		 return this.matches(tarr[0], 4 ) && this.matches(tarr[1], 6 );
	    	 }
	    	 else if( this.isDateTime )
	    	 {
	    		// for custom date range the value will have different comparising operator so we simply set all comparators here 
					switch( compare )
					{
						case 4: // greater or equal
						{
							// For a date range [start, end], "greater or equal" tests against
							// start, while "greater" needs a value after end.
							return this.matches(tarr[0], 4);
						}
						case 5: // greater
						{
							return this.matches(tarr[1], 5);
						}
						case 6: // less or equal
						{
							return this.matches(tarr[1], 6);
						}
						case 7: // less
						{
							return this.matches(tarr[0], 7);
						}
						default:
						{	
							return this.matches(tarr[0], 4 ) && this.matches(tarr[1], 6 );
						}
					}
	    	 }
	    	 else
	    	 {
	    		 // Passing this as toFind makes matchesInArray test this against each element; any
	    		 // single match succeeds unless matchAll is set.
	    		 return matchesInArray(tarr,this,compare);
	    	 }
	     }
	     else if ( val instanceof BaseType[] )
	     {
	    	 boolean matched = false;
	    	 BaseType v[] = (BaseType[]) val;
	    	 // When this holds several values, a match by any one of them is enough.
	    	 for (BaseType baseType :  v) 
	    	 {
	    		 matched = baseType.matches(toFind, compare); 
	    		 if( matched == true )
	    		 {
	    		     return true;
	    		 }
	    	 }
	    	 return matched;
	     }
	     else
	     {
	    	 boolean eq = false;
	    	 switch(compare)
	    	 {
	    	 	case 5: // greater
	    	 	{
	    	 		// Ordering codes go through compareTo(val, curVal), with this on the left.
	    	 		return this.compareTo(val,curVal) > 0 ; 
	    	 	}
	    	 	case 7: // less
	    	 	{
	    	 		return this.compareTo(val,curVal) < 0 ; 
	    	 	}
	    	 	case 4: // greater or equal
	    	 	{
	    	 		return this.compareTo(val,curVal) >= 0 ; 
	    	 	}
	    	 	case 6: // less or equal
	    	 	{
	    	 		return this.compareTo(val,curVal) <= 0 ; 
	    	 	}
	    	 	case 10: // starts with
	    	 	{
	    	 		// startsWith and endsWith are case-sensitive on toString forms, while contains
	    	 		// lowercases both sides, so "Hello" contains "ELL".
	    	 		return val.toString().startsWith(curVal.toString()); 
	    	 	}
	    	 	case 11: // ends with
	    	 	{
	    	 		return val.toString().endsWith(curVal.toString()); 
	    	 	}
	    	 	case 12: // contains
	    	 	{
	    	 		return val.toString().toLowerCase().indexOf(curVal.toString().toLowerCase()) > -1 ; 
	    	 	}
				default:
				{
			    	if( curVal != null && !(curVal == (JSONObject.NULL)) && curVal instanceof JSONObject  &&
	                		val != null && !(val == (JSONObject.NULL)) && val instanceof JSONObject )
	                {
	                	// optLong yields 0 for a missing id, so ids decide only when both are
	                	// positive.
	                	Long curID = ((JSONObject)curVal).optLong("id");
	                	Long valID = ((JSONObject)val).optLong("id");
	                	if(curID != null && curID > 0 && valID != null && valID > 0)
	                	{
	                		return curID.equals(valID);
	                	}
	                	else
	                	{
	                		// Otherwise all shared keys must be equal. With no shared keys eq
	                		// stays false, so the objects are unequal.
	                		Set<String> curValKeys = ((JSONObject) curVal).keySet();
		                	Set<String> valKeys = ((JSONObject) val).keySet();
		                	Set<String> commonKeys = new HashSet<String>();
		                	for (String temp : curValKeys) 
		                	{
								if(valKeys.contains(temp))
								{
									commonKeys.add(temp);
								}
							}
		                	for(String commonKey : commonKeys)
		                	{
		                		eq=((JSONObject) curVal).opt(commonKey).equals(((JSONObject) val).opt(commonKey));
		                		if(eq!=true)
		                		{
		                			return false;
		                		}
		                	}
		                	return eq;
	                	}
	                }
			    	else if( curVal instanceof String && val instanceof String && this.caseSensitive == false )
			    	{
			    		return ((String)curVal).equalsIgnoreCase((String)val);
			    	}
			    	else if( val instanceof Double && (curVal instanceof Long || curVal instanceof Double ) )
			    	{
			    		// Numbers compare by value across Long and Double, so Double 2.0 equals
			    		// Long 2.
			    		return Double.compare((Double) val, Double.parseDouble(String.valueOf(curVal))) == 0;
			    	}
			    	else if( val instanceof Long && curVal instanceof Double )
			    	{
			    		return Double.compare((Double) curVal, ((Long) val).doubleValue()) == 0;
			    	}
			    	else if(field != null && (field.getFieldType().equals(FieldType.REFERED_FIELD) || field.isIdentifier()) && val instanceof JSONObject 
									    			&& !(curVal instanceof JSONObject)) {
			    		
			    		Object valID = ((JSONObject) val).opt("id");
			    		
			    		if(valID instanceof String) {

			    			curVal = String.valueOf(curVal);
			    		}
			    		
			    		return valID == null ? curVal == null : valID.equals(curVal); 
			    	}
			    	else
			    	{
			    		// Remaining pairs use exact equality, so Long 2 and String "2" differ.
			    		return Objects.equals(curVal, val);
			    	}
				}
		   }
	    }
	}
	 
	 
	/**
	 * toFind is tested against each element of arr in order. With matchAll, a failed element
	 * returns false, and only a match on the last element returns true. An empty array returns
	 * false.
	 */
	private boolean matchesInArray( BaseType arr[], BaseType toFind, int toSearch )
	{
		if( arr == null )
		{
			return false;
		}
		else
		{
			Object val = toFind.getValue();
			// Under matchAll, an array operand must have the same length as arr.
			if( this.matchAll && val instanceof BaseType[]  && arr.length != ((BaseType[])val).length )
			{
				return false;
			}
			else
			{
				for (int i=0; i<arr.length; i++) 
				{
					if( toFind.matches(arr[i], toSearch) )
					{
						if( this.matchAll == true && i != arr.length -1 )
						{
							continue;
						}
						else
						{
						    return true;
						}
					}
					else if( this.matchAll == true )
					{
						return false;
					}
				}
				return false;	
			}
		}
	}
	
	@Override
	public int compareTo(BaseType o) {
		// Uses the raw value field, not getValue, so a placeholder on this side is compared
		// unresolved while the argument's value is resolved.
		return this.compareTo(this.value,o.getValue());
	}
	
	private int compareTo(Object lvalue, Object rvalue)
	{
		if( lvalue instanceof Comparable )
        {
		    // When exactly one side is Double, the other must be a Number. It is rounded to 5
		    // decimals HALF_UP, so Float 0.1f (0.10000000149 as a double) compares as 0.1.
		    if( lvalue instanceof Double && ! (rvalue instanceof Double ) )
		    {
		    	Double d = ((Number)rvalue).doubleValue();
		    	d = BigDecimal.valueOf(d).setScale(5, RoundingMode.HALF_UP).doubleValue(); //rounding off to 5 decimal places for correct comparison in case of decimal values
		        return ((Comparable) lvalue).compareTo(d);
		    }
		    else if( rvalue instanceof Double && ! (lvalue instanceof Double ) )
		    {
		    	Double d = ((Number)lvalue).doubleValue();
		    	d = BigDecimal.valueOf(d).setScale(5, RoundingMode.HALF_UP).doubleValue(); 
		        int compare = ((Comparable) rvalue).compareTo(d);
		        // The comparison ran as right against left, so the sign is inverted to keep
		        // left-against-right order.
		        return compare < 0 ? 1 : compare > 0 ? -1 : 0;  // flipping the result in case where comparison is needed with inverse order..
		    }
		    else
		    {
                return ((Comparable) lvalue).compareTo(rvalue);
		    }
        }
		// A non-Comparable left value, such as a JSONObject, counts as equal, so >= and <= hold
		// while > and < fail.
		return 0;
	}
	
	@Override
	public String toString()
	{
	    Object o = this.getValue();
	    // Arrays print with a trailing comma, for example [a,b,].
	    if( o != null && o.getClass().isArray() )
	    {
	        StringBuilder sb = new StringBuilder("[");
	        for(int i=0; i< Array.getLength(o);i++)
	        {
	            sb.append(Array.get(o, i));
	            sb.append(",");
	        }
	        sb.append("]");
	        return sb.toString();
	    }
	    return String.valueOf(o);
	}
	
	public static boolean isNumericField(Field field) {
		// Matching is on field.getType() strings, so date and datetime fields count as numeric
		// too.
		List<String> numericTypes = Arrays.asList(new String[] {"date","datetime","int","long","float","double","sequence_number"});
		
		return numericTypes.contains(field.getType());
	}
	
}
