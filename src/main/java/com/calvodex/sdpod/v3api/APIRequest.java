/*
 * A plain mutable request whose public fields callers set directly. addSubRequest appends child
 * requests to subRequests in call order. Each child takes its entity and id from its InputData and
 * records the parent field and whether it runs before the parent.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.List;

/**
 * One operation on one entity, with the sub-requests it makes for the records its fields refer to.
 */
public class APIRequest {

    public static class RequestPolicy {
        public boolean fromClient;
    }

    public Entity entity;
    public Long entityId;
    public EntityOperation operation;
    public String convenienceOperationName;
    /**
     * Each request gets its own policy object, with fromClient false by default.
     */
    public RequestPolicy requestPolicy = new RequestPolicy();
    public InputData inputData;
    // Set on a sub-request: the parent's field it serves, and whether it runs before the parent
    public Field parentField;
    public boolean runBeforeParent;
    /**
     * Final and never null; it keeps the order in which sub-requests were added.
     */
    public final List<APIRequest> subRequests = new ArrayList<>();

    public APIRequest(Entity entity, Long entityId, EntityOperation operation) {
        this.entity = entity;
        this.entityId = entityId;
        this.operation = operation;
    }

    /** Adds, in order, an ADD request for the input's entity and id; the caller may set another operation. */
    public APIRequest addSubRequest(Field field, InputData inputData, boolean before) {
        APIRequest subRequest = new APIRequest(inputData.getEntity(), inputData.getEntityId(), EntityOperation.ADD);
        subRequest.inputData = inputData;
        subRequest.parentField = field;
        subRequest.runBeforeParent = before;
        subRequests.add(subRequest);
        return subRequest;
    }
}
