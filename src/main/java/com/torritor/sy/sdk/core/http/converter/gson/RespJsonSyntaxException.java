/*
 * Gson parse error that keeps the raw body text beside its cause, so an error report can show
 * exactly what the server sent.
 */
package com.torritor.sy.sdk.core.http.converter.gson;

import com.google.gson.JsonParseException;

/**
 * A response body that Gson could not parse, kept for the error report.
 */
public class RespJsonSyntaxException extends JsonParseException {
    private final String responseBody;

    public RespJsonSyntaxException(String responseBody, Throwable cause) {
        super(cause);
        this.responseBody = responseBody;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
