/*
 * A JSONObject whose equality and hash both come from its serialized text, which keeps the two
 * consistent in hashed collections.
 */
package com.zhuge.analysis.util_svs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event. Two events are equal when their JSON texts are, so a freshly parsed copy of a stored
 * event matches it (EventStore.removeEvents relies on this).
 */
public class ZGJSONObject extends JSONObject {

    public ZGJSONObject() {
        super();
    }

    public ZGJSONObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public boolean equals(Object o) {
        // Because of the instanceof check, a plain JSONObject with the same text is never equal to
        // one of these.
        return o instanceof ZGJSONObject && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        // The hash is recomputed from the text on every call, so changing an object after putting
        // it in a hash set changes its hash.
        return toString().hashCode();
    }
}
