package com.prisavel.app.car.util;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Reads a field of a JSON object, with the given default when the object, the field or its value
 * is missing.
 */
public class JsonGetUtils {

    private static JsonNode field(JsonNode node, String key) {
        JsonNode value = node == null ? null : node.get(key);
        return value == null || value.isNull() ? null : value;
    }

    public static String getAsString(JsonNode node, String key, String defaultValue) {
        JsonNode value = field(node, key);
        return value == null ? defaultValue : value.asText();
    }

    public static int getAsInt(JsonNode node, String key, int defaultValue) {
        JsonNode value = field(node, key);
        return value == null ? defaultValue : value.asInt(defaultValue);
    }

    public static float getAsFloat(JsonNode node, String key, float defaultValue) {
        return (float) getAsDouble(node, key, defaultValue);
    }

    public static double getAsDouble(JsonNode node, String key, double defaultValue) {
        JsonNode value = field(node, key);
        return value == null ? defaultValue : value.asDouble(defaultValue);
    }
}
