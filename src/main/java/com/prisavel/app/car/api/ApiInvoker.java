/*
 * Declares the calls used to reach backend services. Each call names a service code and may take
 * arguments, a URL, paging numbers or an upload source. Answers come back as Jackson JsonNode
 * trees, as PagedResult for paged calls, or as raw bytes for a plain URL fetch. Failures surface
 * as ApiInvocationException, and getWithUrl can also throw NetworkException.
 */
package com.prisavel.app.car.api;

import android.graphics.Bitmap;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.exception.NetworkException;

import java.util.Map;

public interface ApiInvoker {

    /**
     * Public mutable holder for one page of results: the JSON payload plus the page number, page
     * size, total page count and total item count.
     */
    public final static class PagedResult {

        public JsonNode result;
        public int pageNo;
        public int pageSize;
        public int totalPage;
        public int total;
    }

    public JsonNode invoke(String serviceCode, Object... args) throws ApiInvocationException;

    public JsonNode invoke(String serviceCode, Map<String, Object> args, boolean isShowProgressDialog) throws ApiInvocationException;

    public PagedResult invoke(String serviceCode, int pageNo, int pageSize, boolean isLoadtoData,
            Object... args) throws ApiInvocationException;
    
    public PagedResult invoke(String serviceCode, int pageNo, int pageSize,Map<String, Object> args,boolean isLoadtoData) throws ApiInvocationException;

    public JsonNode invokeWithUrl(String serviceCode, String url, Map<String, Object> args)
            throws ApiInvocationException;

    public PagedResult invokePagedWithUrl(String serviceCode, String url, int pageNo, int pageSize,
            Map<String, Object> args) throws ApiInvocationException;

    /**
     * The only call that returns raw bytes instead of JSON, and the only one that also declares
     * NetworkException.
     */
    public byte[] getWithUrl(String url) throws ApiInvocationException, NetworkException;

    public JsonNode invoke(String serviceCode, Map<String, Object> args) throws ApiInvocationException;

    public JsonNode invokeUpload(String op, String filePath) throws ApiInvocationException;

    public JsonNode invokeUpload(String op, Bitmap bitmap) throws ApiInvocationException;

    /**
     * Besides the bitmap, it takes any number of extra strings as varargs.
     */
    public JsonNode invokeUploadShare(String op, Bitmap bitmap, String... strings) throws ApiInvocationException;

}
