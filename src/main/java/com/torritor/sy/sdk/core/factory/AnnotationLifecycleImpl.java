/*
 * Forwards init and lifecycle calls to annotated methods. Each callback maps to one SyLifeType,
 * and run() scans every registered lifecycle object for methods tagged with that type, calling
 * each with the activity. The Bundle, config and callback arguments are not passed on. Targets run
 * in registration order.
 */
package com.torritor.sy.sdk.core.factory;

import android.app.Activity;
import android.os.Bundle;

import com.torritor.sy.sdk.core.SyGlobalUtils;
import com.torritor.sy.sdk.core.entity.SyInitConfig;
import com.torritor.sy.sdk.core.listener.ActivityInit;
import com.torritor.sy.sdk.core.listener.InitCallback;
import com.torritor.sy.sdk.core.utils.Reflect;
import com.torritor.sy.sdk.core.utils.lifecycle.SyLifeType;
import com.torritor.sy.sdk.core.utils.lifecycle.SyLifecycle;

import java.lang.reflect.Method;

/**
 * Runs the @SyLifecycle methods of every object registered with
 * SyGlobalUtils.instance().registerLifecycle.
 */
public class AnnotationLifecycleImpl implements ActivityLifecycle, ActivityInit {

    private void run(SyLifeType type, Activity activity) {
        for (Object target : SyGlobalUtils.instance().lifecycles()) {
            // getMethods returns public methods only, inherited ones included, in no specified
            // order. A private or protected annotated method is never run.
            for (Method method : target.getClass().getMethods()) {
                SyLifecycle lifecycle = method.getAnnotation(SyLifecycle.class);
                if (lifecycle != null && lifecycle.value() == type) {
                    // Reflect.invoke prints and swallows any failure. A method that throws, or
                    // whose parameters do not accept a single Activity, does not stop the
                    // remaining methods.
                    Reflect.invoke(method, new Object[]{activity}, target);
                }
            }
        }
    }

    @Override
    public void init(Activity activity, SyInitConfig config, InitCallback callback) {
        run(SyLifeType.initActivity, activity);
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        run(SyLifeType.onCreate, activity);
    }

    @Override
    public void onStart(Activity activity) {
        run(SyLifeType.onStart, activity);
    }

    @Override
    public void onResume(Activity activity) {
        run(SyLifeType.onResume, activity);
    }

    @Override
    public void onPause(Activity activity) {
        run(SyLifeType.onPause, activity);
    }

    @Override
    public void onStop(Activity activity) {
        run(SyLifeType.onStop, activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        run(SyLifeType.onDestroy, activity);
    }
}
