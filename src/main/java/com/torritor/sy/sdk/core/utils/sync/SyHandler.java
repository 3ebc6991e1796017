/*
 * getUi makes a new main-thread Handler on each call. makeStackTraceMessage writes each frame as a
 * tab, "at ", the frame and a newline, as a printed stack trace does; an empty array gives "".
 */
package com.torritor.sy.sdk.core.utils.sync;

import android.os.Handler;
import android.os.Looper;

public class SyHandler {

    public static Handler getUi() {
        return new Handler(Looper.getMainLooper());
    }

    public static String makeStackTraceMessage(StackTraceElement[] stackTrace) {
        StringBuilder builder = new StringBuilder();
        for (StackTraceElement element : stackTrace) {
            builder.append("\tat ").append(element).append('\n');
        }
        return builder.toString();
    }
}
