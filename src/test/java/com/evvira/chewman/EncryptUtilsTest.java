/*
 * Checks EncryptUtils round trips and rejections under Robolectric, switching the emulated
 * ANDROID_ID through the secure settings to show that sealed data only opens under the ID it was
 * sealed with. The last test builds input by hand in a second, simpler format to show decrypt
 * still accepts it.
 */
package com.evvira.chewman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class EncryptUtilsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final byte[] save = "level=7;coins=1250".getBytes(StandardCharsets.UTF_8);

    private void setAndroidId(String id) {
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    @Test
    public void decryptGivesBackWhatEncryptWrote() {
        setAndroidId("9774d56d682e549c");
        byte[] sealed = EncryptUtils.encrypt(ctx, save);
        // The leading bytes of the sealed output must differ from the plain save, so encrypt does
        // more than append a trailer to unchanged bytes.
        assertFalse(Arrays.equals(save, Arrays.copyOf(sealed, save.length)));
        assertArrayEquals(save, EncryptUtils.decrypt(ctx, sealed));
        // An empty save must also survive the round trip, coming back as an empty array rather
        // than null.
        assertArrayEquals(new byte[0], EncryptUtils.decrypt(ctx, EncryptUtils.encrypt(ctx, new byte[0])));
    }

    @Test
    public void decryptRejectsTamperedForeignAndShortData() {
        setAndroidId("9774d56d682e549c");
        byte[] sealed = EncryptUtils.encrypt(ctx, save);
        byte[] tampered = sealed.clone();
        // Flipping a single bit of the first byte must make decrypt return null instead of altered
        // data.
        tampered[0] ^= 1;
        assertNull(EncryptUtils.decrypt(ctx, tampered));
        // Seven zero bytes are also rejected.
        assertNull(EncryptUtils.decrypt(ctx, new byte[7]));
        setAndroidId("1f2e3d4c5b6a7988");
        // Data sealed under the first ID is refused once the device reports a different one.
        assertNull(EncryptUtils.decrypt(ctx, sealed));
    }

    @Test
    public void unknownAndroidIdKeysLikeAMissingOne() {
        // No ID is set before sealing, so the literal unknown set afterwards must key the same way
        // as that default.
        byte[] sealed = EncryptUtils.encrypt(ctx, save);
        setAndroidId("unknown");
        assertArrayEquals(save, EncryptUtils.decrypt(ctx, sealed));
    }

    @Test
    public void decryptReadsTheFallbackCipher() {
        // 18 bytes of payload and 8 of CRC32: no whole AES block, so AES fails and the fallback reads it.
        CRC32 crc32 = new CRC32();
        crc32.update(save);
        // Layout is the 18 payload bytes followed by the CRC32 as an 8-byte big-endian long, 26
        // bytes in all.
        byte[] raw = ByteBuffer.allocate(save.length + 8).put(save).putLong(crc32.getValue()).array();
        byte[] key = Build.DEVICE.getBytes();
        for (int i = 0; i < raw.length; i++) {
            // Each byte is raised by the repeating Build.DEVICE key byte plus i mod 100, wrapping
            // at 256; byte 0 gets key[0] + 0, byte 25 gets key[25 % key.length] + 25.
            raw[i] = (byte) (raw[i] + key[i % key.length] + i % 100);
        }
        assertArrayEquals(save, EncryptUtils.decrypt(ctx, raw));
    }
}
