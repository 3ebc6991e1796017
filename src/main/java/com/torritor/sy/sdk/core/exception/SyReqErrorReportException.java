/*
 * Builds a report exception for a failed Retrofit call, keeping the original error as its cause.
 * Its message is a JSON object describing the request and, for HTTP or JSON-parsing errors, the
 * response. make reads the call's request, formats the current time, copies the request body, and
 * classifies the error before serialising the map with Gson.
 */
package com.torritor.sy.sdk.core.exception;

import com.google.gson.Gson;
import com.torritor.sy.sdk.core.http.converter.gson.RespJsonSyntaxException;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;

public class SyReqErrorReportException extends Exception {

    public SyReqErrorReportException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

    public static SyReqErrorReportException make(Call<?> call, Throwable err) {

        Map<String, String> map = new HashMap<>();


        Request request = call.request();

        map.put("requestUrl", request.url().toString());

        // SimpleDateFormat is not thread-safe, so each use locks on the one shared instance.
        synchronized (dateFormat) {
            map.put("time", dateFormat.format(System.currentTimeMillis()));
        }

        map.put("method", request.method());

        // A fixed build string, the same one SySystemUncaughtException puts in its message.
        map.put("apkVersion", "3.1.40_beta1");

        try {
            // Any failure while copying the body only leaves requestBody out of the map.
            RequestBody body = request.body();
            if (body!=null){
                Buffer sink = new Buffer();
                body.writeTo(sink);
                map.put("requestBody", sink.readUtf8());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (err instanceof HttpException) {
            HttpException httpException = (HttpException) err;
            Response<?> response = httpException.response();

            map.put("response_type", "http error");
            // An HttpException without a response is reported with code -1.
            map.put("response_code", String.valueOf(response == null ? -1 : response.code()));
        } else if (err instanceof RespJsonSyntaxException) {

            map.put("response_type", "gson format error");
            try {
                map.put("response_body", ((RespJsonSyntaxException) err).getResponseBody());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return new SyReqErrorReportException(new Gson().toJson(map), err);
    }
}
