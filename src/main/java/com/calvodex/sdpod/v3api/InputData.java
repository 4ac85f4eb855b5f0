/*
 * Bundles a record's input bean with its entity, its id and whether it came from the client. Only
 * the id can change after construction, through setEntityId.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The input of a request on one record of an entity.
 */
public class InputData {

    private final EntityBeanObject data;
    private final Entity entity;
    private Long entityId;
    private final boolean fromClient;

    public InputData(EntityBeanObject data, Entity entity, Long entityId, boolean fromClient) {
        this.data = data;
        this.entity = entity;
        this.entityId = entityId;
        this.fromClient = fromClient;
    }

    /**
     * An input with no data, no id and fromClient false, naming only the entity.
     */
    public InputData(Entity entity) {
        this(null, entity, null, false);
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public EntityBeanObject getData() {
        return data;
    }

    public Entity getEntity() {
        return entity;
    }

    public Long getEntityId() {
        return entityId;
    }

    public boolean isFromClient() {
        return fromClient;
    }
}
