/*
 * Each call replaces SyGlobalUtils' static state and the app's meta-data before making a new
 * UtilFactory, so every test that calls it first starts from the same blank state.
 */
package com.torritor.sy.sdk.core;

import android.app.Application;
import android.os.Bundle;

import com.torritor.sy.sdk.core.factory.UtilFactory;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * A fresh SyGlobalUtils and a UtilFactory on the test's application with the given meta-data
 * (key, value, key, value ...).
 */
public class SdkTestSupport {

    public static UtilFactory newUtilFactory(String... metaData) throws Exception {
        // Setting the private static field to null by reflection drops anything an earlier test
        // left in SyGlobalUtils.
        Field instance = SyGlobalUtils.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        // Entries are read in pairs, and every value is stored as a string. An odd count throws
        // ArrayIndexOutOfBoundsException for the last key.
        for (int i = 0; i < metaData.length; i += 2) bundle.putString(metaData[i], metaData[i + 1]);
        // The bundle replaces the meta-data on the package info that Robolectric's package manager
        // keeps for the app, so keys from earlier calls don't remain.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = bundle;
        return new UtilFactory(app);
    }
}
