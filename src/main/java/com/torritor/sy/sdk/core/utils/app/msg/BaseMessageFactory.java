/*
 * Source of device and app facts: keys, OAID, hardware ids, channel, app name and version, screen
 * size and extra data. The OAID can be read directly or delivered later through syncOAID.
 * localUUID and appName keep their first stored value. channelId is fetched on every call and
 * falls back to the stored value when the result is empty or equals DEFAULT_EMPTY. UtilFactory
 * calls init with the application.
 */
package com.torritor.sy.sdk.core.utils.app.msg;

import android.app.Activity;
import android.app.Application;
import android.graphics.Point;

import com.torritor.sy.sdk.core.listener.RequestOAIDCallback;

import java.util.Map;

import static com.torritor.sy.sdk.core.utils.app.msg.BaseMessageFactoryImpl.*;

/**
 * Device and app facts; the @SpCache methods are cached by the proxy of BaseMessageFactoryImpl.make.
 */
public interface BaseMessageFactory {
    void init(Application application);

    String appKey();

    String appSecret();

    String oaid();

    void syncOAID(RequestOAIDCallback callback);

    String imei();

    String deviceId();

    @SpCache(LOCAL_UUID)
    String localUUID();

    String androidId();

    String wlanMac();

    String deviceName();

    @SpCache(type = SpCache.CacheType.FIRST_INVOKE, value = CHANNEL_ID_CACHE_KEY, emptyDefault = DEFAULT_EMPTY)
    String channelId();

    @SpCache(APP_NAME)
    String appName();

    int getSdkStatus();

    String getAppVersionName();

    int getAppVersionCode();

    boolean isPad();

    Point ResolutionRatio(Activity context);

    String oaIdForUUID();

    String getDeviceName();

    String getSdkVersion();

    String getExtraData();

    Map<String, String> getExtraDataMap();
}
