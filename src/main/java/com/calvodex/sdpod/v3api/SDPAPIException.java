/*
 * An error carrying a numeric code and an input field name, both held only in the message text.
 */
package com.calvodex.sdpod.v3api;

/**
 * An API error: its code and the input field it concerns, such as 4001 for list_info.search_criteria.
 */
public class SDPAPIException extends Exception {

    public SDPAPIException(int errorCode, String fieldName) {
        super("Error " + errorCode + " for " + fieldName);
    }
}
