package com.prisavel.app.car.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prisavel.app.car.api.ObjectMapperHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps JSON nodes onto entities.
 */
public class JsonUtils {

    public static <T> T getObjectFromJson(JsonNode node, TypeReference<T> type) {
        ObjectMapper mapper = ObjectMapperHelper.getObjectMapper();
        return node == null || node.isNull() ? null : mapper.<T>convertValue(node, mapper.getTypeFactory().constructType(type));
    }

    /**
     * Maps each element of a JSON array; type is the type of one element.
     */
    public static <T> List<T> getObjectListFromJson(JsonNode node, TypeReference<T> type) {
        ObjectMapper mapper = ObjectMapperHelper.getObjectMapper();
        JavaType elementType = mapper.getTypeFactory().constructType(type);
        List<T> list = new ArrayList<T>();
        if (node != null) {
            for (JsonNode child : node) {
                list.add(mapper.<T>convertValue(child, elementType));
            }
        }
        return list;
    }
}
