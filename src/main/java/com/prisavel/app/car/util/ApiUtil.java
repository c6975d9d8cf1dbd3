/*
 * Reads JsonNode data into typed objects through the shared ObjectMapper and builds typed pages
 * from paged API results. Any parse failure or null result becomes an ApiInvocationException with
 * status "-3". change2Results reads each page element through the Class-based reader, so a page is
 * either fully parsed or fails as a whole.
 */
package com.prisavel.app.car.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.api.ObjectMapperHelper;
import com.prisavel.app.car.entity.PagedResults;
import com.prisavel.app.car.service.ApiInvocationException;

import java.util.ArrayList;

public class ApiUtil
{
	public static <T> T readObject(String method, JsonNode data, TypeReference<T> valueTypeRef)
	{
		try
		{
			// The null-result exception thrown inside the try is caught and replaced by an
			// identical one, so the outcome is the same either way.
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
			final T result = ObjectMapperHelper.getObjectMapper().readValue(ObjectMapperHelper.getObjectMapper()
					.treeAsTokens(data), c);
			if (result == null) throw new ApiInvocationException(method, "-3", "JSON数据解析异常");
			return result;
		} catch (Exception e)
		{
			throw new ApiInvocationException(method, "-3", "JSON数据解析异常");
		}
	}

	/**
	 * Copies the page number, page size and total page count unchanged, then parses the elements
	 * of resultNode in order. For example, a 3-element array gives a list of 3 entities in the
	 * same order.
	 */
	public static <T> PagedResults<T> change2Results(String method, ApiInvoker.PagedResult result, JsonNode resultNode, Class<T> c)
	{
		final PagedResults<T> results = new PagedResults<T>();
		results.pageNo = result.pageNo;
		results.pageSize = result.pageSize;
		results.totalPage = result.totalPage;
		// The list is built only when the raw result is non-null and resultNode is an array;
		// otherwise results.results is not assigned here.
		if (result.result != null && resultNode.isArray())
		{
			results.results = new ArrayList<T>();
			for (int i = 0, max = resultNode.size(); i < max; i++)
			{
				// One bad element throws the "-3" exception for the whole page, so no partial list
				// is returned.
				final T entity = readObject(method, resultNode.get(i), c);
				results.results.add(entity);
			}
		}
		return results;
	}
}
