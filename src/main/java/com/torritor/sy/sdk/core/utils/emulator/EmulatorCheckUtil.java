/*
 * Emulator check through system properties. It reads three properties by reflection, collects each
 * telltale match as key=value; text, passes that text to the callback and returns whether anything
 * matched. The callback is given the text even when it is empty. The shared instance holds no
 * state.
 */
package com.torritor.sy.sdk.core.utils.emulator;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Reads the system properties that give an emulator away.
 */
public class EmulatorCheckUtil {
    private static final EmulatorCheckUtil INSTANCE = new EmulatorCheckUtil();

    public interface EmulatorCheckCallback {
        void findEmulator(String emulatorInfo);
    }

    public static EmulatorCheckUtil getSingleInstance() {
        return INSTANCE;
    }

    public boolean readSysProperty(Context context, EmulatorCheckCallback callback) throws Exception {
        // The class is reached by reflection, so a lookup or call failure comes out as a checked
        // exception from this method.
        Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
        String qemu = (String) get.invoke(null, "ro.kernel.qemu");
        String hardware = (String) get.invoke(null, "ro.hardware");
        String product = (String) get.invoke(null, "ro.product.model");
        StringBuilder found = new StringBuilder();
        if ("1".equals(qemu)) found.append("ro.kernel.qemu=1;");
        if (hardware != null && (hardware.contains("goldfish") || hardware.contains("ranchu")
                || hardware.contains("vbox"))) found.append("ro.hardware=").append(hardware).append(';');
        if (product != null && product.contains("sdk")) found.append("ro.product.model=").append(product).append(';');
        // With hardware ranchu and model sdk_gphone, the text is
        // "ro.hardware=ranchu;ro.product.model=sdk_gphone;". With no match, the callback receives
        // "" and the method returns false.
        if (callback != null) callback.findEmulator(found.toString());
        return !TextUtils.isEmpty(found);
    }
}
