package com.dranetec.sdk.models;

import f.e.c.j_2;
import f.e.c.k_2;
import f.e.c.l_2;
import f.e.c.o;
import f.e.c.p;

import java.lang.reflect.Type;

public class EventAdapter implements k_2<Event> {

    @Override
    public Event deserialize(final l_2 json, final Type typeOfT, final j_2 context) {
        final o jsonObject = json.g();
        final String id = jsonObject.E("id").i();
        final String recordedAt = jsonObject.E("recorded_at").i();
        final String eventType = jsonObject.E("type").i();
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
            default:
                throw new p("Can't instantiate event for type " + eventType);
        }
        final EventData data = (EventData) context.a(jsonObject.E("data"), dataClass);
        return new Event(id, recordedAt, eventType, data);
    }
}
