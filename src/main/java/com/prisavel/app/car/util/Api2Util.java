/*
 * Converts a Jackson JsonNode into a typed object with the shared ObjectMapper. Any parse failure,
 * and a null result, becomes an ApiInvocationException tagged with the method name and status
 * "-3". The TypeReference overload handles generic targets such as lists; the Class overload
 * handles plain types.
 */
package com.prisavel.app.car.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.api.ObjectMapperHelper;
import com.prisavel.app.car.service.ApiInvocationException;

public class Api2Util {

    public static <T> T readObject(String method, JsonNode data, TypeReference<T> valueTypeRef)
    {
        try
        {
            // The null check's own exception is caught by the catch below and rethrown with the
            // same method, code and message, so callers always see one error shape.
            final T result = ObjectMapperHelper.getObjectMapper().readValue(ObjectMapperHelper.getObjectMapper()
                    .treeAsTokens(data), valueTypeRef);
            // 按理这里应该不可能为null。
            if (result == null) throw new ApiInvocationException(method, "-3", "JSON数据解析异常");
            return result;
        } catch (Exception e)
        {
            throw new ApiInvocationException(method, "-3", "JSON数据解析异常");
        }
    }

    public static <T> T readObject(String method, JsonNode data, Class<T> c)
    {
        try
        {
            // Same as the TypeReference overload, but for a concrete class; a null result or any
            // parse error ends as the same "-3" exception.
            final T result = ObjectMapperHelper.getObjectMapper().readValue(ObjectMapperHelper.getObjectMapper()
                    .treeAsTokens(data), c);
            if (result == null) throw new ApiInvocationException(method, "-3", "JSON数据解析异常");
            return result;
        } catch (Exception e)
        {
            throw new ApiInvocationException(method, "-3", "JSON数据解析异常");
        }
    }

}
