package com.calvodex.sdpod.v3api.handler;

/**
 * The handler of entities that relate two other entities many to many.
 */
public class MtoNRelationshipHandler implements APIHandler {
}
