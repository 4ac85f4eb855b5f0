/*
 * Builds an entity from JSON by creating one Field per entry, creating its handler by reflection
 * through a no-argument constructor, and then registering itself in a static map by name.
 * Field.getRefEntity resolves references through that map when it is called, so a referenced
 * entity must be built before such a lookup. A later entity with the same name replaces the
 * earlier one.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * An entity defined by JSON: {"name": ..., "handler": class name, "data_cached": bool, "fields": {name: definition}}.
 * Each entity is kept by name so that reference fields can find it.
 */
public class Entity {

    /**
     * A ConcurrentHashMap shared by all threads, so registration and lookup need no further
     * locking.
     */
    private static final Map<String, Entity> ENTITIES = new ConcurrentHashMap<>();

    private final String name;
    private final boolean dataCached;
    private final List<Field> fields = new ArrayList<>();
    private final APIHandler handlerInstance;
    private final EntityTransformer transformer = new EntityTransformer();

    public Entity(JSONObject definition) {
        name = definition.getString("name");
        dataCached = definition.optBoolean("data_cached");
        // A definition without fields gives an entity with no fields.
        JSONObject fieldDefinitions = definition.optJSONObject("fields", new JSONObject());
        for (String fieldName : fieldDefinitions.keySet()) {
            fields.add(new Field(this, fieldName, fieldDefinitions.getJSONObject(fieldName)));
        }
        // With no handler key, PreDefaultEntityHandler is used.
        String handlerClass = definition.optString("handler", PreDefaultEntityHandler.class.getName());
        try {
            handlerInstance = (APIHandler) Class.forName(handlerClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // A missing class, a missing constructor or a failing constructor stops construction
            // before registration, so the entity is never registered.
            throw new IllegalArgumentException("Cannot create handler " + handlerClass + " of entity " + name, e);
        }
        ENTITIES.put(name, this);
    }

    public static Entity getEntity(String name) {
        // A null name, as from a field without ref_entity, gives null, because
        // ConcurrentHashMap.get would throw on null.
        return name == null ? null : ENTITIES.get(name);
    }

    public String getName() {
        return name;
    }

    public List<Field> getFields() {
        return fields;
    }

    public APIHandler getHandlerInstance() {
        return handlerInstance;
    }

    public EntityTransformer getTransformer() {
        return transformer;
    }

    public boolean isDataCached() {
        return dataCached;
    }
}
