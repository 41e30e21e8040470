/*
 * Keeps a run's inference settings as a private JSON copy and merges them, key by key, into a
 * saved model's settings object, overwriting only the keys it carries.
 */
package com.valsafen.learning.structure.config;

import com.valsafen.api.model.Model;

import org.json.JSONObject;

/** A run's inference settings, written into each model the run saves, under its {@code settings}. */
public final class InferenceSettings {

    private final JSONObject values;

    /** Settings from their JSON object, which is copied; null gives none. */
    public InferenceSettings(JSONObject values) {
        // Copying through the JSON text keeps later changes to the caller's object out of these
        // settings.
        this.values = values == null ? new JSONObject() : new JSONObject(values.toString());
    }

    /** @return the settings, a copy */
    public JSONObject toJson() {
        return new JSONObject(values.toString());
    }

    /**
     * Writes the settings into the model's own, each replacing the model's value of the same
     * name; the model's other settings stay. Null or empty settings leave the model as it is.
     */
    public static void applyTo(Model model, InferenceSettings settings) {
        if (settings == null || settings.values.isEmpty()) {
            return;
        }
        JSONObject target = model.getSettings();
        // Iterating a freshly parsed copy means the model never receives nested objects shared
        // with these settings.
        JSONObject copy = settings.toJson();
        for (String key : copy.keySet()) {
            target.put(key, copy.get(key));
        }
    }
}
