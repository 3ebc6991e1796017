/*
 * Robolectric test that plays the game's side of the SDK. The activity builds a UtilFactory,
 * serves as both the SDK implementation and the event callback behind a proxy, and then calls
 * init. play() starts a local server and gives it a certificate file named after the package. It
 * points SY_SDK_BASE_URL at that server and sets the app key, app label and device OAID. It then
 * launches the game, agrees on the protocol screen and waits for both latch counts. Last, it
 * prints the device facts.
 */
package com.torritor.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.sun.net.httpserver.HttpServer;
import com.torritor.auto.service.Auto;
import com.torritor.sy.sdk.core.SDKInvocationHandler;
import com.torritor.sy.sdk.core.entity.RoleMessage;
import com.torritor.sy.sdk.core.entity.SyInitConfig;
import com.torritor.sy.sdk.core.factory.SdkFactory;
import com.torritor.sy.sdk.core.factory.UtilFactory;
import com.torritor.sy.sdk.core.fun.SyEventCallback;
import com.torritor.sy.sdk.core.listener.InitCallback;
import com.torritor.sy.sdk.core.utils.app.msg.BaseMessageFactory;
import com.torritor.sy.sdk.plugin.propocol.view.UserProtocolActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game's side of the SDK, run under Robolectric: README's second command.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /** Counted down by the game's init and by the OAID arriving. */
    static final CountDownLatch ready = new CountDownLatch(2);

    /**
     * The activity is both SdkFactory and SyEventCallback, so SDK dispatch and event callbacks
     * both land on it.
     */
    public static class GameActivity extends FragmentActivity implements SdkFactory, SyEventCallback {
        UtilFactory utilFactory;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Created first: UtilFactory registers itself with SyGlobalUtils, which the handler
            // and the SDK's meta-data reads need.
            utilFactory = new UtilFactory(getApplication());
            SDKInvocationHandler handler = new SDKInvocationHandler.Builder(this, utilFactory)
                    .registerEvent(SyEventCallback.class, this).build();
            // Calls on sdk go through the handler rather than straight to this activity.
            SdkFactory sdk = Auto.proxy(SdkFactory.class, handler);
            handler.registerLifecycle(this);
            // The config asks for a splash; no InitCallback is given.
            sdk.init(this, new SyInitConfig(true), null);
        }

        @Override
        public void init(Activity activity, SyInitConfig config, InitCallback callback) {
            System.out.println("game: init");
            ready.countDown();
        }

        @Override
        public void showSplash(Activity activity, Runnable done) {
            // Runs done at once, so the splash step adds no delay.
            done.run();
        }

        @Override
        public void activeForPermCheck(Activity activity) {
            // The second latch count; the test waits until this has come together with init's
            // count.
            ready.countDown();
        }

        @Override
        public RoleMessage getRoleMessage() {
            // A fixed role: id 1001, name hero, level 30, guild dragons, VIP 5.
            return new RoleMessage("1001", "hero", 30, "dragons", 12000L, 648L, "token", 5);
        }

        @Override
        public void onCreate(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onStart(Activity activity) {
        }

        @Override
        public void onResume(Activity activity) {
        }

        @Override
        public void onPause(Activity activity) {
        }

        @Override
        public void onStop(Activity activity) {
        }

        @Override
        public void onDestroy(Activity activity) {
        }
    }

    @Test
    public void play() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        File certDir = Files.createTempDirectory("certs").toFile();
        // The file is named after the package, the same value Ipv6SupportApi sends as
        // package_name.
        Files.write(new File(certDir, packageName + ".cert.pem").toPath(),
                "-----BEGIN CERTIFICATE-----\nMIIBszCCAVmgAwIBAgIU\n-----END CERTIFICATE-----\n".getBytes("UTF-8"));
        HttpServer server = stub.server.SdkServer.start(certDir);
        Bundle metaData = new Bundle();
        // The port is taken from the running server. The trailing "/" is required by Retrofit.
        metaData.putString("SY_SDK_BASE_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        metaData.putString("sy_app_key", "example-key");
        // Replaces the package's meta-data, which ActivityFactory.getMetaData reads through
        // getApplicationInfo with GET_META_DATA.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(packageName).applicationInfo.metaData = metaData;
        RuntimeEnvironment.getApplication().getApplicationInfo().nonLocalizedLabel = "Example Game";
        MdidSdkHelper.setDeviceOaid("A1B2C3D4-OAID-EXAMPLE");

        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The first activity that the game started is taken as the protocol screen's Intent.
        Intent protocol = shadowOf(game).getNextStartedActivity();
        Robolectric.buildActivity(UserProtocolActivity.class, protocol).setup().get()
                .findViewById(android.R.id.button1).performClick();
        // Fails after 20 seconds if either count is missing.
        if (!ready.await(20, TimeUnit.SECONDS)) throw new AssertionError("the game's init or the OAID never came");
        // Stopped at once with no delay, after both counts have arrived.
        server.stop(0);

        BaseMessageFactory base = game.utilFactory.base();
        System.out.println("oaid: " + base.oaid());
        System.out.println("device id: " + base.deviceId());
        System.out.println("channel id: " + base.channelId());
        System.out.println("app name: " + base.appName());
        System.out.println("local UUID: " + base.localUUID());
        System.out.println("extra data: " + base.getExtraData());
    }
}
