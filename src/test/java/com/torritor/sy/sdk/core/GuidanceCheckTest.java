/*
 * Drives the SDK's start-up under Robolectric through an SDKInvocationHandler proxy: the protocol
 * screen, the splash callback, the certificate and OAID step, the game factory's init, and the
 * permission helper. Each test first calls init, or SdkTestSupport directly. That resets the
 * shared SyGlobalUtils, writes app meta-data and builds a fresh proxy, so tests share no SDK
 * state. The game's SdkFactory is a reflection proxy that only records the activity passed to
 * init. The event callback either finishes the splash at once or keeps its completion for later.
 * Tests then tap a button on UserProtocolActivity and check whether init reached the game.
 */
package com.torritor.sy.sdk.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.FragmentActivity;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.sun.net.httpserver.HttpServer;
import com.torritor.auto.service.Auto;
import com.torritor.sy.sdk.core.entity.RoleMessage;
import com.torritor.sy.sdk.core.entity.SyInitConfig;
import com.torritor.sy.sdk.core.factory.SdkFactory;
import com.torritor.sy.sdk.core.factory.UtilFactory;
import com.torritor.sy.sdk.core.fun.SyEventCallback;
import com.torritor.sy.sdk.core.http.WebRequestFactoryImpl;
import com.torritor.sy.sdk.plugin.propocol.view.UserProtocolActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuidanceCheckTest {
    /**
     * A PEM-framed certificate written into the directory given to SdkServer. The agree test
     * expects this exact text to be cached in SharedPreferences, so changing it only changes the
     * expected value.
     */
    static final String CERT = "-----BEGIN CERTIFICATE-----\nMIIBszCCAVmgAwIBAgIU\n-----END CERTIFICATE-----\n";

    /**
     * Activities passed to the game factory's init, in call order. A blocking queue lets tests
     * wait with poll(timeout) for an init that arrives after background work, or check with plain
     * poll() that it already came.
     */
    private final BlockingQueue<Object> sdkInits = new LinkedBlockingQueue<>();
    /**
     * Opened once the activeForPermCheck event fires; the agree test waits on it before it checks
     * the OAID and init.
     */
    private final CountDownLatch oaidFetched = new CountDownLatch(1);
    private HttpServer server;
    private FragmentActivity activity;
    private UtilFactory utilFactory;
    private SdkFactory sdk;
    /**
     * The splash completion kept when init is told not to finish the splash at once. The fallback
     * test runs it later, so showSplash must be called during init or this stays null.
     */
    private Runnable lateSplash;

    @After
    public void tearDown() {
        // Only the agree test starts a server; stop(0) closes it without waiting for open
        // exchanges.
        if (server != null) server.stop(0);
    }

    /**
     * Meta-data comes as key, value pairs. showSplash goes into SyInitConfig, and splashDone
     * decides whether the splash completion runs inside showSplash or is kept in lateSplash.
     */
    private void init(boolean showSplash, boolean splashDone, String... metaData) throws Exception {
        utilFactory = SdkTestSupport.newUtilFactory(metaData);
        // Every method of this game factory returns null, and only init is recorded, with its
        // first argument, the activity.
        SdkFactory game = (SdkFactory) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{SdkFactory.class}, (proxy, method, args) -> {
                    if (method.getName().equals("init")) sdkInits.add(args[0]);
                    return null;
                });
        SyEventCallback events = new SyEventCallback() {
            @Override
            public void showSplash(Activity activity, Runnable done) {
                if (splashDone) done.run();
                else lateSplash = done;
            }

            @Override
            public void activeForPermCheck(Activity activity) {
                oaidFetched.countDown();
            }

            @Override
            public RoleMessage getRoleMessage() {
                return null;
            }
        };
        SDKInvocationHandler handler = new SDKInvocationHandler.Builder(game, utilFactory)
                .registerEvent(SyEventCallback.class, events).build();
        // setup() takes the activity to resumed before the SDK sees it.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Calls on sdk go through the handler to the game factory, as SDKInvocationHandlerTest
        // checks, so sdk.init is what the game's init records.
        sdk = Auto.proxy(SdkFactory.class, handler);
        sdk.init(activity, new SyInitConfig(showSplash), null);
    }

    /**
     * getNextStartedActivity consumes the started intent, so each call checks the next launch. The
     * protocol activity is then built from that same intent and the button with the given id is
     * clicked; button1 agrees and button2 declines, as the two callers show.
     */
    private void tapOnProtocolScreen(int button) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserProtocolActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(UserProtocolActivity.class, intent).setup().get().findViewById(button).performClick();
    }

    @Test
    public void agreeFetchesCertificateThenInitsAndCachesOaid() throws Exception {
        // The certificate file is named after org.robolectric.default, the package the app runs as
        // under Robolectric. SdkServer is started on that directory, and its port goes into
        // SY_SDK_BASE_URL with a trailing slash.
        File certDir = Files.createTempDirectory("certs").toFile();
        Files.write(new File(certDir, "org.robolectric.default.cert.pem").toPath(), CERT.getBytes("UTF-8"));
        server = stub.server.SdkServer.start(certDir);
        // MdidSdkHelper hands this OAID to the listener once a certificate was accepted.
        MdidSdkHelper.setDeviceOaid("oaid-device-1");
        init(true, true, "SY_SDK_BASE_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/");

        tapOnProtocolScreen(android.R.id.button1);

        // Allows up to 20 seconds for the background certificate and OAID work. The plain poll()
        // right after does not wait, so the game's init must already be queued when
        // activeForPermCheck fires.
        assertTrue(oaidFetched.await(20, TimeUnit.SECONDS));
        assertSame(activity, sdkInits.poll());
        // The certificate text fetched from the server must be cached under this key in the SDK's
        // SharedPreferences file.
        assertEquals(CERT, activity.getSharedPreferences(WebRequestFactoryImpl.SP_NAME, Context.MODE_PRIVATE)
                .getString("oaid_cret_perm_content_str", null));
        // After the exchange with the local server, the outer-net IP is expected to be the
        // loopback address.
        assertEquals("127.0.0.1", utilFactory.http().outerNetIp());
        assertEquals("oaid-device-1", utilFactory.base().oaid());
    }

    @Test
    public void splashFallbackThenDeclineExitsWithoutInit() throws Exception {
        // The splash is shown but its completion is kept, so no protocol screen may start yet.
        init(true, false);
        assertNull(shadowOf(activity).peekNextStartedActivity());
        // Ten seconds of main-looper time pass before the late completion runs. The protocol
        // screen must be started by then, and the check after the tap shows that neither the timer
        // nor the late completion started a second one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        lateSplash.run();

        tapOnProtocolScreen(android.R.id.button2);
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // Declining finishes the activity and kills the process, which ShadowProcess only records,
        // and the game's init must not arrive within a second.
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(sdkInits.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void withoutServerInitStillRunsForEachActivity() throws Exception {
        // SHOW_PROTOCOL false skips the protocol screen. Port 9 on loopback is expected to have no
        // server, so the network step fails.
        init(false, false, "SHOW_PROTOCOL", "false", "SY_SDK_BASE_URL", "http://127.0.0.1:9/");

        assertSame(activity, sdkInits.poll(20, TimeUnit.SECONDS));
        // A failed lookup leaves the outer-net IP as an empty string, not null.
        assertEquals("", utilFactory.http().outerNetIp());

        // A second init with a new activity is forwarded too, so init is not limited to once per
        // process.
        FragmentActivity recreated = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        sdk.init(recreated, new SyInitConfig(false), null);
        assertSame(recreated, sdkInits.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void permissionRequestCallsBackWithTheResult() throws Exception {
        // Only resets the shared state; the returned factory is not needed here.
        SdkTestSupport.newUtilFactory();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        String[] perms = {Manifest.permission.READ_PHONE_STATE};
        List<Boolean> results = new ArrayList<>();
        // The first request needs a main-looper idle before the permission activity is started for
        // result, with the requested names in the platform's extra.
        SyGlobalUtils.syUtil().reqPerm(activity, perms, results::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(perms, shadowOf(activity).getNextStartedActivityForResult().intent
                .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        // The result is handed to the platform fragment tagged SyGlobalUtils.TAG, and a denial
        // makes the callback report false.
        activity.getFragmentManager().findFragmentByTag(SyGlobalUtils.TAG)
                .onRequestPermissionsResult(1, perms, new int[]{PackageManager.PERMISSION_DENIED});

        // Once the permission is granted, reqPerm reports true without an idle, so a held
        // permission is answered at once without a new request.
        shadowOf(activity.getApplication()).grantPermissions(perms);
        SyGlobalUtils.syUtil().reqPerm(activity, perms, results::add);
        assertEquals(Arrays.asList(false, true), results);
    }
}
