/*
 * Finds the end-of-central-directory record, checks the signing-block magic and walks its id-value
 * pairs; this stub reads the whole APK into memory, unlike Walle, which reads only those regions.
 */
package com.meituan.android.walle;

import android.content.Context;

import org.json.JSONObject;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Walle's channel reader: reads the channel that Walle writes into the APK Signing
 * Block of the app's own APK (the pair with id 0x71777777, JSON with a "channel" key).
 */
public class WalleChannelReader {
    private static final int CHANNEL_BLOCK_ID = 0x71777777;
    private static final String MAGIC = "APK Sig Block 42";

    public static String getChannel(Context context, String defaultChannel) {
        try (RandomAccessFile apk = new RandomAccessFile(context.getApplicationInfo().sourceDir, "r")) {
            byte[] data = new byte[(int) apk.length()];
            apk.readFully(data);
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            int eocd = data.length - 22;
            while (eocd >= 0 && buffer.getInt(eocd) != 0x06054b50) eocd--;
            int centralDirectory = buffer.getInt(eocd + 16);
            String magic = new String(data, centralDirectory - 16, 16, StandardCharsets.US_ASCII);
            if (!MAGIC.equals(magic)) return defaultChannel;
            long blockSize = buffer.getLong(centralDirectory - 24);
            int pair = (int) (centralDirectory - blockSize);
            while (pair < centralDirectory - 24) {
                long length = buffer.getLong(pair);
                if (buffer.getInt(pair + 8) == CHANNEL_BLOCK_ID) {
                    String json = new String(data, pair + 12, (int) length - 4, StandardCharsets.UTF_8);
                    return new JSONObject(json).optString("channel", defaultChannel);
                }
                pair += 8 + length;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultChannel;
    }
}
