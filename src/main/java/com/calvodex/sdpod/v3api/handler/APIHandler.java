package com.calvodex.sdpod.v3api.handler;

/**
 * The handler of an entity's API requests, named by the entity definition.
 */
public interface APIHandler {
}
