/*
 * Builds the exception reported for an uncaught crash. Its message packs the thread name and id,
 * package, app version, channel, SDK version and a JSON dump of android.os.Build fields. The stack
 * traces of the exception and of its causes are cut down to frames from com.torritor or from a
 * meta-data prefix. Each lookup in make is guarded so that a failing one leaves a placeholder
 * instead of aborting the report, and the Build dump is built once and cached.
 */
package com.torritor.sy.sdk.core.exception;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.torritor.sy.sdk.core.SyGlobalUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class SySystemUncaughtException extends Exception {

    public static final String STACK_PACKAGE_HEADER = "SY_STACK_PACKAGE_SIMPLE_HEADER";

    public SySystemUncaughtException() {
    }

    public SySystemUncaughtException(String message) {
        super(message);
    }

    public SySystemUncaughtException(String message, Throwable cause) {
        super(message, cause);
    }

    public SySystemUncaughtException(Throwable cause) {
        super(cause);
    }

    /**
     * Cached Build dump; stays null until the first make call fills it.
     */
    private static volatile String sysMessage;

    public static SySystemUncaughtException make(Thread t, Throwable e, Application application) {
        // Placeholders used when a lookup fails: 0 for numbers and the text null for strings.
        long id = 0;
        try {
            id = t.getId();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        String name = "null";
        try {
            name = t.getName();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        String packageName = "null";
        try {
            packageName = application.getPackageName();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        String versionName = "null";
        int versionCode = 0;
        try {
            // On NameNotFoundException, versionName and versionCode keep their placeholders.
            PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        String channelId = "null";

        try {
            channelId = SyGlobalUtils.syUtil().channelId();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String sdkVersion = "null";
        try {
            sdkVersion = SyGlobalUtils.syUtil().getSdkVersion();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Two threads crashing together may both build the dump; both produce the same text, so
        // the race only costs time.
        if (sysMessage==null) sysMessage = buildMessage();

        String message = String.format(Locale.CHINA,
                "系统异常，即将退出:%s[%d]ApkVersion:%s SdkVersion:%s package:%s channel:%s vn:%s vc:%d\nsys_msg:%s",
                name,
                id,
                "3.1.40_beta1",
                sdkVersion,
                packageName,
                channelId,
                versionName,
                versionCode,
                sysMessage);

        SySystemUncaughtException exception = new SySystemUncaughtException(message, e);

        // The filtering reaches the original e through the cause chain, so its stack trace is
        // changed in place as well.
        try {
            simpleThrow(exception);
        } catch (Exception eee) {
            eee.printStackTrace();
        }

        // Returned, not thrown; the caller decides how to report it.
        return exception;
    }

    /**
     * Walks the cause chain recursively, replacing each throwable's stack with the filtered one.
     * Every throwable is modified in place and nothing is thrown.
     */
    public static void simpleThrow(Throwable e) {
        StackTraceElement[] stackTrace = e.getStackTrace();
        stackTrace = simpleStack(stackTrace);
        e.setStackTrace(stackTrace);

        Throwable cause = e.getCause();

        if (cause != null) {
            simpleThrow(cause);
        }
    }

    static StackTraceElement[] simpleStack(StackTraceElement[] stackTrace) {

        ArrayList<StackTraceElement> stackTraceElements = new ArrayList<>(
                Arrays.asList(stackTrace));

        Iterator<StackTraceElement> iterator = stackTraceElements.iterator();

        // Frames are kept only when the class name starts with com.torritor or with the prefix set in
        // this meta-data key. The result can be empty.
        String packageName = SyGlobalUtils.syUtil().getMetaData(STACK_PACKAGE_HEADER, null);


        // Example: for frames com.torritor.a.B, android.os.Looper and com.game.Main with prefix
        // com.game, the first and third stay. With no meta-data set, only the first stays.
        while (iterator.hasNext()) {
            StackTraceElement stackTraceElement = iterator.next();
            if (!stackTraceElement.getClassName().startsWith("com.torritor") &&
                    (packageName == null || !stackTraceElement.getClassName().startsWith(packageName))) iterator.remove();
        }

        return stackTraceElements.toArray(new StackTraceElement[0]);
    }

    public static String buildMessage() {
        Map<String, String> infos = new HashMap<>();

        // getFields returns the public fields, including the static build constants read below
        // with a null receiver.
        Field[] fields = Build.class.getFields();

        if (fields.length > 0) {

            for (Field field : fields) {

                try {
                    // Array fields are skipped because String.valueOf would give only the array
                    // reference, not its contents.
                    if (field.getType().isArray()) continue;

                    field.setAccessible(true);
                    String name = field.getName();
                    // A null value becomes the text null and is kept; only the exact text unknown
                    // is dropped.
                    String value = String.valueOf(field.get(null));
                    if (value.equals("unknown")) continue;
                    infos.put(name, value);
                } catch (Exception e) {
                    // A failing field is logged and skipped, and the loop carries on with the
                    // rest.
                    Log.e("sy-err", "an error occured when collect crash info", e);
                } finally {
                    try {
                        field.setAccessible(false);
                    } catch (SecurityException eex) {
                        eex.printStackTrace();
                    }
                }
            }

        }
        // With no usable fields, this returns an empty JSON object.
        return new Gson().toJson(infos);
    }
}
