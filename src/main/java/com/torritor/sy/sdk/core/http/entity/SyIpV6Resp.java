/*
 * Gson target for the ip endpoint's content; field names must match the JSON keys.
 */
package com.torritor.sy.sdk.core.http.entity;

public class SyIpV6Resp {
    private String ip;
    private String oaid_cert;

    public String getIp() {
        return ip;
    }

    public String getOaid_cert() {
        return oaid_cert;
    }
}
