/*
 * Static heuristic over Build fields: any single match of the listed fingerprint, model,
 * manufacturer, hardware or product patterns returns true. A PRODUCT starting with sdk is enough,
 * for example. The context argument is not read.
 */
package com.torritor.sy.sdk.core.utils.emulator;

import android.content.Context;
import android.os.Build;

/**
 * Tells an emulator by its Build fields.
 */
public class EmulatorUtils {

    public static boolean isEmulator(Context context) {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.startsWith("sdk");
    }
}
