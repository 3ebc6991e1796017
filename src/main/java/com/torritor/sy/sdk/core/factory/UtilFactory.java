/*
 * Per-application toolbox. The constructor wires Gson, meta-data and SharedPreferences helpers,
 * network facts and the device-message factory, and it registers itself with SyGlobalUtils.
 * setUtilFactory runs before BaseMessageFactoryImpl.make, so code reached from make or init
 * through SyGlobalUtils.syUtil() finds this factory. Each getter returns the single object created
 * here.
 */
package com.torritor.sy.sdk.core.factory;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.blankj.utilcode.util.Utils;
import com.google.gson.Gson;
import com.torritor.sy.sdk.core.SyGlobalUtils;
import com.torritor.sy.sdk.core.http.WebRequestFactoryImpl;
import com.torritor.sy.sdk.core.utils.app.msg.BaseMessageFactory;
import com.torritor.sy.sdk.core.utils.app.msg.BaseMessageFactoryImpl;

/**
 * The SDK's tools, created with the Application; it hands itself to SyGlobalUtils.
 */
public class UtilFactory {
    public static final String GLOBAL_SP_NAME = "sy_global";
    public static final String META_DATA_KEY_SDK_STATUS = "sy_sdk_status";

    private final Application application;
    private final Gson gson = new Gson();
    private final ActivityFactory activityFactory = new ActivityFactory();
    private final MetaDataName metaDataName = new MetaDataName();
    private final WebRequestFactoryImpl http;
    private final BaseMessageFactory base;

    public UtilFactory(Application application) {
        this.application = application;
        Utils.init(application);
        this.http = new WebRequestFactoryImpl(application);
        SyGlobalUtils.instance().setUtilFactory(this);
        // base is assigned before init runs, so base() does not return null if it is used during
        // init.
        this.base = BaseMessageFactoryImpl.make(this);
        base.init(application);
    }

    public Application application() {
        return application;
    }

    public Gson gson() {
        return gson;
    }

    public BaseMessageFactory base() {
        return base;
    }

    public ActivityFactory activity() {
        return activityFactory;
    }

    public MetaDataName metaDataName() {
        return metaDataName;
    }

    public WebRequestFactoryImpl http() {
        return http;
    }

    /**
     * Inner class, so its helpers use the enclosing factory's application.
     */
    public class ActivityFactory {

        /**
         * The application's manifest meta-data as text, def when the key is not there.
         */
        public String getMetaData(String name, String def) {
            try {
                // The manifest meta-data is read through PackageManager on every call; nothing is
                // cached.
                Bundle metaData = application.getPackageManager().getApplicationInfo(
                        application.getPackageName(), PackageManager.GET_META_DATA).metaData;
                if (metaData != null && metaData.containsKey(name)) {
                    // String.valueOf turns non-text meta-data into text: an integer 3 gives "3". A
                    // key present with a null value gives "null", not def.
                    return String.valueOf(metaData.get(name));
                }
            } catch (PackageManager.NameNotFoundException e) {
                // If the app's own package is not found, the trace is printed and def is returned.
                e.printStackTrace();
            }
            return def;
        }

        public SharedPreferences globalSP() {
            return sp(GLOBAL_SP_NAME);
        }

        public void putSp(String key, String value) {
            // apply makes the value visible to this process at once and writes it to disk in the
            // background.
            globalSP().edit().putString(key, value).apply();
        }

        public SharedPreferences sp(String name) {
            // MODE_PRIVATE; calls with the same name share one store.
            return application.getSharedPreferences(name, Context.MODE_PRIVATE);
        }
    }

    /**
     * Maps each setting to its meta-data key name, so callers need not reference the constants
     * directly.
     */
    public static class MetaDataName {
        public String appKeyName() {
            return BaseMessageFactoryImpl.META_DATA_KEY_YW_APP_KEY;
        }

        public String appSecretName() {
            return BaseMessageFactoryImpl.META_DATA_KEY_APP_SECRET;
        }

        public String sdkStatusName() {
            return META_DATA_KEY_SDK_STATUS;
        }
    }
}
