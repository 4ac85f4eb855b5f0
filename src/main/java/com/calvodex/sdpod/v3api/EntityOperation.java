/*
 * The four operations that a request or sub-request can carry.
 */
package com.calvodex.sdpod.v3api;

public enum EntityOperation {
    ADD, UPDATE, DELETE, GET
}
