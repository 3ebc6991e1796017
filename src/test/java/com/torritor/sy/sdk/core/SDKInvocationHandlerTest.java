/*
 * Checks how SDKInvocationHandler fans one call out: the game SdkFactory first, then the
 * registered factories in registration order, and for activity lifecycle events also the methods
 * marked with @SyLifecycle. Every participant is a reflection proxy that appends "name.method" to
 * calls, so each test asserts one exact sequence. setUp resets SyGlobalUtils through
 * SdkTestSupport, so lifecycle objects registered in one test don't reach the next.
 */
package com.torritor.sy.sdk.core;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.torritor.auto.service.Auto;
import com.torritor.sy.sdk.core.exception.SyFunctionException;
import com.torritor.sy.sdk.core.factory.ActivityLifecycle;
import com.torritor.sy.sdk.core.factory.SdkFactory;
import com.torritor.sy.sdk.core.factory.UtilFactory;
import com.torritor.sy.sdk.core.listener.LoadUtilFactory;
import com.torritor.sy.sdk.core.utils.lifecycle.SyLifeType;
import com.torritor.sy.sdk.core.utils.lifecycle.SyLifecycle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class SDKInvocationHandlerTest {
    private final List<String> calls = new ArrayList<>();
    private UtilFactory utilFactory;
    /**
     * When set, only the "sdk" recorder throws it, to test how a failing game call affects the
     * factories after it.
     */
    private RuntimeException sdkError;

    @Before
    public void setUp() throws Exception {
        utilFactory = SdkTestSupport.newUtilFactory();
    }

    /**
     * Builds a proxy implementing all the given interfaces. It returns null from every method and
     * checks that setUtilFactory always receives this test's UtilFactory.
     */
    private Object recorder(String name, Class<?>... types) {
        return Proxy.newProxyInstance(getClass().getClassLoader(), types, (proxy, method, args) -> {
            calls.add(name + "." + method.getName());
            if (name.equals("sdk") && sdkError != null) throw sdkError;
            if (method.getName().equals("setUtilFactory")) assertSame(utilFactory, args[0]);
            return null;
        });
    }

    /**
     * Recorder a also implements LoadUtilFactory and b does not, so only a is given the
     * UtilFactory.
     */
    private SdkFactory proxy() {
        SDKInvocationHandler handler = new SDKInvocationHandler.Builder(
                (SdkFactory) recorder("sdk", SdkFactory.class), utilFactory)
                .register(ActivityLifecycle.class, (ActivityLifecycle) recorder("a", ActivityLifecycle.class, LoadUtilFactory.class))
                .register(ActivityLifecycle.class, (ActivityLifecycle) recorder("b", ActivityLifecycle.class))
                .build();
        return Auto.proxy(SdkFactory.class, handler);
    }

    @Test
    public void callReachesSdkFactoryThenFactoriesInOrder() {
        SdkFactory sdk = proxy();
        sdk.onResume(new Activity());
        // calls is not cleared after building, so the setUtilFactory to a happens once, before any
        // forwarded call. After it come sdk, then a and b in registration order.
        assertEquals(Arrays.asList("a.setUtilFactory", "sdk.onResume", "a.onResume", "b.onResume"), calls);
    }

    @Test
    public void syFunctionExceptionSkipsFactoriesOtherErrorsDoNot() {
        SdkFactory sdk = proxy();
        calls.clear();
        sdkError = new SyFunctionException("not supported");
        // A SyFunctionException from the game stops forwarding, so no factory sees onPause.
        sdk.onPause(null);
        assertEquals(Arrays.asList("sdk.onPause"), calls);

        calls.clear();
        sdkError = new IllegalStateException("broken");
        // Any other exception is not thrown to the caller, since this call returns, and the
        // factories still run.
        sdk.onPause(null);
        assertEquals(Arrays.asList("sdk.onPause", "a.onPause", "b.onPause"), calls);
    }

    /**
     * An inner class, so its methods can append to calls. Only onCreate and onDestroy are marked,
     * so only those two events reach it.
     */
    public class Annotated {
        @SyLifecycle(SyLifeType.onCreate)
        public void created(Activity activity) {
            calls.add("annotated.onCreate");
        }

        @SyLifecycle(SyLifeType.onDestroy)
        public void destroyed(Activity activity) {
            calls.add("annotated.onDestroy");
        }
    }

    @Test
    public void activityLifecycleReachesSdkFactoriesAndAnnotatedMethods() {
        SyGlobalUtils.instance().registerLifecycle(new Annotated());
        SDKInvocationHandler handler = new SDKInvocationHandler.Builder(
                (SdkFactory) recorder("sdk", SdkFactory.class), utilFactory)
                .register(ActivityLifecycle.class, (ActivityLifecycle) recorder("a", ActivityLifecycle.class))
                .build();
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        // Registered before setup() so that onCreate is observed. The expected order puts marked
        // methods between the game factory and the registered factories.
        handler.registerLifecycle(controller.get());
        controller.setup().pause().stop().destroy();
        assertEquals(Arrays.asList(
                "sdk.onCreate", "annotated.onCreate", "a.onCreate",
                "sdk.onStart", "a.onStart", "sdk.onResume", "a.onResume",
                "sdk.onPause", "a.onPause", "sdk.onStop", "a.onStop",
                "sdk.onDestroy", "annotated.onDestroy", "a.onDestroy"), calls);
    }
}
