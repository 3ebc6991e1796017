/*
 * Retrofit interface for the SDK server's ip endpoint. Replies are decoded by Gson into
 * SyResp<SyIpV6Resp>, with the payload under content.
 */
package com.torritor.sy.sdk.core.http.api;

import com.torritor.sy.sdk.core.SyGlobalUtils;
import com.torritor.sy.sdk.core.http.SyResp;
import com.torritor.sy.sdk.core.http.entity.SyIpV6Resp;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface Ipv6SupportApi {
    /**
     * The SDK server's base URL, a meta-data setting.
     */
    String META_DATA_KEY_BASE_URL = "SY_SDK_BASE_URL";
    String DEFAULT_BASE_URL = "http://sdk.torritor.example/";

    @GET("sdk/ip/msg")
    Call<SyResp<SyIpV6Resp>> getIpMsg(@Query("package_name") String packageName);

    /**
     * Builds a new Retrofit client on each call. The base URL is read through
     * SyGlobalUtils.syUtil(), so a UtilFactory must already be registered. Retrofit requires the
     * URL to end with "/".
     */
    static Ipv6SupportApi create() {
        return new Retrofit.Builder()
                .baseUrl(SyGlobalUtils.syUtil().getMetaData(META_DATA_KEY_BASE_URL, DEFAULT_BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Ipv6SupportApi.class);
    }
}
