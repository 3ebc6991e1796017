package com.bun.miitmdid.core;

import android.content.Context;
import android.util.Base64;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the MSA OAID SDK, a device-identifier service that can't be had here. It accepts a
 * PEM certificate block and hands the device's OAID, a value this stand-in holds (a run sets it
 * with setDeviceOaid), to the listener.
 */
public class MdidSdkHelper {
    private static final Pattern PEM = Pattern.compile(
            "-----BEGIN CERTIFICATE-----([A-Za-z0-9+/=\\s]+)-----END CERTIFICATE-----");

    private static volatile String deviceOaid;
    private static volatile boolean certAccepted;

    public static void setDeviceOaid(String oaid) {
        deviceOaid = oaid;
    }

    public static boolean InitCert(Context context, String pem) {
        Matcher matcher = PEM.matcher(pem == null ? "" : pem);
        try {
            certAccepted = matcher.find() && Base64.decode(matcher.group(1), Base64.DEFAULT).length > 0;
        } catch (IllegalArgumentException e) {
            certAccepted = false;
        }
        return certAccepted;
    }

    public static void setGlobalTimeout(long timeout) {
    }

    public static int InitSdk(Context context, boolean isSDKLogOn, IIdentifierListener listener) {
        if (!certAccepted) return 1008616;
        final String oaid = deviceOaid;
        if (oaid == null || oaid.isEmpty()) return 1008612;
        listener.onSupport(new IdSupplier() {
            @Override
            public boolean isSupported() {
                return true;
            }

            @Override
            public String getOAID() {
                return oaid;
            }
        });
        return 1008610;
    }
}
