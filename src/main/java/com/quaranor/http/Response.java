/*
 * Carries a success flag and a message for platform replies and callback results; the two
 * factories differ only in the flag they set.
 */
package com.quaranor.http;

import lombok.Data;

/**
 * 作业平台及回调接口的响应
 */
@Data
public class Response {

    private boolean success;

    private String msg;

    public static Response createSuccess(String msg) {
        return create(true, msg);
    }

    public static Response createError(String msg) {
        return create(false, msg);
    }

    private static Response create(boolean success, String msg) {
        Response response = new Response();
        response.setSuccess(success);
        response.setMsg(msg);
        return response;
    }
}
