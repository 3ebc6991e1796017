/*
 * Reads network facts from system services on every call: wifi name, active network type, operator
 * name and wifi address. It also reads the outer address cached in SharedPreferences. Each getter
 * returns "" rather than null when a service, connection or value is missing.
 */
package com.torritor.sy.sdk.core.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Network facts of this device, "" when unknown.
 */
public class WebRequestFactoryImpl {
    public static final String SP_NAME = "sy_web_request";
    /**
     * 服务端返回的外网 ip，与 OAID 证书一同保存在 SP_NAME 中
     */
    public static final String OUTER_NET_IP_KEY = "outer_net_ip";

    private final Context context;

    public WebRequestFactoryImpl(Context context) {
        this.context = context;
    }

    private WifiInfo wifiInfo() {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // A missing wifi service gives null, which the callers treat as unknown.
        return manager == null ? null : manager.getConnectionInfo();
    }

    public String getWifiName() {
        WifiInfo info = wifiInfo();
        String ssid = info == null ? null : info.getSSID();
        // UNKNOWN_SSID is what the platform reports when the SSID cannot be read. A readable SSID
        // arrives quoted, so "\"home\"" becomes home.
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) return "";
        return ssid.replace("\"", "");
    }

    public String netWorkType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that exists but is not connected counts as none. The type name is, for
        // example, WIFI or MOBILE.
        return info == null || !info.isConnected() ? "" : info.getTypeName();
    }

    public String getOperator() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String name = manager == null ? null : manager.getNetworkOperatorName();
        return name == null ? "" : name;
    }

    /**
     * This device's LAN (wifi) address.
     */
    public String ip() {
        WifiInfo info = wifiInfo();
        int ip = info == null ? 0 : info.getIpAddress();
        // An address of 0 means there is no wifi address.
        if (ip == 0) return "";
        // getIpAddress packs the IPv4 address lowest byte first, so 0x0101A8C0 gives 192.168.1.1.
        // Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff, ip >> 24 & 0xff);
    }

    /**
     * The outer address that the SDK server saw, stored by the init's ip request.
     */
    public String outerNetIp() {
        // Returns "" until a value has been stored under OUTER_NET_IP_KEY.
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(OUTER_NET_IP_KEY, "");
    }
}
