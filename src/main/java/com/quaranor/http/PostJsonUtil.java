/*
 * Posts a JSON string through one shared RestTemplate and returns either the reply parsed into a
 * Response or just the HTTP status. Every public method goes through post, which sets the JSON
 * content type and then applies any extra headers.
 */
package com.quaranor.http;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * 以JSON格式POST请求作业平台
 */
public class PostJsonUtil {

    private static final RestTemplate restTemplate = new RestTemplate();

    public static Response doPostJson(String url, String json) {
        return doPostJsonWithHead(url, json, Collections.emptyMap());
    }

    public static Response doPostJsonWithHead(String url, String json, Map<String, String> headers) {
        // Fields missing from the reply keep Response defaults, so a body without success parses
        // as false.
        return JSONObject.parseObject(post(url, json, headers).getBody(), Response.class);
    }

    /**
     * 返回HTTP状态码
     */
    public static int doPostJsonForStatusCode(String url, String json) {
        // RestTemplate's default error handler throws on 4xx and 5xx, so only non-error codes come
        // back here.
        return post(url, json, Collections.emptyMap()).getStatusCodeValue();
    }

    private static ResponseEntity<String> post(String url, String json, Map<String, String> headers) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        // HttpHeaders.set replaces existing values, so a caller-supplied Content-Type overrides
        // the JSON type set above.
        headers.forEach(httpHeaders::set);
        return restTemplate.postForEntity(url, new HttpEntity<>(json, httpHeaders), String.class);
    }
}
