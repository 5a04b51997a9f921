/*
 * Gson deserializer that rebuilds an Event. It reads the type field to choose the concrete
 * EventData class, then has Gson parse the data object into that class.
 */
package com.dranetec.sdk.models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class EventAdapter implements JsonDeserializer<Event> {

    @Override
    public Event deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
        final JsonObject jsonObject = json.getAsJsonObject();
        // The id, recorded_at and type keys must all be present: JsonObject.get returns null for a
        // missing key, and getAsString on that null throws.
        final String id = jsonObject.get("id").getAsString();
        final String recordedAt = jsonObject.get("recorded_at").getAsString();
        final String eventType = jsonObject.get("type").getAsString();
        final Class<? extends EventData> dataClass;
        switch (eventType) {
            case Event.ACTIVITY_TYPE:
                dataClass = ActivityData.class;
                break;
            case Event.LOCATION_TYPE:
                dataClass = LocationData.class;
                break;
            case Event.HEALTH_TYPE:
                dataClass = HealthData.class;
                break;
            // Any type other than the three constants throws JsonParseException, which propagates
            // out of the surrounding Gson parse.
            default:
                throw new JsonParseException("Can't instantiate event for type " + eventType);
        }
        // Delegating to the context lets Gson apply the chosen data class's own field mappings.
        final EventData data = (EventData) context.deserialize(jsonObject.get("data"), dataClass);
        return new Event(id, recordedAt, eventType, data);
    }
}
