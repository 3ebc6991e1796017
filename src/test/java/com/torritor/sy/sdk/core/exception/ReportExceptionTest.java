/*
 * Checks the text of the SDK's two report exceptions. SyReqErrorReportException.make turns a
 * Retrofit call and its failure into a JSON message with the request and the kind of response
 * failure, keeping the failure as the cause. SySystemUncaughtException.make builds a crash header
 * from the thread, app and UtilFactory, and trims stack frames to SDK packages plus an optional
 * meta-data prefix. crashStack resets SyGlobalUtils each time, so its meta-data applies only to
 * that call.
 */
package com.torritor.sy.sdk.core.exception;

import com.google.gson.Gson;
import com.torritor.sy.sdk.core.SdkTestSupport;
import com.torritor.sy.sdk.core.SyGlobalUtils;
import com.torritor.sy.sdk.core.http.converter.gson.RespJsonSyntaxException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReportExceptionTest {

    /**
     * Only used to build a Call whose request can be read. The call is never executed, so the
     * loopback base URL needs no server.
     */
    interface ReportApi {
        @POST("report")
        Call<Object> report(@Body Map<String, String> body);
    }

    @Test
    public void requestErrorReportCarriesRequestAndResponse() {
        Call<Object> call = new Retrofit.Builder().baseUrl("http://127.0.0.1/")
                .addConverterFactory(GsonConverterFactory.create()).build()
                .create(ReportApi.class).report(Collections.singletonMap("a", "b"));

        // A 502 response with body "down", wrapped in Retrofit's HttpException.
        HttpException httpError = new HttpException(Response.error(502, ResponseBody.create(null, "down")));
        SyReqErrorReportException report = SyReqErrorReportException.make(call, httpError);
        // Gson reads numbers as doubles, so comparing response_code to "502" shows the report
        // writes it as a string. requestBody is the JSON the Gson converter made for the map.
        Map<?, ?> json = new Gson().fromJson(report.getMessage(), Map.class);
        assertSame(httpError, report.getCause());
        assertEquals("http://127.0.0.1/report", json.get("requestUrl"));
        assertEquals("POST", json.get("method"));
        assertEquals("{\"a\":\"b\"}", json.get("requestBody"));
        assertEquals("http error", json.get("response_type"));
        assertEquals("502", json.get("response_code"));

        // For a RespJsonSyntaxException, the report keeps the raw body text the JSON parse failed
        // on, here "<html>", and names the gson failure type.
        json = new Gson().fromJson(SyReqErrorReportException.make(call,
                new RespJsonSyntaxException("<html>", new IllegalStateException())).getMessage(), Map.class);
        assertEquals("gson format error", json.get("response_type"));
        assertEquals("<html>", json.get("response_body"));
    }

    private static StackTraceElement frame(String className) {
        return new StackTraceElement(className, "run", "X.java", 1);
    }

    /**
     * Frames are com.torritor.Game, com.game.Main and java.lang.Thread. It checks the header and
     * that the crash's own frames all lie under com.torritor, then returns the cause's trimmed
     * stack.
     */
    private static StackTraceElement[] crashStack(String... metaData) throws Exception {
        SdkTestSupport.newUtilFactory(metaData);
        Throwable err = new IllegalStateException("boom");
        err.setStackTrace(new StackTraceElement[]{frame("com.torritor.Game"), frame("com.game.Main"), frame("java.lang.Thread")});
        Thread thread = new Thread("render");
        SySystemUncaughtException crash = SySystemUncaughtException.make(thread, err, RuntimeEnvironment.getApplication());
        // The header is a fixed Chinese prefix, then the thread name with its id in brackets, the
        // app and SDK versions, the package and the channel. The message is also the assertion
        // text, so a failure shows it.
        assertTrue(crash.getMessage(), crash.getMessage().startsWith("系统异常，即将退出:render[" + thread.getId()
                + "]ApkVersion:3.1.40_beta1 SdkVersion:4.4.0 package:org.robolectric.default channel:null"));
        for (StackTraceElement element : crash.getStackTrace()) {
            assertTrue(element.getClassName().startsWith("com.torritor"));
        }
        return crash.getCause().getStackTrace();
    }

    @Test
    public void crashReportTrimsStacksToSdkFramesAndTheMetaDataPrefix() throws Exception {
        // Worked example: with no prefix, only com.torritor.Game survives. With
        // SY_STACK_PACKAGE_SIMPLE_HEADER set to com.game, com.game.Main is kept too, and
        // java.lang.Thread is dropped in both cases.
        assertArrayEquals(new StackTraceElement[]{frame("com.torritor.Game")}, crashStack());
        assertArrayEquals(new StackTraceElement[]{frame("com.torritor.Game"), frame("com.game.Main")},
                crashStack("SY_STACK_PACKAGE_SIMPLE_HEADER", "com.game"));

        // Without a UtilFactory the SDK version prints as null, while the package, taken from the
        // Application argument, still shows.
        SyGlobalUtils.instance().setUtilFactory(null);
        assertTrue(SySystemUncaughtException.make(Thread.currentThread(), new IllegalStateException(),
                RuntimeEnvironment.getApplication()).getMessage().contains("SdkVersion:null package:org.robolectric.default channel:null"));
    }
}
