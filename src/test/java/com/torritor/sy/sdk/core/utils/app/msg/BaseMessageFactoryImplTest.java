/*
 * Checks BaseMessageFactoryImpl through UtilFactory.base(): the local UUID stored on first use,
 * the extra-data map and JSON, and the SDK status meta-data. It also checks how the channel is
 * chosen from AppMarket, a ChannelMessage plugin, the APK signing block or the stored value. Every
 * test starts from SdkTestSupport.newUtilFactory. AppMarket and ChannelMessage are installed
 * statically, so tearDown removes them even when a test fails midway.
 */
package com.torritor.sy.sdk.core.utils.app.msg;

import android.app.Activity;

import com.torritor.sy.sdk.core.SdkTestSupport;
import com.torritor.sy.sdk.core.SyGlobalUtils;
import com.torritor.sy.sdk.core.entity.RoleMessage;
import com.torritor.sy.sdk.core.factory.UtilFactory;
import com.torritor.sy.sdk.core.fun.SyEventCallback;
import com.torritor.sy.sdk.core.plugin.AppMarket;
import com.torritor.sy.sdk.core.plugin.channel.ChannelMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class BaseMessageFactoryImplTest {

    @After
    public void tearDown() {
        AppMarket.install(null);
        ChannelMessage.install(null);
    }

    @Test
    public void firstCacheStoresTheFirstValue() throws Exception {
        UtilFactory utilFactory = SdkTestSupport.newUtilFactory();
        // The first call creates the UUID and stores it in the global SharedPreferences under
        // LOCAL_UUID; the second call must return the same value.
        String uuid = utilFactory.base().localUUID();
        assertEquals(uuid, utilFactory.activity().globalSP().getString(BaseMessageFactoryImpl.LOCAL_UUID, null));
        assertEquals(uuid, utilFactory.base().localUUID());
    }

    /**
     * An APK whose signing block holds Walle's channel pair before the central directory.
     */
    private static File apkWithChannel(String channel) throws Exception {
        // A one-entry ZIP without a comment, so its end-of-central-directory record is the last 22
        // bytes.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("classes.dex"));
            out.write(new byte[]{1, 2, 3});
        }
        byte[] data = zip.toByteArray();
        byte[] value = ("{\"channel\":\"" + channel + "\"}").getBytes("UTF-8");
        // Block layout: size (8), pair length (8), pair id (4), value, size again (8), magic (16);
        // both size fields count everything after the first one. Worked example for "apk": the
        // value {"channel":"apk"} is 17 bytes, so capacity is 61, the size fields hold 53 and the
        // pair length is 21.
        ByteBuffer block = ByteBuffer.allocate(8 + 12 + value.length + 8 + 16).order(ByteOrder.LITTLE_ENDIAN);
        block.putLong(block.capacity() - 8).putLong(4 + value.length).putInt(0x71777777).put(value)
                .putLong(block.capacity() - 8).put("APK Sig Block 42".getBytes("US-ASCII"));
        ByteBuffer eocd = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The central directory offset sits 16 bytes into the 22-byte record, that is, 6 bytes
        // before the end.
        int centralDirectory = eocd.getInt(data.length - 6);
        ByteBuffer apk = ByteBuffer.allocate(data.length + block.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        // The block goes right before the central directory. The record's offset is then moved by
        // the block's size, so readers find both.
        apk.put(data, 0, centralDirectory).put(block.array()).put(data, centralDirectory, data.length - centralDirectory);
        apk.putInt(apk.capacity() - 6, centralDirectory + block.capacity());
        File file = File.createTempFile("channel", ".apk");
        Files.write(file.toPath(), apk.array());
        return file;
    }

    @Test
    public void channelComesFromMarketThenPluginThenApkAndFallsBackToTheStoredOne() throws Exception {
        UtilFactory utilFactory = SdkTestSupport.newUtilFactory();
        String sourceDir = utilFactory.application().getApplicationInfo().sourceDir;
        // The runner's own APK has no channel block, so the default empty value comes back.
        assertEquals(BaseMessageFactoryImpl.DEFAULT_EMPTY, utilFactory.base().channelId());

        utilFactory.application().getApplicationInfo().sourceDir = apkWithChannel("apk").getPath();
        assertEquals("apk", utilFactory.base().channelId());

        // Each source installed from here on overrides the one before: the plugin beats the APK,
        // and the market beats the plugin.
        ChannelMessage.install(new ChannelMessage() {
            @Override
            public String channel() {
                return "plugin";
            }
        });
        assertEquals("plugin", utilFactory.base().channelId());

        AppMarket.install(new AppMarket(new AppMarket.Config(true, false)) {
            @Override
            public String channelIntercept() {
                return "market";
            }
        });
        assertEquals("market", utilFactory.base().channelId());

        AppMarket.install(null);
        ChannelMessage.install(null);
        utilFactory.application().getApplicationInfo().sourceDir = sourceDir;
        // With all sources gone and the original APK back, the last channel found, market, is
        // still returned, so it was stored.
        assertEquals("market", utilFactory.base().channelId());
    }

    @Test
    public void extraDataReportsFactsAndTheGamesRole() throws Exception {
        UtilFactory utilFactory = SdkTestSupport.newUtilFactory("sy_app_key", "key-1");
        // Without a role callback the map has no role_id. app_id comes from sy_app_key, and
        // android_uuid is the same local UUID on every call.
        Map<String, String> plain = utilFactory.base().getExtraDataMap();
        assertFalse(plain.containsKey("role_id"));
        assertEquals("key-1", plain.get("app_id"));
        assertEquals(utilFactory.base().localUUID(), plain.get("android_uuid"));
        assertEquals(utilFactory.base().localUUID(), utilFactory.base().getExtraDataMap().get("android_uuid"));

        // Once a callback gives a RoleMessage, its fields join the JSON, with numbers written as
        // strings: level 12 becomes "12". The app key appears as appkey here but as app_id in the
        // map.
        SyGlobalUtils.instance().registerEvent(SyEventCallback.class, new SyEventCallback() {
            @Override
            public void showSplash(Activity activity, Runnable done) {
            }

            @Override
            public void activeForPermCheck(Activity activity) {
            }

            @Override
            public RoleMessage getRoleMessage() {
                return new RoleMessage("r1", "hero", 12, "guild", 900L, 60L, "token", 3);
            }
        });
        Map<?, ?> report = utilFactory.gson().fromJson(utilFactory.base().getExtraData(), Map.class);
        assertEquals("r1", report.get("role_id"));
        assertEquals("12", report.get("level"));
        assertEquals("3", report.get("vip_level"));
        assertEquals("key-1", report.get("appkey"));
    }

    @Test
    public void sdkStatusIsOneUnlessNumeric() throws Exception {
        // Worked example: a non-numeric status, abc, gives 1, while 3 is read as 3.
        assertEquals(1, SdkTestSupport.newUtilFactory("sy_sdk_status", "abc").base().getSdkStatus());
        assertEquals(3, SdkTestSupport.newUtilFactory("sy_sdk_status", "3").base().getSdkStatus());
    }
}
